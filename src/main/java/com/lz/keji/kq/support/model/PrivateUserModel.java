package com.lz.keji.kq.support.model;

import java.io.Serializable;

/**
 * 登录/注册返回的用户
 */
public class PrivateUserModel implements Serializable {
    /**
     * result_code : 0
     * result : {
     * "auth_token": "...",
     * "user_id": 1,
     * "nickname": "...",
     * "avatar": "/path/to/image.png",
     * "gender": "1",
     * "phone": "13800000000"
     * }
     * error : {"message": "..."}
     */
    private String result_code;
    private UserResult result;
    private ErrorModel error;

    public String getResult_code() {
        return result_code;
    }

    public UserResult getResult() {
        return result;
    }

    public ErrorModel getError() {
        return error;
    }

    /**
     * Stored by PrefController as the logged-in account. type, openid, access_token, expires_in,
     * refresh_token and unionid are filled by the app after a WeChat or QQ sign-in.
     */
    public class UserResult implements Serializable {
        public String auth_token;
        public String user_id;
        public String nickname;
        public String avatar;
        public String gender;
        public String phone;
        public String type;
        public String openid;
        public String access_token;
        public String expires_in;
        public String refresh_token;
        public String unionid;

        public String getNickName() {
            return nickname;
        }
    }
}

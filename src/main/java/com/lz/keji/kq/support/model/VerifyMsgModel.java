/*
 * Holds the verification-message response: result_code and a list of join applications, each with
 * the sender, target circle name, the message and a status code.
 */
package com.lz.keji.kq.support.model;

import java.io.Serializable;
import java.util.List;

/**
 * 验证消息（加圈申请）
 */
public class VerifyMsgModel implements Serializable {
    /**
     * result_code : 0
     * result : {
     * "applications": [
     *             {
     *               "application_id": 1,
     *               "sender_id": 2,
     *               "sender_name": "...",
     *               "avatar": "/path/to/image.png",
     *               "channel_name": "...",
     *               "content": "验证信息",
     *               "status": "0"      // 0 待处理，1 已通过，2 已拒绝
     *             }, ...
     * ]}
     */
    private String result_code;
    private VerifyResult result;

    public String getResult_code() {
        return result_code;
    }

    public VerifyResult getResult() {
        return result;
    }

    public class VerifyResult implements Serializable {
        public List<VerifyApplication> applications;

        public class VerifyApplication implements Serializable {
            public String application_id;
            public String sender_id;
            public String sender_name;
            public String avatar;
            public String channel_name;
            public String content;
            /**
             * status is a String code, following the sample: "0" pending, "1" accepted, "2"
             * rejected. Compare it with equals rather than as a number.
             */
            public String status;
        }
    }
}

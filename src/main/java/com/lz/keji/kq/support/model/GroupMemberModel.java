/*
 * Holds the circle-members response: result_code and a list of members, each with id, avatar path,
 * name and join date, read through getResult().members.
 */
package com.lz.keji.kq.support.model;

import java.io.Serializable;
import java.util.List;

/**
 * 圈子成员
 */
public class GroupMemberModel implements Serializable {
    /**
     * result_code : 0
     * result : {
     * "members": [
     *             {
     *               "user_id": 1,
     *               "avatar": "/path/to/image.png",
     *               "name": "...",
     *               "join_date": "..."
     *             }, ...
     * ]}
     */
    private String result_code;
    private GroupMemberResult result;

    public String getResult_code() {
        return result_code;
    }

    public GroupMemberResult getResult() {
        return result;
    }

    public class GroupMemberResult implements Serializable {
        public List<GroupMember> members;

        /**
         * user_id is a String even though the sample response shows a number, so callers compare
         * ids as strings; avatar is a path, as the sample shows, rather than a full address.
         */
        public class GroupMember implements Serializable {
            public String user_id;
            public String avatar;
            public String name;
            public String join_date;
        }
    }
}

/*
 * Holds the circle-search response: result_code and a list of matching circles. Each entry carries
 * what a search row needs, including whether the user has already joined and whether joining needs
 * approval.
 */
package com.lz.keji.kq.support.model;

import java.io.Serializable;
import java.util.List;

/**
 * 搜索圈子
 */
public class SearchGroupModel implements Serializable {
    /**
     * result_code : 0
     * result : {
     * "channels": [
     *             {
     *               "channel_id": 1,
     *               "logo": "/path/to/image.png",
     *               "name": "...",
     *               "channel_number": "100001",
     *               "members_count": 3,
     *               "subscribed": false,
     *               "need_verify": true
     *             }, ...
     * ]}
     */
    private String result_code;
    private SearchGroup result;

    public String getResult_code() {
        return result_code;
    }

    public SearchGroup getResult() {
        return result;
    }

    public class SearchGroup implements Serializable {
        public List<SearchChannel> channels;

        public class SearchChannel implements Serializable {
            public String channel_id;
            public String logo;
            public String name;
            public String channel_number;
            /**
             * members_count is a String although the sample shows a number, so arithmetic on it
             * requires parsing first.
             */
            public String members_count;
            /**
             * Unlike the String fields, these two are primitive booleans, so they are never null
             * and start as false.
             */
            public boolean subscribed;
            public boolean need_verify;
        }
    }
}

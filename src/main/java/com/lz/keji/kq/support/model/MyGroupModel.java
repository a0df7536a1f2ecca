/*
 * Holds the my-circles response: result_code and a Channel list. In the sample the list starts
 * with a summary entry whose channel_id is -1, the same id ArticleAdapter treats as a mixed feed.
 */
package com.lz.keji.kq.support.model;

import com.lz.keji.kq.support.utils.widget.gridview.Channel;

import java.io.Serializable;
import java.util.List;

/**
 * 我的圈子
 */
public class MyGroupModel implements Serializable {
    /**
     * result_code : 0
     * result : {
     * "channels": [
     *             {"channel_id": -1, "name": "..."},   // 汇总
     *             {"channel_id": 3, "name": "...", "logo": "...", "channel_number": "...", "members_count": 2}, ...
     * ]}
     */
    private String result_code;
    private MyGroupResult result;

    public String getResult_code() {
        return result_code;
    }

    public MyGroupResult getResult() {
        return result;
    }

    public class MyGroupResult implements Serializable {
        public List<Channel> channels;
    }
}

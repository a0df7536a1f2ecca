/*
 * Holds the followed-circles response: result_code plus two Channel lists, one for the circles
 * shown on the home page in the user's order and one for the muted circles.
 */
package com.lz.keji.kq.support.model;

import com.lz.keji.kq.support.utils.widget.gridview.Channel;

import java.io.Serializable;
import java.util.List;

/**
 * 已关注的圈子（排序和屏蔽）
 */
public class AttentionGroupListModel implements Serializable {
    /**
     * result_code : 0
     * result : {
     * "channels": [{"channel_id": 3, "name": "..."}, ...],         // 首页显示的，按用户保存的顺序
     * "muted_channels": [{"channel_id": 5, "name": "..."}, ...]    // 已屏蔽的
     * }
     */
    private String result_code;
    private AttentionListResult result;

    public String getResult_code() {
        return result_code;
    }

    public AttentionListResult getResult() {
        return result;
    }

    /**
     * A non-static inner class, so an instance exists only together with an enclosing
     * AttentionGroupListModel; the two lists are kept apart and are read separately.
     */
    public class AttentionListResult implements Serializable {
        public List<Channel> channels;
        public List<Channel> muted_channels;
    }
}

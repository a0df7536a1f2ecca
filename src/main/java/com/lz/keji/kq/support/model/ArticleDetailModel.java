/*
 * Holds one topic's detail response: result_code and a single ArticleInfo, the same type a list
 * row uses, so detail screens read the same fields as the list.
 */
package com.lz.keji.kq.support.model;

import java.io.Serializable;

/**
 * 话题详情；result 与列表中的一条相同
 */
public class ArticleDetailModel implements Serializable {
    /**
     * result_code : 0
     * result : { "channel_id": 1, "article_id": 1, "content": "...", "files": [...], "voted": true, ... }
     */
    private String result_code;
    private ArticleListModel.ArticleListResult.ArticleInfo result;

    public String getResult_code() {
        return result_code;
    }

    public ArticleListModel.ArticleListResult.ArticleInfo getResult() {
        return result;
    }
}

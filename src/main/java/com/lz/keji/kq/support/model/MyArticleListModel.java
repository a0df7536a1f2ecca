/*
 * Holds the response for topics the user posted or took part in: result_code and a list of short
 * topic entries with id, content, circle name and posting time.
 */
package com.lz.keji.kq.support.model;

import java.io.Serializable;
import java.util.List;

/**
 * 我发布的/我参与的话题
 */
public class MyArticleListModel implements Serializable {
    /**
     * result_code : 0
     * result : {
     * "articles": [
     *             {
     *               "article_id": 1,
     *               "content": "...",
     *               "channel_name": "...",
     *               "posted_time": 1425225600
     *             }, ...
     * ]}
     */
    private String result_code;
    private MyArticleListResult result;

    public String getResult_code() {
        return result_code;
    }

    public MyArticleListResult getResult() {
        return result;
    }

    public class MyArticleListResult implements Serializable {
        public List<MyArticleInfo> articles;

        public class MyArticleInfo implements Serializable {
            public String article_id;
            public String content;
            public String channel_name;
            /**
             * posted_time is a String, while the sample gives a number such as 1425225600, so
             * anything that displays it as a date has to convert it first.
             */
            public String posted_time;
        }
    }
}

/*
 * Maps a comment-list reply: result_code and message at the top, then result.comments, where each
 * comment has an author object and a list of replies. Every field is a String, including IDs,
 * times and type codes that the sample JSON shows as numbers. ArticleListModel reuses the
 * ArticleComment class for the comments embedded in each article.
 */
package com.lz.keji.kq.support.model;

import java.io.Serializable;
import java.util.List;

/**
 * 圈帖评论
 */
public class ArticleCommentModel implements Serializable {
    /**
     *result_code : 0
     *message :
     * result : {
     * "comments": [
     *             {
     *               "comment_id": 1,
     *               "author": {
     *                 "user_id": 1,
     *                 "avatar": "/path/to/image.png",
     *                 "name": "..."
     *               },
     *               "file_type": 0,     // 0 文本，1 图片， 2 PDF 文件
     *               "content": "这个快圈有没有官网？",
     *               "file_url": "",
     *               "image_size_type": "0",       // o 小图，1 大图
     *               "posted_time": 1425225600,
     *               "replies": []      // 或者  "replies": [
     *                                              {
     *                                                "reply_id": 1,
     *                                                "author_name": "...",
     *                                                "content": "回复内容"
     *                                              },...
     *                                            ]
     *             }, ...
     * ]}
     */
    private String result_code;
    /**
     * result_code is a String, so a success check compares it with "0" as text.
     */
    private String message;
    private ArticleCommentResult result;

    public String getResult_code() {
        return result_code;
    }

    public void setResult_code(String result_code) {
        this.result_code = result_code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ArticleCommentResult getResult() {
        return result;
    }

    public void setResult(ArticleCommentResult result) {
        this.result = result;
    }

    public class ArticleCommentResult implements Serializable {
        public List<ArticleComment> comments;

        public class ArticleComment implements Serializable {
            /**
             * comment_id, file_type, image_size_type and posted_time are all Strings, so they are
             * compared or parsed as text.
             */
            public String comment_id;
            public CommentAuthor author;
            public String file_type;
            public String content;
            public String file_url;
            public String image_size_type;
            public String posted_time;
            /**
             * replies may be an empty list, as in the sample.
             */
            public List<CommentReply> replies;

            /**
             * Mirrors the nested author object of each comment.
             */
            public class CommentAuthor implements Serializable {
                public String user_id;
                public String avatar;
                public String name;

            }

            /**
             * A reply carries only the author's name, with no user ID or avatar as CommentAuthor
             * has.
             */
            public class CommentReply implements Serializable {
                public String reply_id;
                public String author_name;
                public String content;
            }
        }
    }
}

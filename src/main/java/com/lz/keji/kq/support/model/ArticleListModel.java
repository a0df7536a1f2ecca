/*
 * Maps an article-list reply in which result.articles holds ArticleInfo entries. Each entry has
 * attached files, embedded comments typed with ArticleCommentModel's ArticleComment class, and an
 * author object. Numeric values from the JSON are held as Strings, while removable and voted are
 * booleans. ArticleInfo.getImgUrls walks the files list and returns the full URLs and the
 * thumbnail URLs as two index-aligned lists in one map, so the same index gives the thumbnail and
 * the full image of one file.
 */
package com.lz.keji.kq.support.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArticleListModel implements Serializable {
    /**
     * result_code : 0
     * message :
     * result : {
     * "articles": [
     *             {
     *               "channel_id": 1,
     *               "channel_name": "人物",
     *               "article_id": 1,
     *               "author_user_id": 2,
     *               "author_avatar": "/path/to/image.png",
     *               "author_name": "...",
     *               "content": "这个快圈有没有官网？",
     *               "files": [
     *                 {
     *                   "file_id": 1,
     *                   "file_type": 0,     // 0 文本，1 图片， 2 PDF 文件
     *                   "file_url": "",
     *                   "file_thumbnail_url": "", // file_desc file_thumbnail_url
     *                   "image_size_type": "0",       // o 小图，1 大图
     *                   "file_desc":"」",
     *                   //"image_width":"100",
     *                   //"image_height":"200" // 基于第一张图片地宽
     *                 },...
     *               ],
     *               "comments_count": 6,
     *               "votes_count": 2,
     *               "post_time": 1425225600,
     *               "removable": true,
     *               "voted": true              // 是否已经赞过
     *               "comments": [
     *                 {
     *                   "comment_id": 2,
     *                   "author": {
     *                     "user_id": 1,
     *                     "avatar": "/path/to/image.png",
     *                     "name": "..."
     *                   },
     *                   "file_type": 0,     // 0 文本，1 图片， 2 PDF 文件
     *                   "content": "。。。。",
     *                   "file_url": "",
     *                   "image_size_type": "0",       // o 小图，1 大图
     *                   "posted_time": 1425225600},...
     *               ]
     *               board_master: boolean     // 可选字段，如果此字段为true， 那么该用户（依据 access_token 鉴定）是这个快圈的一个星主（管理员）。这时候他可以给文章置顶。 道理都是一样的，他可以删除一篇文章。下面这几个字段都是可选的，可以先不做。
     *             }， ...
     *              {
     *               "channel_id": 1,
     *               "channel_name": "人物",
     *               "article_id": 1,
     *               "author_user_id": 2,
     *               "author_avatar": "/path/to/image.png",
     *               "author_name": "...",
     *               "content": "这个快圈有没有官网？",
     *               "files": [
     *                 {
     *                   "file_id": 1,
     *                   "file_type": 0,     // 0 文本，1 图片， 2 PDF 文件
     *                   "file_url": "",
     *                   "file_thumb_nail_url":"",
     *                   "image_size_type": "0",       // o 小图，1 大图
     *                   "file_desc": "快圈你好帅啊！",
     *                   //"image_width":"200",
     *                   //"image_height":"300",
     *                   //"file_desc":"word.|pdf",
     *                 ]
     *                      },...
     *               ],
     *               ]
     *               "comments_count": 6,
     *               "votes_count": 2,            // 美女帖子 的 显示
     *               "post_time": 1425225600,
     *               "removable": true,
     *               "comments": [
     *                 {
     *                   "comment_id": 2,
     *                   "author": {
     *                     "user_id": 1,
     *                     "avatar": "/path/to/image.png",
     *                     "name": "..."
     *                   },
     *                   "file_type": 0,     // 0 文本，1 图片， 2 PDF 文件
     *                   "content": "。。。。B",
     *                   "file_url": "",
     *                   "image_size_type": "0",       // o 小图，1 大图
     *                   "posted_time": 1425225600}  ,...
     *               ]
     *             },...
     */
    private String result_code;
    /**
     * result_code is a String, so a success check compares it with "0" as text.
     */
    private String message;
    private ArticleListResult result;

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

    public ArticleListResult getResult() {
        return result;
    }

    public void setResult(ArticleListResult result) {
        this.result = result;
    }

    public class ArticleListResult implements Serializable {
        public List<ArticleInfo> articles;

        public class ArticleInfo implements Serializable {
            public String channel_id;
            public String channel_name;
            public String article_id;
            public String author_user_id; //文章作者圈号
            public String author_avatar;
            public String author_name;
            public String content;
            public String post_time;
            /**
             * comments_count and votes_count are Strings and must be parsed before any arithmetic.
             */
            public String comments_count;
            public String votes_count;
            /**
             * removable and voted are booleans, unlike the counts above them.
             */
            public boolean removable;
            public boolean voted;
            /**
             * Embedded comments use ArticleCommentModel's comment class, so code written for that
             * class handles both this list and the separate comment reply.
             */
            public List<ArticleCommentModel.ArticleCommentResult.ArticleComment> comments;
            public List<ArticleFile> files;
            /**
             * author repeats author_user_id, author_avatar and author_name as one object and adds
             * is_channel_admin.
             */
            public ArticleAuthor author;


            public class ArticleFile implements Serializable {
                public String file_id;
                public String file_type;
                public String file_url;
                public String file_thumbnail_url;
                public String image_size_type;
                public String file_desc;
                /**
                 * image_width and image_height are Strings and appear in the sample only as
                 * commented-out keys.
                 */
                public String image_width;
                public String image_height;
            }

            public class ArticleAuthor implements Serializable {
                public String user_id;
                public String avatar;
                public String name;
                public boolean is_channel_admin;

            }

            /**
             * Returns a map with "urls" for full URLs and "thumb" for thumbnail URLs, both in
             * files order and index-aligned: files A (u1, t1) and B (u2, t2) give urls [u1, u2]
             * and thumb [t1, t2]. A file whose thumbnail field is null adds null to thumb, which
             * keeps the indices matched.
             */
            public Map<String, ArrayList<String>> getImgUrls() {
                ArrayList<String> urls = null;
                ArrayList<String> thumbUrls = null;
                try {
                    // Both lists are created before the loop, so if files is null the thrown
                    // exception is printed and the map still holds two empty lists, never null.
                    urls = new ArrayList<String>();
                    thumbUrls = new ArrayList<String>();
                    for (ArticleFile f : files) {
                        urls.add(f.file_url);
                        thumbUrls.add(f.file_thumbnail_url);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A new HashMap and new lists are built on every call; nothing is cached on the
                // article.
                Map<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
                map.put("urls", urls);
                map.put("thumb", thumbUrls);
                return map;
            }
        }
    }
}

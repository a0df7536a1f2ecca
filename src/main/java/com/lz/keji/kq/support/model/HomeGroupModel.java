/*
 * Maps the home-screen reply, whose result carries a banner URL, a message count, recent articles
 * and the channel list. Channels use the grid widget's Channel class, the same type the channel
 * editing activity fills its grids with. Each HomeArticle keeps its own simpler ArticleFile, which
 * has no thumbnail URL. HomeArticle.getImgUrls lists the full URLs of its files in order.
 */
package com.lz.keji.kq.support.model;

import com.lz.keji.kq.support.utils.widget.gridview.Channel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 首页
 */
public class HomeGroupModel implements Serializable {
    /**
     * result_code : 0
     * message :
     * result : {
     * "banner_url": "http://url/to/banner.png",
     * "messages_count": 2,
     * "articles": [
     * {
     * "channel_id": 1,           // 板块id
     * "channel_name": "部门1",  // 板块名称
     * "article_id": 1,           // 帖子id
     * "author_user_id": 2,
     * "author_avatar": "/path/to/image.png",
     * "author_name": "...",
     * "content": "这是一个空的快圈。",
     * "files": [
     * {
     * "file_id": 1,
     * "file_type": 0,     // 0 文本，1 图片， 2 PDF 文件
     * "file_url": "http://url/to/attach.png",
     * "image_size_type": "0"       // o 小图，1 大图
     * }
     * ],
     * "comments_count": 2,  // 评论
     * "votes_count": 2,   // 赞一个数量
     * "post_time": 1425225600,
     * "removable": true
     * },...
     * ],
     * "channels": [
     * {
     * "channel_id": 3,
     * "channel_name": "可删除的社区",
     * "channel_cat_id": 3,       // 暂时可以忽略这个字段
     * "channel_cat_name": "未知", // 暂时可以忽略这个字段
     * "keywords": [],            // 暂时可以忽略这个字段
     * "description": "",
     * "channel_type": "active"
     * },...
     * ]
     * }
     */
    private String result_code;
    /**
     * result_code is a String, so a success check compares it with "0" as text.
     */
    private String message;
    private HomeGroupResult result;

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

    public HomeGroupResult getResult() {
        return result;
    }

    public void setResult(HomeGroupResult result) {
        this.result = result;
    }

    public class HomeGroupResult implements Serializable {
        /**
         * messages_count is a String even though the sample shows a number.
         */
        public String messages_count;
        public String banner_url;
        public List<HomeArticle> articles;
        public List<Channel> channels;

        public class HomeArticle implements Serializable {
            public String author_user_id;
            public String author_avatar;
            public String author_name;
            public String content;
            public String post_time;
            public String comments_count;
            public String votes_count;
            public boolean removable;
            /**
             * HomeArticle has no channel or article ID fields, although the sample carries
             * channel_id, channel_name and article_id.
             */
            public List<ArticleFile> files;

            /**
             * Separate from ArticleListModel's ArticleFile, and without its thumbnail, width and
             * height fields.
             */
            public class ArticleFile implements Serializable {
                public String file_id;
                public String file_type;
                public String file_url;
                public String image_size_type;
                public String file_desc;
            }

            /**
             * Requires files to be non-null. Builds a new list on each call with the file_url
             * values in files order: files with URLs u1 and u2 give [u1, u2], and an empty files
             * list gives an empty list.
             */
            public ArrayList<String> getImgUrls() {
                ArrayList<String> urls = new ArrayList<String>();
                for (ArticleFile f : files) {
                    urls.add(f.file_url);
                }
                return urls;
            }
        }
    }
}

/*
 * Holds the URLs of the app's web API endpoints, grouped by feature: user, home, topic and group.
 * Each endpoint is BASE_URL followed by a relative path, so changing BASE_URL moves every endpoint
 * at once. Because BASE_URL ends with a slash, the paths are appended without a leading one.
 */
package com.lz.keji.kq.support.http;

public class HttpApiContants {
	/**
	 * The base includes the API version segment; every constant below is built on it when the
	 * class is initialised.
	 */
	public static final String BASE_URL = "https://www.app-host.example/kuaiquan/api/app/1.0/";
	
	//用户
	public static final String REGISTER_URL = BASE_URL + "register";
	public static final String LOGIN_URL = BASE_URL + "login";
	public static final String LOGOUT_URL = BASE_URL + "logout";
	/**
	 * Login through an outside account provider, separate from the password login above.
	 */
	public static final String THIRD_LOGIN_URL = BASE_URL + "login/third-party";
	public static final String SAVE_PROFILE_URL = BASE_URL + "profile/save";
	
	//首页
	public static final String HOME_URL = BASE_URL + "home";
	/**
	 * Home data for the current user, alongside the general home feed.
	 */
	public static final String MINE_HOME_URL = BASE_URL + "home/mine";
	
	//话题
	public static final String SEND_ARTICLE_URL = BASE_URL + "articles/save";
	/**
	 * Topic endpoints are all under the "articles" path; their comment and reply actions nest
	 * further under "articles/comments".
	 */
	public static final String ARTICLE_DETAIL_URL = BASE_URL + "articles/details";
	public static final String ARTICLE_COMMENT_URL = BASE_URL + "articles/comments/save";
	public static final String ARTICLE_VOTE_URL = BASE_URL + "articles/vote";
	public static final String ARTICLE_UNVOTE_URL = BASE_URL + "articles/unvote";
	public static final String SHARE_ARTICLE_URL = BASE_URL + "articles/share";
	public static final String ARTICLES_COMMENTS_REPLIES_SAVE_URL = BASE_URL + "articles/comments/replies/save";
	public static final String ARTICLE_DELETE_URL = BASE_URL + "articles/delete";
	public static final String ARTICLE_REPORT_URL = BASE_URL + "articles/spam-report";
	public static final String ARTICLE_COMMENTS_URL = BASE_URL + "articles/comments";
	public static final String ARTICLE_COMMENT_DELETE_URL = BASE_URL + "articles/comments/delete";
	public static final String ARTICLE_COMMENT_REPORT_URL = BASE_URL + "articles/comments/spam-report";
	
	/**
	 * Lists of articles: all of them, those the user joined, and those the user published.
	 */
	public static final String ARTICLES_URL = BASE_URL + "articles";
	public static final String JOIN_TOPIC_URL = BASE_URL + "articles/joined_by_me";
	public static final String MINE_TOPIC_URL = BASE_URL + "articles/published_by_me";
	
	//群组
	public static final String ATTENTION_GROUP_URL = BASE_URL + "channels/sub";
	public static final String ATTENTION_GROUP_SAVE_URL = BASE_URL + "channels/subscribed/save";
	public static final String CANCEL_ATTENTION_GROUP_URL = BASE_URL + "channels/unsubscribed";
	/**
	 * Join requests for groups use a separate "channel-verify-applications" path, for the user's
	 * own list and the full list.
	 */
	public static final String CHANNEL_MY_MSG_URL = BASE_URL + "channel-verify-applications/mine"; 
	public static final String CHANNEL_VERIFY_MSG_URL = BASE_URL + "channel-verify-applications";
	public static final String ATTENTION_GROUP_LIST_URL = BASE_URL + "channels/subscribed";	
	public static final String MINE_GROUP_LIST_URL = BASE_URL + "channels/mine";
	public static final String SEARCH_GROUP_URL = BASE_URL + "channels/search";
	public static final String GROUP_DETAIL_URL = BASE_URL + "channels/details";
	public static final String GROUP_MEMBER_URL = BASE_URL + "channels/members";
	public static final String DELETE_GROUP_MEMBER_URL = BASE_URL + "channels/members/delete";
	public static final String DELETE_GROUP_URL = BASE_URL + "channels/delete"; 
	public static final String CREATE_MODIFY_GROUP_URL = BASE_URL + "channels/save";
	public static final String SHARE_GROUP_URL = BASE_URL + "channels/share";
	
	/**
	 * Approve, deny and delete each act on one of the join requests listed above.
	 */
	public static final String AGREE_VERIFY_URL = BASE_URL + "channel-verify-applications/approve";
	public static final String REFUSE_VERIFY_URL = BASE_URL + "channel-verify-applications/deny";
	public static final String DELETE_VERIFY_URL = BASE_URL + "channel-verify-applications/delete";
	
}

/*
 * Shows one article with its pictures and a paged comment list, and lets the user comment with an
 * optional picture, vote, report, share to four targets or delete the article. Every server call
 * goes through OKHttpClient.doPost with this activity and a numeric tag; onSuccess and onError
 * switch on the same tag. The flow starts in onCreate: detail (tag 6) replaces articleInfo, and
 * initDetail fills the header. Then comments (tag 0) fill list, using the shared page counter.
 * Actions that change the article reset page to 1 and reload the detail, which then reloads page 1
 * of the comments.
 */
package com.lz.keji.kq.support.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.app.TakePhotoImpl;
import com.jph.takephoto.model.InvokeParam;
import com.jph.takephoto.model.TContextWrap;
import com.jph.takephoto.model.TResult;
import com.jph.takephoto.permission.InvokeListener;
import com.jph.takephoto.permission.PermissionManager;
import com.jph.takephoto.permission.TakePhotoInvocationHandler;
import com.lz.keji.kq.support.PrivateGroupApplication;
import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.adapter.ArticleCommentAdapter;
import com.lz.keji.kq.support.http.HttpApiContants;
import com.lz.keji.kq.support.http.OKHttpClient;
import com.lz.keji.kq.support.interfaces.CompressListener;
import com.lz.keji.kq.support.model.ArticleCommentModel;
import com.lz.keji.kq.support.model.ArticleCommentModel.ArticleCommentResult;
import com.lz.keji.kq.support.model.ArticleCommentModel.ArticleCommentResult.ArticleComment;
import com.lz.keji.kq.support.model.ArticleDetailModel;
import com.lz.keji.kq.support.model.ArticleListModel.ArticleListResult.ArticleInfo;
import com.lz.keji.kq.support.model.ArticleListModel.ArticleListResult.ArticleInfo.ArticleFile;
import com.lz.keji.kq.support.ui.fragment.HomeFragment;
import com.lz.keji.kq.support.utils.ArithUtil;
import com.lz.keji.kq.support.utils.CustomHelper;
import com.lz.keji.kq.support.utils.GsonUtil;
import com.lz.keji.kq.support.utils.PrefController;
import com.lz.keji.kq.support.utils.PrivateImageLoader;
import com.lz.keji.kq.support.utils.StringUtils;
import com.lz.keji.kq.support.utils.ToastCtrl;
import com.lz.keji.kq.support.utils.Utils;
import com.lz.keji.kq.support.utils.res.ResLoader;
import com.lz.keji.kq.support.utils.widget.pulltorefresh.PullToRefreshLayout;
import com.lz.keji.kq.support.wxapi.WXShare;
import com.meg7.widget.CircleImageView;
import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONObject;

public class ArticleDetailActivity extends BaseActivity implements
		IUiListener, CompressListener, TakePhoto.TakeResultListener, InvokeListener {

	/**
	 * Request code for the activity's own camera permission request, matched in
	 * onRequestPermissionsResult.
	 */
	private static final int CAMER_REQUEST_CODE = 10101;

	private Dialog choosePic;

	private CircleImageView civAvatar;
	private TextView tvName;
	private TextView tvTime;
	private TextView tvLike;
	private TextView tvComments;
	private TextView tvContent;

	private ListView lvFoundDetail;

	private PullToRefreshLayout refreshLayout;

	private ArticleCommentAdapter adapter;

	/**
	 * Backing list shared with adapter; onSuccess clears it on page 1 and appends later pages.
	 */
	private List<ArticleComment> list;

	/**
	 * One-based comment page sent with the next comments request; scrolling, load-more and the
	 * page-1 auto-fetch increment it, and refresh paths reset it.
	 */
	private int page = 1;

	/**
	 * Starts as the copy passed in the intent and is replaced by the server's copy on each detail
	 * response.
	 */
	private ArticleInfo articleInfo;

	private PopupWindow popupWindow;

	/**
	 * Intent flag that, like authorship, shows the delete row and enables comment deletion.
	 */
	private boolean isOwnner = false;

	private Dialog alertDialog;

	private ImageView ivAddPic;
	private ImageView ivDel;

	private RelativeLayout rlAddPic;

	/**
	 * Picture attached to the next comment. Camera, gallery and compress callbacks set it; the
	 * delete icon, hiding the picture row and a posted comment clear it.
	 */
	private File upLoadFile;

	private EditText etComment;
	private Button btnAddImg;
	private Button btnRelease;

	private LinearLayout llImages;

	private Dialog shareDialog;

	private LinearLayout llQQQ;
	private LinearLayout llQZone;
	private LinearLayout llWeChat;
	private LinearLayout llWeChatMoments;

	/**
	 * The four share fields are filled only by a successful tag 5 response, which then opens
	 * shareDialog, so the share targets always see the latest values.
	 */
	private String shareWeb;
	private String shareTitle;
	private String shareDesc;
	private String shareImg;

	private LinearLayout llDel;

	private String picName;

	private TakePhoto takePhoto;
	/**
	 * Kept when invoke reports WAIT, so onRequestPermissionsResult can hand it back to
	 * PermissionManager.
	 */
	private InvokeParam invokeParam;

	@Override
	protected void onCreate(Bundle arg0) {
		// TakePhoto is created and given the saved bundle before the base class runs;
		// onSaveInstanceState mirrors this by letting it write into outState first.
		getTakePhoto().onCreate(arg0);
		super.onCreate(arg0);
		initAction(true, R.mipmap.back, R.mipmap.ico26, R.mipmap.ico5, null,
				"\u8be6\u60c5");
		// The caller must supply an ArticleInfo under "article"; its article_id is read at once by
		// getArticleDetail.
		isOwnner = getIntent().getBooleanExtra("isOwnner", false);
		articleInfo = (ArticleInfo) getIntent().getSerializableExtra("article");
		init();
		getArticleDetail();
	}

	/**
	 * Builds the screen: a confirm dialog, a report popup, the picture picker and the share
	 * dialog. It also builds the comment input and the list with its header. Listeners are set to
	 * this activity, so onClick dispatches on view ids. The content view is attached through
	 * addToBase only after every child is wired.
	 */
	private void init() {
		alertDialog = Utils.createTwoBtnDiolog(this,
				"\u786e\u8ba4",
				"\u662f\u5426\u786e\u8ba4\u5220\u9664\u8bdd\u9898\uff1f");
		// The left button confirms deletion; onClick sends the delete request for it.
		alertDialog.findViewById(R.id.btnLeft).setOnClickListener(this);

		popupWindow = new PopupWindow(this);
		View popView = LayoutInflater.from(this).inflate(R.layout.pop_report,
				null);
		popView.findViewById(R.id.tvReport).setOnClickListener(this);
		popupWindow.setContentView(popView);
		popupWindow.setBackgroundDrawable(null);
		popupWindow.setOutsideTouchable(true);

		choosePic = Utils.createChoosePicDialog(this);
		choosePic.findViewById(R.id.tvGetPhoto).setOnClickListener(this);
		choosePic.findViewById(R.id.tvChoosePic).setOnClickListener(this);

		View view = LayoutInflater.from(this).inflate(
				R.layout.activity_article_detail, null);

		rlAddPic = (RelativeLayout) view.findViewById(R.id.rlAddPic);
		ivAddPic = (ImageView) view.findViewById(R.id.ivAddPic);
		ivDel = (ImageView) view.findViewById(R.id.ivDel);
		ivAddPic.setOnClickListener(this);
		ivDel.setOnClickListener(this);

		shareDialog = Utils.createShareDialog(this);

		llQQQ = (LinearLayout) shareDialog.findViewById(R.id.llQQQ);
		llQZone = (LinearLayout) shareDialog.findViewById(R.id.llQZone);
		llWeChat = (LinearLayout) shareDialog.findViewById(R.id.llWeChat);
		llWeChatMoments = (LinearLayout) shareDialog
				.findViewById(R.id.llWeChatMoments);
		llQQQ.setOnClickListener(this);
		llQZone.setOnClickListener(this);
		llWeChat.setOnClickListener(this);
		llWeChatMoments.setOnClickListener(this);

		etComment = (EditText) view.findViewById(R.id.etComment);
		btnAddImg = (Button) view.findViewById(R.id.btnAddImg);
		btnRelease = (Button) view.findViewById(R.id.btnRelease);
		btnAddImg.setOnClickListener(this);
		btnRelease.setOnClickListener(this);

		refreshLayout = (PullToRefreshLayout) view.findViewById(R.id.refreshLayout);
		refreshLayout.setOnRefreshListener(this);

		lvFoundDetail = (ListView) view.findViewById(R.id.lvArticle);
		View header = LayoutInflater.from(this).inflate(
				R.layout.header_article_detail, null);
		civAvatar = (CircleImageView) header.findViewById(R.id.civAvatar);
		tvName = (TextView) header.findViewById(R.id.tvName);
		tvTime = (TextView) header.findViewById(R.id.tvTime);
		tvLike = (TextView) header.findViewById(R.id.tvLike);
		tvLike.setOnClickListener(this);
		tvComments = (TextView) header.findViewById(R.id.tvComments);
		tvContent = (TextView) header.findViewById(R.id.tvContent);
		llImages = (LinearLayout) header.findViewById(R.id.llImages);
		llDel = (LinearLayout) header.findViewById(R.id.llDel);
		// Header and footer are added before setAdapter, which older ListView versions require.
		lvFoundDetail.addHeaderView(header);
		addFooter(lvFoundDetail);
		list = new ArrayList<ArticleComment>();
		adapter = new ArticleCommentAdapter(this,
				R.layout.item_comment, list);
		lvFoundDetail.setAdapter(adapter);

		lvFoundDetail.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			// Fetches the next page when the last row, counting header and footer, becomes
			// visible. It does nothing while the list is empty, a request is in flight (onLoading)
			// or the last page came back empty (noData).
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (list.size() == 0 || onLoading || noData) {
					return;
				}
				if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
					onLoading = true;
					page++;
					getComments();
				}
			}
		});

		lvFoundDetail.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});

		addToBase(view);
	}

	/**
	 * Tag 6 request; its success both redraws the header and triggers getComments, so this is the
	 * full reload path.
	 */
	private void getArticleDetail() {
		showProgressDialog();
		WeakHashMap<String, Object> params = new WeakHashMap<String, Object>();
		params.put("article_id", articleInfo.article_id);
		OKHttpClient.doPost("https://api.app-host.example/api/app/1.0/articles/details", params, this, 6);
	}

	/**
	 * Restarts paging from page 1; the page-1 response clears list before adding.
	 */
	public void refreshComments() {
		page = 1;
		getComments();
	}

	private void getComments() {
		showProgressDialog();
		WeakHashMap<String, Object> params = new WeakHashMap<String, Object>();
		params.put("article_id", articleInfo.article_id);
		params.put("page", page);
		OKHttpClient.doPost("https://api.app-host.example/api/app/1.0/articles/comments", params, this, 0);
	}

	/**
	 * Fills the header from the current articleInfo. It rebuilds the picture rows from scratch
	 * each time, so repeated detail reloads never duplicate images. It calls
	 * PrefController.getAccount(), so an account must be stored.
	 */
	private void initDetail() {
		if (isOwnner
				|| articleInfo.author.user_id.equals(PrefController
						.getAccount().user_id)) {
			llDel.setVisibility(View.VISIBLE);
			llDel.setOnClickListener(this);
		} else {
			llDel.setVisibility(View.GONE);
		}
		PrivateImageLoader.getInstance(articleInfo.author.avatar, civAvatar,
				R.mipmap.ic_avatar);
		tvName.setText(articleInfo.author.name);
		tvTime.setText(articleInfo.post_time);
		tvLike.setText(articleInfo.votes_count);
		tvComments.setText(articleInfo.comments_count);
		tvContent.setText(articleInfo.content);

		if (articleInfo.files == null || articleInfo.files.size() == 0) {
			llImages.setVisibility(View.GONE);
		} else {
			llImages.setVisibility(View.VISIBLE);
			// Clearing first matters because every detail reload re-enters this method.
			llImages.removeAllViews();
			int i = 0;
			for (final ArticleFile file : articleInfo.files) {
				View picDesc = LayoutInflater.from(this).inflate(
						R.layout.item_article_content_pic_desc, null);
				TextView desc = (TextView) picDesc.findViewById(R.id.tvDesc);
				if (StringUtils.isEmpty(file.file_desc)) {
					desc.setVisibility(View.GONE);
				} else {
					desc.setVisibility(View.VISIBLE);
					desc.setText(file.file_desc);
				}
				WebView wvPic = (WebView) picDesc.findViewById(R.id.wvPic);
				// index counts every file in order, including files whose picture row is hidden,
				// and is sent with the URL list from getImgUrls().
				final int index = i;
				wvPic.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Intent intent = new Intent(
									ArticleDetailActivity.this,
									PicturePreviewActivity.class);
							intent.putExtra("image_index", index);
							intent.putExtra("image_urls", articleInfo
									.getImgUrls().get("urls"));
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				if (StringUtils.isEmpty(file.file_url)) {
					wvPic.setVisibility(View.GONE);
				} else {
					// A file_url containing this exact file name gets no picture, the same as an
					// empty URL; the description still shows.
					if (file.file_url
							.contains("article_file_17b4d5aa857de26b273e5f3aac87662f.jpg")) {
						wvPic.setVisibility(View.GONE);
					} else {
						try {
							// Target height is computed from W, which is Utils.getDensity(this)[0]
							// less dip2px(20).
							final int W = Utils.getDensity(this)[0]
									- Utils.dip2px(20);

							wvPic.setVisibility(View.VISIBLE);
							WebSettings settings = wvPic.getSettings();
							settings.setUseWideViewPort(true);
							settings.setLoadWithOverviewMode(true);
							// Missing dimensions or the literal strings "0" or "0.0" give a square
							// of side W. Otherwise the height is height over width times W, taking
							// ArithUtil.div as the division. Example: W = 1020, width "800",
							// height "600" gives 0.75 × 1020 = 765. A value that fails to parse is
							// caught below, leaving the WebView visible but not loaded.
							if ((file.image_height == null)
									|| file.image_height.equals("0.0")
									|| file.image_height.equals("0")
									|| (file.image_width == null)
									|| file.image_width.equals("0.0")
									|| file.image_width.equals("0")) {
								wvPic.getLayoutParams().height = W;
							} else {
								wvPic.getLayoutParams().height = (int) (ArithUtil
										.div(Double.parseDouble(file.image_height),
												Double.parseDouble(file.image_width)) * W);
							}
							wvPic.loadUrl(file.file_url);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				llImages.addView(picDesc);
				i++;
			}
		}
		// Comment deletion is allowed for the owner flag, the author, or when the server marks the
		// article removable for this account (its author or the group's owner).
		adapter.setDelAble(isOwnner || articleInfo.author.user_id
		.equals(PrefController.getAccount().user_id) || articleInfo.removable);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		getTakePhoto().onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.ivAddPic:
			choosePic.show();
			break;

		// Drops the attached picture and restores the add icon, but keeps the picture row open; it
		// also sets the static HomeFragment.newTopic flag.
		case R.id.ivDel:
			upLoadFile = null;
			HomeFragment.newTopic = true;
			ivDel.setVisibility(View.GONE);
			ivAddPic.setImageResource(R.mipmap.xt_ico16);
			break;

		// Toggles the picture row; hiding it also discards any chosen picture, so a hidden row
		// never sends a file.
		case R.id.btnAddImg:
			HideKeyboard(v);
			if (rlAddPic.getVisibility() == View.VISIBLE) {
				rlAddPic.setVisibility(View.GONE);
				upLoadFile = null;
				ivAddPic.setImageResource(R.mipmap.xt_ico16);
				ivDel.setVisibility(View.GONE);
			} else {
				rlAddPic.setVisibility(View.VISIBLE);
			}
			break;

		case R.id.btnRelease:
			HideKeyboard(v);
			String content = etComment.getText().toString();
			// Empty text stops here with a toast and no request, even if a picture is attached.
			if (StringUtils.isEmpty(content)) {
				Toast.makeText(this, "\u8bf7\u8f93\u5165\u8bc4\u8bba\u5185\u5bb9", Toast.LENGTH_SHORT).show();
				return;
			}

			showProgressDialog();
			WeakHashMap<String, Object> params = new WeakHashMap<String, Object>();
			params.put("article_id", articleInfo.article_id);
			params.put("content", content);
			// The picture is sent only if the file still exists on disk, with file_type 0.
			if (upLoadFile != null && upLoadFile.exists()) {
				params.put("file", upLoadFile);
				params.put("file_type", 0);
			}
			OKHttpClient.doPost("https://api.app-host.example/api/app/1.0/articles/comments/save", params, this, 1);
			break;

		case R.id.tvLike:
			showProgressDialog();
			WeakHashMap<String, Object> likeParams = new WeakHashMap<String, Object>();
			likeParams.put("article_id", articleInfo.article_id);
			// The URL is chosen from the current voted flag; the new state arrives only through
			// the detail reload after success.
			OKHttpClient.doPost(articleInfo.voted ? HttpApiContants.ARTICLE_UNVOTE_URL : HttpApiContants.ARTICLE_VOTE_URL, likeParams, this, 2);
			break;

		case R.id.ivActionRight:
			popupWindow.showAsDropDown(ivActionRight);
			break;

		// Share data is fetched from the server first; shareDialog opens only in the tag 5 success
		// branch.
		case R.id.ivActionRightTwo:
			showProgressDialog();
			WeakHashMap<String, Object> shareParams = new WeakHashMap<String, Object>();
			shareParams.put("article_id", articleInfo.article_id);
			OKHttpClient.doPost("https://api.app-host.example/api/app/1.0/articles/share", shareParams, this, 5);
			break;

		case R.id.btnLeft:
			alertDialog.dismiss();
			showProgressDialog();
			WeakHashMap<String, Object> delParams = new WeakHashMap<String, Object>();
			delParams.put("article_id", articleInfo.article_id);
			OKHttpClient.doPost("https://api.app-host.example/api/app/1.0/articles/delete", delParams, this, 3);
			break;

		case R.id.llDel:
			alertDialog.show();
			break;

		case R.id.tvReport:
			popupWindow.dismiss();
			showProgressDialog();
			WeakHashMap<String, Object> reportParams = new WeakHashMap<String, Object>();
			reportParams.put("article_id", articleInfo.article_id);
			OKHttpClient.doPost("https://api.app-host.example/api/app/1.0/articles/spam-report", reportParams, this, 4);
			break;

		// Without camera permission the request is made and the picker stays open;
		// onRequestPermissionsResult calls getPhoto on grant, which dismisses it.
		case R.id.tvGetPhoto:
			try {
				if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this,
							new String[] { Manifest.permission.CAMERA },
							CAMER_REQUEST_CODE);
				} else {
					getPhoto();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case R.id.tvChoosePic:
			// Uses the same helper as getPhoto but with true as the last argument; the picker
			// closes right after.
			CustomHelper.onClick(getTakePhoto(), 1, true);
			choosePic.dismiss();
			break;

		case R.id.llWeChat:
			// llWeChat passes 0 and llWeChatMoments passes 1 as the first argument, with the same
			// four share fields.
			WXShare.wechatShare(0, shareWeb, shareTitle, shareDesc, shareImg);
			shareDialog.dismiss();
			break;

		case R.id.llWeChatMoments:
			WXShare.wechatShare(1, shareWeb, shareTitle, shareDesc, shareImg);
			shareDialog.dismiss();
			break;

		case R.id.llQQQ:
			shareToQQ();
			shareDialog.dismiss();
			break;

		case R.id.llQZone:
			shareToQzone();
			shareDialog.dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * Sends a default QQ share of title, summary, link and image URL, with the app name. This
	 * activity is the IUiListener, so onComplete, onError(UiError) or onCancel reports the
	 * outcome.
	 */
	private void shareToQQ() {
		Bundle params = new Bundle();
		params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE,
				QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
		params.putString(QQShare.SHARE_TO_QQ_TITLE, shareTitle);
		params.putString(QQShare.SHARE_TO_QQ_SUMMARY, shareDesc);
		params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, shareWeb);
		params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, shareImg);
		params.putString(QQShare.SHARE_TO_QQ_APP_NAME,
				ResLoader.getString(R.string.app_name));
		PrivateGroupApplication.geTencent().shareToQQ(this, params,
				ArticleDetailActivity.this);
	}

	/**
	 * Qzone takes an image list rather than one URL, so the single shareImg is wrapped in a
	 * one-element list.
	 */
	private void shareToQzone() {
		Bundle params = new Bundle();
		params.putInt(QzoneShare.SHARE_TO_QZONE_KEY_TYPE,
				QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT);
		params.putString(QzoneShare.SHARE_TO_QQ_TITLE, shareTitle);
		params.putString(QzoneShare.SHARE_TO_QQ_SUMMARY, shareDesc);
		params.putString(QzoneShare.SHARE_TO_QQ_TARGET_URL, shareWeb);
		ArrayList<String> imageUrls = new ArrayList<String>();
		imageUrls.add(shareImg);
		params.putStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL, imageUrls);
		PrivateGroupApplication.geTencent().shareToQzone(this, params, ArticleDetailActivity.this);
	}

	/**
	 * Starts capture only if some app can handle the image-capture intent; otherwise it shows a
	 * toast. The picker is dismissed in both cases.
	 */
	private void getPhoto() {
		Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (intentCamera.resolveActivity(getPackageManager()) != null) {
			CustomHelper.onClick(getTakePhoto(), 1, false);
		} else {
			ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT,
					"\u8be5\u8bbe\u5907\u6ca1\u6709\u76f8\u673a");
		}
		choosePic.dismiss();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are not passed to TakePhoto. The progress dialog shown for
		// OK results is dismissed in takeSuccess, takeFail or takeCancel.
		if (Activity.RESULT_OK != resultCode) {
			return;
		} else {
			showProgressDialog();
			getTakePhoto().onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void refreshPic(File tempFile) {
		upLoadFile = tempFile;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// TakePhoto's own pending request is resolved first, using invokeParam saved by invoke;
		// the activity's camera request code is then checked separately.
		PermissionManager.TPermissionType type = PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionManager.handlePermissionsResult(this,type, invokeParam, this);
		switch (requestCode) {
		case CAMER_REQUEST_CODE:
			// An empty grantResults array is treated as a denial.
			if (grantResults != null && grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				getPhoto();
			} else {
				ToastCtrl.getInstance().showToast(
						Toast.LENGTH_SHORT,
						"\u76f8\u673a\u4f7f\u7528\u6388\u6743\u5931\u8d25");
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onSuccess(String json, int type) {
		dismissProgressDialog();
		super.onSuccess(json, type);
		switch (type) {
		case 0:
			try {
				refreshLayout.refreshFinish(0);
				refreshLayout.loadmoreFinish(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// Page 1 replaces the list, and any later page appends to it.
				if (page == 1) {
					list.clear();
				}
				ArticleCommentModel model = GsonUtil.fromJson(json,
						ArticleCommentModel.class);
				if (model.getResult_code().equals("0")) {
					ArticleCommentResult result = model.getResult();
					// An empty page marks the end, so onScroll stops asking, and the footer text
					// switches to have_none.
					if (result.comments == null || result.comments.size() == 0) {
						noData = true;
						onLoading = false;

						progress_bar.setVisibility(View.GONE);
						description.setText(ResLoader
								.getString(R.string.have_none));
					} else {
						list.addAll(result.comments);
						noData = false;
						onLoading = false;

						// The header is row 0, so comments sit at rows 1 to list.size(). Example:
						// with 10 comments and the last visible row 10, the footer shows
						// have_none. Otherwise it shows refreshing, and on page 1 only page 2 is
						// requested at once.
						if (lvFoundDetail.getLastVisiblePosition() == list
								.size()) {
							progress_bar.setVisibility(View.GONE);
							description.setText(ResLoader
									.getString(R.string.have_none));
						} else {
							noData = false;
							progress_bar.setVisibility(View.VISIBLE);
							description.setText(ResLoader
									.getString(R.string.refreshing));
							if (page == 1) {
								page++;
								getComments();
							}
						}
					}
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 1:
			try {
				// Comment saved: the input, the picture and its row are reset. page returns to 1
				// before the detail reload, whose success re-requests comments from the start.
				JSONObject upLoadComment = Utils.toJson(json);
				if (upLoadComment.getInt("result_code") == 0) {
					ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT,
							"\u8bc4\u8bba\u6210\u529f");
					etComment.setText(null);
					rlAddPic.setVisibility(View.GONE);
					ivAddPic.setImageResource(R.mipmap.xt_ico16);
					ivDel.setVisibility(View.GONE);
					upLoadFile = null;
					page = 1;
					getArticleDetail();
				} else {
					ToastCtrl.getInstance().showToast(
							Toast.LENGTH_SHORT,
							upLoadComment.getJSONObject("error").getString(
									"message"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 2:
			try {
				JSONObject likeObj = Utils.toJson(json);
				if (likeObj.getInt("result_code") == 0) {
					// articleInfo still holds the state from before the request here, so the toast
					// reflects the toggle just made; the reload that follows brings the new voted
					// flag.
					ToastCtrl
							.getInstance()
							.showToast(
									Toast.LENGTH_SHORT,
									articleInfo.voted ? "\u5df2\u53d6\u6d88\u70b9\u8d5e"
											: "\u5df2\u70b9\u8d5e");
					page = 1;
					getArticleDetail();
				} else {
					ToastCtrl.getInstance().showToast(
							Toast.LENGTH_SHORT,
							likeObj.getJSONObject("error")
									.getString("message"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 3:
			try {
				JSONObject delObj = Utils.toJson(json);
				if (delObj.getInt("result_code") == 0) {
					ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT,
							"\u8bdd\u9898\u5df2\u5220\u9664");
					// The activity closes on success and clears the static
					// HomeFragment.toPicDetail flag.
					finish();
					HomeFragment.toPicDetail = false;
				} else {
					ToastCtrl.getInstance().showToast(
							Toast.LENGTH_SHORT,
							delObj.getJSONObject("error")
									.getString("message"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 4:
			try {
				JSONObject reportObj = Utils.toJson(json);
				if (reportObj.getInt("result_code") == 0) {
					ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT,
							"\u4e3e\u62a5\u6210\u529f");
				} else {
					ToastCtrl.getInstance().showToast(
							Toast.LENGTH_SHORT,
							reportObj.getJSONObject("error").getString(
									"message"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 5:
			try {
				// Share fields all come from the result object; on failure the message is read
				// from the top level, unlike the other tags, which read error.message.
				JSONObject share = Utils.toJson(json);
				if (share.getInt("result_code") == 0) {
					shareTitle = share.getJSONObject("result").getString(
							"title");
					shareDesc = share.getJSONObject("result").getString(
							"content");
					shareImg = share.getJSONObject("result")
							.getString("logo");
					shareWeb = share.getJSONObject("result").getString(
							"share_url");
					shareDialog.show();
				} else {
					ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT,
							share.getString("message"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 6:
			try {
				ArticleDetailModel detailModel = GsonUtil.fromJson(json,
						ArticleDetailModel.class);
				if (detailModel.getResult_code().equals("0")) {
					// The server copy replaces articleInfo before initDetail, so the header, the
					// delete rules and later requests all use the fresh data. Comments are then
					// fetched with the current page.
					articleInfo = detailModel.getResult();
					initDetail();
					getComments();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onError(Exception e, int type) {
		dismissProgressDialog();
		try {
			refreshLayout.refreshFinish(0);
			refreshLayout.loadmoreFinish(0);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		switch (type) {
		case 1:
			ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT,
					"\u8bc4\u8bba\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
			break;

		case 2:
			ToastCtrl.getInstance().showToast(
					Toast.LENGTH_SHORT,
					(articleInfo.voted ? "\u53d6\u6d88" : "")
							+ "\u70b9\u8d5e\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
			break;

		case 3:
			ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT,
					"\u8bdd\u9898\u5220\u9664\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
			break;
		case 4:
			ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT,
					"\u4e3e\u62a5\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
			break;
		case 5:
			ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT,
					"\u83b7\u53d6\u5206\u4eab\u4fe1\u606f\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
			break;

		default:
			break;
		}
		super.onError(e, type);
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		super.onRefresh(pullToRefreshLayout);
		page = 1;
		getArticleDetail();
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		super.onLoadMore(pullToRefreshLayout);
		page++;
		getComments();
	}

	/**
	 * QQ share listener callbacks from shareToQQ and shareToQzone; each only shows a toast.
	 */
	@Override
	public void onError(UiError arg0) {
		Toast.makeText(ArticleDetailActivity.this,
				"\u5206\u4eab\u5931\u8d25", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onComplete(Object arg0) {
		Toast.makeText(ArticleDetailActivity.this,
				"\u5206\u4eab\u6210\u529f", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onCancel() {
		Toast.makeText(ArticleDetailActivity.this,
				"\u5206\u4eab\u5df2\u53d6\u6d88", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onCompress(File file) {
		upLoadFile = file;
	}

	/**
	 * Creates TakePhoto lazily through TakePhotoInvocationHandler bound to this activity, so its
	 * permission checks go through invoke. Results come back to takeSuccess, takeFail or
	 * takeCancel. Every TakePhoto use, including onCreate, must go through this getter.
	 */
	public TakePhoto getTakePhoto() {
		if (takePhoto == null) {
			takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(
					new TakePhotoImpl(this, this));
		}
		return takePhoto;
	}

	@Override
	public void takeSuccess(final TResult result) {
		dismissProgressDialog();
		try {
			// Takes the compressed path of the first image; if the list is missing or empty, it
			// falls back to the single-image result.
			upLoadFile = new File(result.getImages().get(0).getCompressPath());
		} catch (Exception e) {
			upLoadFile = new File(result.getImage().getCompressPath());
			e.printStackTrace();
		}
		// The preview update is posted to baseHandler, so it runs on that handler's thread after
		// this callback returns.
		baseHandler.post(new Runnable() {
			@Override
			public void run() {
				ivDel.setVisibility(View.VISIBLE);
				PrivateImageLoader.getInstance("file://"
						+ upLoadFile.getPath(),
						ivAddPic, R.mipmap.empty_pic);
			}
		});
	}

	@Override
	public void takeFail(TResult result, String msg) {
		dismissProgressDialog();
		ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, msg);
	}

	@Override
	public void takeCancel() {
		dismissProgressDialog();
	}

	@Override
	public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {
		PermissionManager.TPermissionType type = PermissionManager.checkPermission(TContextWrap.of(this), invokeParam.getMethod());
		if(PermissionManager.TPermissionType.WAIT.equals(type)){
			this.invokeParam = invokeParam;
		}
		return type;
	}
}

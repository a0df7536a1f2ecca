/*
 * End-to-end tests of the topic detail screen, with static helpers that ArticleCommentAdapterTest
 * also uses. api posts multipart forms as a given user; group, post and comment build data on the
 * backend and answer its ids; open starts the screen and waits until its comment pages are
 * answered; row and waitForRow find comment rows by text. Tests cover paged comments with
 * pull-to-refresh and loading more, commenting with text, a gallery picture or a camera photo,
 * liking, deleting, reporting and sharing. Pictures are PNG bytes made in memory, and the camera
 * test depends on MediaStoreStandIn answering the media store's call.
 */
package com.lz.keji.kq.support.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lz.keji.kq.support.AppTestCase;
import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.model.ArticleListModel;
import com.lz.keji.kq.support.model.PrivateUserModel.UserResult;
import com.lz.keji.kq.support.utils.PrefController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class ArticleDetailActivityTest extends AppTestCase {

    /** A multipart POST to the stand-in as the given user; byte[] values go as PNG files. */
    public static JsonObject api(UserResult user, String path, Object... kv) throws Exception {
        // The token goes first, so the backend handles every call as that user.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("auth_token", user.auth_token);
        // kv alternates key and value; keys must be Strings, and an odd length throws on the
        // missing value.
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof byte[]) {
                // A byte[] becomes a file part named after its key, e.g. logo goes as logo.png.
                body.addFormDataPart((String) kv[i], kv[i] + ".png",
                        RequestBody.create(MediaType.parse("image/png"), (byte[]) kv[i + 1]));
            } else {
                // Other values go as String.valueOf, so a boolean becomes true or false and an int
                // its digits.
                body.addFormDataPart((String) kv[i], String.valueOf(kv[i + 1]));
            }
        }
        Request request = new Request.Builder().url(backend.url() + "/api/app/1.0/" + path).post(body.build()).build();
        // The answer must be a JSON object, or parsing throws.
        return JsonParser.parseString(new OkHttpClient().newCall(request).execute().body().string()).getAsJsonObject();
    }

    public static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new TYPE_INT_RGB image has all pixels zero, so the picture is plain black of the given
        // size.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** A group owned by owner, with the followers; answers its id. */
    public static String group(UserResult owner, UserResult... followers) throws Exception {
        // The group is named 圈 plus the owner's user_id, with an 8×8 logo.
        String id = api(owner, "channels/save", "name", "圈" + owner.user_id, "logo", png(8, 8))
                .getAsJsonObject("result").get("channel_id").getAsString();
        for (UserResult follower : followers) {
            // Each follower subscribes themselves, with their own token.
            api(follower, "channels/sub", "channel_id", id);
        }
        return id;
    }

    /** A topic with wide, low pictures (so the header leaves room for comments); answers its id. */
    public static String post(UserResult author, String channel, String content, int pictures) throws Exception {
        // Four slots for channel and content, then two per picture: 2 pictures give 8 slots, file1
        // and file2 with their PNGs at 4 to 7.
        Object[] kv = new Object[4 + pictures * 2];
        kv[0] = "channel_id";
        kv[1] = channel;
        kv[2] = "content";
        kv[3] = content;
        for (int i = 1; i <= pictures; i++) {
            kv[2 + i * 2] = "file" + i;
            // Heights 41, 42 and so on keep the pictures apart while all stay 400 wide and low.
            kv[3 + i * 2] = png(400, 40 + i);
        }
        return api(author, "articles/save", kv).getAsJsonObject("result").get("article_id").getAsString();
    }

    public static String comment(UserResult author, String article, String content) throws Exception {
        return api(author, "articles/comments/save", "article_id", article, "content", content)
                .getAsJsonObject("result").get("comment_id").getAsString();
    }

    public static JsonArray serverComments(UserResult user, String article) throws Exception {
        // Only the first page of comments, as the server answers it to that user.
        return api(user, "articles/comments", "article_id", article, "page", "1").getAsJsonObject("result")
                .getAsJsonArray("comments");
    }

    /**
     * The detail screen as TopicActivity opens it (HomeFragment sets isOwnner on its my-groups page),
     * once the comment pages it asks for by itself have all been answered: each answer rebinds the rows.
     */
    public static ArticleDetailActivity open(String article, boolean owner) throws Exception {
        // ArticleInfo is an inner class of an inner class, so it is built through instances of
        // both outer classes.
        ArticleListModel.ArticleListResult.ArticleInfo info = new ArticleListModel().new ArticleListResult().new ArticleInfo();
        info.article_id = article;
        // Only article_id is set, so the screen is expected to load everything else itself.
        final ArticleDetailActivity detail = start(ArticleDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ArticleDetailActivity.class)
                        .putExtra("article", info).putExtra("isOwnner", owner));
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The adapter holds two rows besides the comments (21 comments over two pages give
                // 22), so a count above 2 means comments arrived. For a topic without comments,
                // the have_none text shows instead. settled then makes sure no further page is
                // still on its way.
                return (list(detail).getAdapter().getCount() > 2
                        || texts(list(detail)).contains(detail.getString(R.string.have_none))) && settled();
            }
        });
        return detail;
    }

    public static ListView list(Activity detail) {
        return (ListView) detail.findViewById(R.id.lvArticle);
    }

    /** The shown comment row holding the text, or null. */
    public static View row(Activity detail, String text) {
        ListView list = list(detail);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Comment rows are told from the list's other rows by holding an llReply view.
            if (list.getChildAt(i).findViewById(R.id.llReply) != null && texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    public static void waitForRow(final Activity detail, final String text, final boolean shown) throws Exception {
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // True once the row's presence matches shown, so the same wait serves for a row
                // appearing and for one going away.
                return (row(detail, text) != null) == shown;
            }
        });
    }

    /** A finger drag on the view from y to y. */
    static void drag(View view, int fromY, int toY) {
        long t = SystemClock.uptimeMillis();
        // The finger stays at x 200 and moves in 20 px steps, 10 ms apart; 200 to 900 sends 35
        // moves, the last at 900.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, fromY, 0));
        int step = fromY < toY ? 20 : -20;
        for (int y = fromY + step; step > 0 ? y <= toY : y >= toY; y += step) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE, 200, y, 0));
        }
        // The finger lifts at toY even when the distance is no multiple of 20, e.g. 900 to 750
        // moves last to 760.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 200, toY, 0));
    }

    private static void send(Activity detail, String text) {
        ((EditText) detail.findViewById(R.id.etComment)).setText(text);
        // The comment goes with whatever picture is attached at that moment.
        detail.findViewById(R.id.btnRelease).performClick();
    }

    @Test
    public void showsDetailsAndPagedCommentsAndRefreshesOnPull() throws Exception {
        UserResult author = logIn();
        String article = post(author, group(author), "第一篇话题", 2);
        for (int i = 1; i <= 21; i++) {
            comment(author, article, "评论" + i);
        }
        final ArticleDetailActivity detail = open(article, false);
        final TextView comments = (TextView) detail.findViewById(R.id.tvComments);
        assertTrue(texts(detail.getWindow().getDecorView()).containsAll(Arrays.asList("详情", author.nickname, "第一篇话题")));
        assertEquals("0", ((TextView) detail.findViewById(R.id.tvLike)).getText().toString());
        assertEquals("21", comments.getText().toString());
        // Two pictures give two children in llImages.
        assertEquals(2, ((LinearLayout) detail.findViewById(R.id.llImages)).getChildCount());
        waitForRow(detail, "评论21", true);
        // the first page leaves no room below, so the second came at once (open waits for it), and no third
        assertEquals(20 + 2, list(detail).getAdapter().getCount());

        comment(author, article, "新评论");
        // Dragging down from the top pulls the layout to refresh, which must bring the comment
        // added since.
        drag(detail.findViewById(R.id.refreshLayout), 200, 900);
        waitForRow(detail, "新评论", true);
        assertEquals("22", comments.getText().toString());

        // scrolling to the end (a finger once the last answer is in) brings the third page below the second, then the end
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // A drag is made only when nothing is loading and the end is not yet in view, so
                // no drag lands in the middle of a load.
                if (settled() && list(detail).getLastVisiblePosition() < list(detail).getCount() - 1) {
                    drag(detail.findViewById(R.id.refreshLayout), 900, 750);
                }
                return texts(list(detail)).contains("没有更多了") && settled();
            }
        });
        ListView list = list(detail);
        // All 22 comments plus the two extra rows, each comment once.
        assertEquals(22 + 2, list.getAdapter().getCount());
        // The oldest comment sits just above the list's last child.
        assertTrue(texts(list.getChildAt(list.getChildCount() - 2)).contains("评论1"));
    }

    @Test
    public void commentsWithAPictureFromTheGallery() throws Exception {
        UserResult author = logIn();
        String article = post(author, group(author), "话题", 0);
        // Granted up front, so choosing a picture needs no permission answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ArticleDetailActivity detail = open(article, false);
        detail.findViewById(R.id.btnAddImg).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.rlAddPic).getVisibility());
        detail.findViewById(R.id.ivAddPic).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvChoosePic).performClick();

        Intent pick = nextForResult(detail);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // An empty pick must toast and must not leave the progress dialog showing.
        assertFalse(progressAfterAnEmptyPick(detail, pick));
        File picture = new File(detail.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(picture);
        out.write(png(60, 80));
        out.close();
        // A file URI to a 60×80 PNG in the cache dir answers the picker.
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The delete icon on the attached picture becomes visible once the picture is taken in.
        waitUntilShown(detail.findViewById(R.id.ivDel));

        send(detail, "带图评论");
        waitForToast("评论成功");
        waitForRow(detail, "带图评论", true);
        assertEquals(View.VISIBLE, row(detail, "带图评论").findViewById(R.id.rivPic).getVisibility());
        // After sending, the picture area is hidden and the input is cleared.
        assertEquals(View.GONE, detail.findViewById(R.id.rlAddPic).getVisibility());
        assertEquals("", ((EditText) detail.findViewById(R.id.etComment)).getText().toString());
        JsonObject saved = serverComments(author, article).get(0).getAsJsonObject();
        assertEquals("带图评论", saved.get("content").getAsString());
        // The 60×80 picture is expected to be stored with image_size_type 2.
        assertEquals("2", saved.get("image_size_type").getAsString());
        // the picture went with that comment only
        send(detail, "再来一条");
        waitForRow(detail, "再来一条", true);
        // The next comment has an empty file_url, so the attachment was cleared after it was sent.
        assertEquals("", serverComments(author, article).get(0).getAsJsonObject().get("file_url").getAsString());
    }

    /** The device's media store, which Robolectric lacks: it scans the file a camera intent writes to. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * The path the app last passed to call, read by the camera test to write the photo there.
         */
        static File scanned;

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            // Records the path and answers a fixed content URI under EXTRA_STREAM.
            scanned = new File(path);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        /**
         * The other provider operations do nothing: queries and inserts answer null and changes
         * answer 0.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void commentsWithAPhotoOnceTheCameraIsAllowed() throws Exception {
        UserResult author = logIn();
        String article = post(author, group(author), "话题", 0);
        // Registering it under MediaStore.AUTHORITY makes the app's media store calls reach
        // MediaStoreStandIn.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        // A camera activity with a DEFAULT-category filter for ACTION_IMAGE_CAPTURE, so the
        // capture intent resolves to something.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, capture);
        ArticleDetailActivity detail = open(article, false);
        detail.findViewById(R.id.btnAddImg).performClick();
        detail.findViewById(R.id.ivAddPic).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvGetPhoto).performClick();
        // Choosing to take a photo must ask for the camera permission first.
        assertEquals(Manifest.permission.CAMERA, shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissions(detail, true);

        Intent take = nextForResult(detail);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.getAction());
        // No camera runs, so the test writes the photo to the path recorded by
        // MediaStoreStandIn.call, which is set by now.
        FileOutputStream out = new FileOutputStream(MediaStoreStandIn.scanned);
        out.write(png(80, 60));
        out.close();
        // The result carries no data, so the photo must be read from the file the app chose.
        shadowOf(detail).receiveResult(take, Activity.RESULT_OK, new Intent());
        waitUntilShown(detail.findViewById(R.id.ivDel));

        send(detail, "拍照评论");
        waitForRow(detail, "拍照评论", true);
        assertEquals(View.VISIBLE, row(detail, "拍照评论").findViewById(R.id.rivPic).getVisibility());
        // The 80×60 photo is expected to be stored with image_size_type 0.
        assertEquals("0", serverComments(author, article).get(0).getAsJsonObject().get("image_size_type").getAsString());
    }

    @Test
    public void anEmptyCommentToastsAndSendsNothingWhileTextAloneIsPosted() throws Exception {
        UserResult author = logIn();
        String article = post(author, group(author), "话题", 0);
        ArticleDetailActivity detail = open(article, false);
        send(detail, "");
        waitForToast("请输入评论内容");
        // The empty comment reached the server not at all.
        assertEquals(0, serverComments(author, article).size());

        send(detail, "只有文字");
        waitForToast("评论成功");
        waitForRow(detail, "只有文字", true);
        // A comment of text alone shows no picture in its row.
        assertEquals(View.GONE, row(detail, "只有文字").findViewById(R.id.rivPic).getVisibility());
        assertEquals("", serverComments(author, article).get(0).getAsJsonObject().get("file_url").getAsString());
    }

    @Test
    public void likesAndUnlikesTheTopic() throws Exception {
        UserResult owner = logIn();
        UserResult reader = logIn();
        String article = post(owner, group(owner, reader), "话题", 0);
        // 14 comments span two pages, so a reload has more than one page to fetch again.
        for (int i = 1; i <= 14; i++) {
            comment(owner, article, "评论" + i);
        }
        final ArticleDetailActivity detail = open(article, false);
        final TextView likes = (TextView) detail.findViewById(R.id.tvLike);
        assertEquals("0", likes.getText().toString());

        likes.performClick();
        waitForToast("已点赞");
        waitForText(likes, "1");
        // the reload after a like starts the comments again from page 1: both pages, each comment once
        waitUntilSettled();
        // 14 comments plus the two extra rows; a reload that appended instead of starting again
        // would count the same comments twice.
        assertEquals(14 + 2, list(detail).getAdapter().getCount());
        // Read as reader, so the count and the voted flag come from the server, not from the
        // screen.
        JsonObject server = api(reader, "articles/details", "article_id", article).getAsJsonObject("result");
        assertEquals("1", server.get("votes_count").getAsString());
        assertTrue(server.get("voted").getAsBoolean());

        likes.performClick();
        waitForToast("已取消点赞");
        waitForText(likes, "0");
        server = api(reader, "articles/details", "article_id", article).getAsJsonObject("result");
        assertEquals("0", server.get("votes_count").getAsString());
        assertFalse(server.get("voted").getAsBoolean());
    }

    @Test
    public void deletesTheTopicWhenOwnerOrAuthorAfterConfirming() throws Exception {
        UserResult owner = logIn();
        UserResult writer = logIn();
        UserResult reader = logIn();
        String article = post(writer, group(owner, writer, reader), "将被删除", 0);
        // reader, logged in last, is neither writer nor owner and sees no delete button.
        assertEquals(View.GONE, open(article, false).findViewById(R.id.llDel).getVisibility());
        PrefController.storageAccount(writer);
        assertEquals(View.VISIBLE, open(article, false).findViewById(R.id.llDel).getVisibility());

        PrefController.storageAccount(owner);
        // The owner opens with isOwnner true, as HomeFragment's my-groups page does.
        ArticleDetailActivity detail = open(article, true);
        detail.findViewById(R.id.llDel).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.btnLeft).performClick();
        waitForToast("话题已删除");
        assertTrue(detail.isFinishing());
        // The deleted topic's details come back with a non-zero result_code.
        assertNotEquals(0, api(owner, "articles/details", "article_id", article).get("result_code").getAsInt());
    }

    @Test
    public void reportsThroughThePopupAndSharesThroughTheDialog() throws Exception {
        UserResult owner = logIn();
        UserResult reader = logIn();
        String article = post(owner, group(owner, reader), "话题", 0);
        final ArticleDetailActivity detail = open(article, false);
        detail.ivActionRight.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.tvReport).performClick();
        // Tapping the report item closes the popup before the server has answered.
        assertFalse(popup.isShowing());
        waitForToast("举报成功");

        detail.ivActionRightTwo.performClick();
        // The share dialog is waited for until one holding llWeChat is showing.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                Dialog shown = ShadowDialog.getLatestDialog();
                return shown.findViewById(R.id.llWeChat) != null && shown.isShowing();
            }
        });
        Dialog share = ShadowDialog.getLatestDialog();
        share.findViewById(R.id.llQQQ).performClick();
        // Tapping llQQQ closes the dialog, and the success toast follows.
        assertFalse(share.isShowing());
        waitForToast("分享成功");
    }

    private static Intent nextForResult(Activity activity) {
        Intent intent;
        do {
            // Skips the system's permission requests and answers the next intent started for a
            // result.
            intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        } while (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        return intent;
    }

    private static void waitUntilShown(final View view) throws Exception {
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return view.getVisibility() == View.VISIBLE;
            }
        });
    }

    private static void waitForText(final TextView view, final String text) throws Exception {
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(view.getText().toString());
            }
        });
    }
}

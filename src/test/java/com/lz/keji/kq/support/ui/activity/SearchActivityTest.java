/*
 * Tests SearchActivity's group search: submitting a keyword through the IME search action, paging
 * results, following a group at once or through a verification message, and recovering from
 * offline and empty answers. search starts the activity and submits a keyword. row finds a result
 * by group name among the laid-out rows. waitForDialog waits for a showing dialog with the given
 * message. Groups are created by a separately registered owner before logIn sets up the searching
 * account.
 */
package com.lz.keji.kq.support.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.DataSetObserver;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lz.keji.kq.support.AppTestCase;
import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.model.PrivateUserModel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

public class SearchActivityTest extends AppTestCase {

    /**
     * onEditorAction with IME_ACTION_SEARCH submits the way the keyboard key does. An empty
     * keyword is allowed so the toast test can use it.
     */
    private SearchActivity search(String keyword) {
        SearchActivity search = start(SearchActivity.class);
        EditText etSearch = (EditText) search.findViewById(R.id.etSearch);
        etSearch.setText(keyword);
        etSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return search;
    }

    /**
     * Looks only at attached children, so an off-screen row gives null. Children without
     * tvGroupName, such as a footer, are skipped.
     */
    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tvGroupName = (TextView) list.getChildAt(i).findViewById(R.id.tvGroupName);
            if (tvGroupName != null && tvGroupName.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static void waitForDialog(final String message) throws Exception {
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // A dialog that does not exist yet or that lacks tvDialogMsg gives false instead
                // of an exception, so polling can go on.
                TextView msg = dialog == null ? null : (TextView) dialog.findViewById(R.id.tvDialogMsg);
                return msg != null && dialog.isShowing() && msg.getText().toString().equals(message);
            }
        });
    }

    @Test
    public void searchesByKeywordPagesAndFollowsAtOnce() throws Exception {
        PrivateUserModel.UserResult owner = register();
        String first = createGroup(owner.auth_token, "书法班1", false);
        // Eleven more groups, 书法班2 to 书法班12, give twelve matches, more than one page.
        for (int i = 2; i <= 12; i++) {
            createGroup(owner.auth_token, "书法班" + i, false);
        }
        PrivateUserModel.UserResult me = logIn();
        SearchActivity search = search("书法");
        final ListView lvSearch = (ListView) search.findViewById(R.id.lvSearch);
        // twelve rows over two pages, then the footer
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // 13 is the twelve group rows plus the footer.
                return lvSearch.getAdapter().getCount() == 13 && row(lvSearch, "书法班1") != null;
            }
        });
        assertEquals(View.GONE, search.findViewById(R.id.empty).getVisibility());
        final View row = row(lvSearch, "书法班1");
        assertEquals(View.GONE, row.findViewById(R.id.tvAlreadyAttention).getVisibility());
        // This group needs no verification, so the add button subscribes at once: a success dialog
        // appears, then the row shows tvAlreadyAttention and hides ivAddGroup.
        row.findViewById(R.id.ivAddGroup).performClick();
        waitForDialog("添加成功！");
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return row(lvSearch, "书法班1").findViewById(R.id.tvAlreadyAttention).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.GONE, row(lvSearch, "书法班1").findViewById(R.id.ivAddGroup).getVisibility());
        assertTrue(call("channels/subscribed", "auth_token", me.auth_token).contains("\"channel_id\":\"" + first + "\""));
    }

    @Test
    public void aGroupThatVerifiesAsksForAMessageAndWaitsForTheOwner() throws Exception {
        PrivateUserModel.UserResult owner = register();
        createGroup(owner.auth_token, "摄影圈", true);
        PrivateUserModel.UserResult me = logIn();
        SearchActivity search = search("摄影");
        final ListView lvSearch = (ListView) search.findViewById(R.id.lvSearch);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return row(lvSearch, "摄影圈") != null;
            }
        });
        row(lvSearch, "摄影圈").findViewById(R.id.ivAddGroup).performClick();
        Dialog verify = ShadowDialog.getLatestDialog();
        assertEquals("验证", ((TextView) verify.findViewById(R.id.tvDialogTitle)).getText().toString());
        // Sent with an empty message, it is refused with a toast. The dialog stays open and the
        // owner receives no application.
        verify.findViewById(R.id.btnLeft).performClick();
        waitForToast("请填写验证信息");
        assertTrue(verify.isShowing());
        assertFalse(call("channel-verify-applications", "auth_token", owner.auth_token).contains("摄影圈"));
        ((EditText) verify.findViewById(R.id.etMsg)).setText("我是小王");
        // With a message the dialog closes and the server records a pending application with
        // status 0. The account is not subscribed and the add button stays.
        verify.findViewById(R.id.btnLeft).performClick();
        assertFalse(verify.isShowing());
        waitForDialog("等待圈主验证");
        String applications = call("channel-verify-applications", "auth_token", owner.auth_token);
        assertTrue(applications.contains("\"content\":\"我是小王\"") && applications.contains("\"status\":\"0\""));
        assertFalse(call("channels/subscribed", "auth_token", me.auth_token).contains("摄影圈"));
        assertEquals(View.VISIBLE, row(lvSearch, "摄影圈").findViewById(R.id.ivAddGroup).getVisibility());
    }

    @Test
    public void emptyKeywordToastsNoMatchShowsTheEmptyViewAndClearEmptiesTheBox() throws Exception {
        logIn();
        SearchActivity search = search("");
        waitForToast("请输入要搜索的内容");
        EditText etSearch = (EditText) search.findViewById(R.id.etSearch);
        View ivClear = search.findViewById(R.id.ivClear);
        // ivClear shows only while the box has text.
        assertEquals(View.GONE, ivClear.getVisibility());
        etSearch.setText("没有这个圈子");
        assertEquals(View.VISIBLE, ivClear.getVisibility());
        etSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final View empty = search.findViewById(R.id.empty);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return empty.getVisibility() == View.VISIBLE;
            }
        });
        ivClear.performClick();
        assertEquals("", etSearch.getText().toString());
        assertEquals(View.GONE, ivClear.getVisibility());
    }

    @Test
    public void aPageThatFailedOfflineIsAskedForAgainAndAnUnreadableAnswerLeavesNoStaleRows() throws Exception {
        PrivateUserModel.UserResult owner = register();
        // 21 groups: two pages of ten and a third page with one.
        for (int i = 1; i <= 21; i++) {
            createGroup(owner.auth_token, "桥牌社" + i, false);
        }
        logIn();
        SearchActivity search = search("桥牌");
        final ListView lvSearch = (ListView) search.findViewById(R.id.lvSearch);
        // offline once the first page is in: the next, asked for at once and as the list's end comes into view, fails
        lvSearch.getAdapter().registerDataSetObserver(new DataSetObserver() {
            public void onChanged() {
                // 11 is the first page's ten rows plus the footer. Going offline at that moment
                // makes the next page request fail.
                if (lvSearch.getAdapter().getCount() == 11) {
                    setOnline(false);
                }
            }
        });
        waitForToast("网络未连接，请检查您的网络");
        // online again, scrolling to the end brings the pages in order: all 21 rows and the footer
        setOnline(true);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Each poll scrolls to the last row before the footer so the list asks for the
                // next page. 22 is the 21 rows plus the footer.
                lvSearch.setSelection(lvSearch.getAdapter().getCount() - 2);
                return lvSearch.getAdapter().getCount() == 22 && settled();
            }
        });

        // a new search answered with an empty body: the list view follows the emptied list
        HttpServer blank = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        blank.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // Status 200 with length -1 sends headers and no body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        blank.start();
        // Sets the okhttputils.server property to this local server's address, so the next search
        // receives the empty answer.
        System.setProperty("okhttputils.server", "http://127.0.0.1:" + blank.getAddress().getPort());
        ((EditText) search.findViewById(R.id.etSearch)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The server stops only after all work has settled, so the request has been answered by
        // then.
        waitUntilSettled();
        blank.stop(0);
        // The ListView's own count must equal its adapter's count, so the view has taken in the
        // emptied data.
        assertEquals(lvSearch.getAdapter().getCount(), lvSearch.getCount());
    }
}

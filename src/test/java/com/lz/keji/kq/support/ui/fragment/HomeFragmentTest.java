/*
 * Drives the "home" fragment inside a full HomeActivity lifecycle, with groups, topics and follows
 * set up on the server through call and logIn. startHome builds the activity and keeps the
 * fragment's root, its grid of group cells and its article list; closeHome tears the activity down
 * after every test. The waits poll the grid's texts, the adapter's data list or the refresh
 * layout's tip. The grid and article waits also require settled() so that a late reply cannot
 * change a later step. The tests cover paging, folding the grid, empty states, starting offline
 * from the cache, the my-groups tab and sharing.
 */
package com.lz.keji.kq.support.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lz.keji.kq.support.AppTestCase;
import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.adapter.PrivateBaseAdapter;
import com.lz.keji.kq.support.model.ArticleListModel;
import com.lz.keji.kq.support.model.PrivateUserModel;
import com.lz.keji.kq.support.ui.activity.AttentionGroupActivity;
import com.lz.keji.kq.support.ui.activity.CreateGroupActivity;
import com.lz.keji.kq.support.ui.activity.HomeActivity;
import com.lz.keji.kq.support.ui.activity.MyGroupActivity;
import com.lz.keji.kq.support.ui.activity.NewTopicActivity;
import com.lz.keji.kq.support.ui.activity.SearchActivity;
import com.lz.keji.kq.support.utils.Utils;
import com.lz.keji.kq.support.utils.widget.gridview.Channel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class HomeFragmentTest extends AppTestCase {
    /**
     * Kept so that closeHome can pause, stop and destroy the same activity. A test that starts
     * Home a second time replaces it, and the replacement is the one torn down.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;
    private View root;
    private GridView grid;
    private ListView list;

    @After
    public void closeHome() {
        controller.pause().stop().destroy();
    }

    private void startHome() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        // The fragment is looked up by its "home" tag, and every later lookup searches inside its
        // view.
        root = home.getSupportFragmentManager().findFragmentByTag("home").getView();
        grid = (GridView) root.findViewById(R.id.gvChannel);
        list = (ListView) root.findViewById(R.id.lvHome);
    }

    private String text(int id) {
        return text(root, id);
    }

    /** The selected group's name (the grid's cells reuse its id). */
    private String groupName() {
        // The search starts from llGroupInfo's parent, so it reaches the header's name rather than
        // the first grid cell with the same id.
        return text((View) root.findViewById(R.id.llGroupInfo).getParent(), R.id.tvChannelName);
    }

    private static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    private List<String> articles() {
        List<String> out = new ArrayList<String>();
        // The list's adapter is a HeaderViewListAdapter, so it is unwrapped to read
        // PrivateBaseAdapter's data list. That list includes rows that have not been drawn.
        for (Object row : ((PrivateBaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getDataList()) {
            out.add(((ArticleListModel.ArticleListResult.ArticleInfo) row).content);
        }
        return out;
    }

    /** This wait and the next one also wait for the answers on their way: a late one lands in whatever group or tab is shown then. */
    private void waitForCells(final String... names) throws Exception {
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return texts(grid).equals(Arrays.asList(names)) && settled();
            }
        });
    }

    private void waitForArticles(final int count) throws Exception {
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return articles().size() == count && settled();
            }
        });
    }

    private void tapCell(int position) {
        // Clicks the cell's child view at the given position with an id of 0, as a tap on that
        // cell would.
        grid.performItemClick(grid.getChildAt(position), position, 0);
    }

    /** A finger drag on the pull-to-refresh layout, in ten moves. */
    private void drag(float fromY, float toY) throws Exception {
        View layout = root.findViewById(R.id.refreshLayout);
        // Every event shares the down time t, and the moves are 10 ms apart with y stepping
        // linearly. For example, from 900 to 100 the fifth move is at y 500, and the up comes at
        // t+120 on the target y.
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    private void waitForTip(final String tip) throws Exception {
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Matches any text under the refresh layout, such as the load or refresh result
                // tip.
                return texts(root.findViewById(R.id.refreshLayout)).contains(tip);
            }
        });
    }

    private String post(PrivateUserModel.UserResult user, String group, String content) throws Exception {
        // Returns the server's raw reply for the new topic.
        return call("articles/save", "auth_token", user.auth_token, "channel_id", group, "content", content);
    }

    @Test
    public void listsFollowedGroupsAndPagesOnScrollPullUpAndPullDown() throws Exception {
        PrivateUserModel.UserResult owner = logIn();
        String photos = createGroup(owner.auth_token, "摄影圈", false);
        String books = createGroup(owner.auth_token, "读书圈", false);
        for (int i = 1; i <= 25; i++) {
            post(owner, photos, "摄影 " + i);
        }
        post(owner, books, "读书 1");
        // A second login gives a different user, who follows both groups, since the grid lists
        // followed groups.
        PrivateUserModel.UserResult me = logIn();
        call("channels/sub", "auth_token", me.auth_token, "channel_id", photos);
        call("channels/sub", "auth_token", me.auth_token, "channel_id", books);
        startHome();
        waitForCells("全部关注", "摄影圈", "读书圈", "排序");
        assertEquals("全部关注", groupName());
        waitForArticles(20);
        // The newest post comes first across all followed groups, which puts the single later "读书
        // 1" ahead of the photo posts.
        assertEquals(Arrays.asList("读书 1", "摄影 25", "摄影 24"), articles().subList(0, 3));

        // a page that fails offline is asked for again by the next scroll
        failTheNextPageOffline(list, "网络未连接，请检查您的网络");
        // Scrolling to the last row asks for the next page. After the one offline failure it must
        // succeed: 20 plus the remaining 6 gives 26.
        list.setSelection(list.getCount() - 1);
        waitForArticles(26);
        assertEquals("摄影 1", articles().get(25));
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The footer's description shows the end-of-data text once the last page has
                // arrived.
                return text(R.id.description).equals("没有更多了");
            }
        });
        // Dragging up from 900 to 100 pulls past the end, which loads more and shows the load
        // result tip.
        drag(900, 100);
        waitForTip("加载成功");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the result tip stays half a second

        post(owner, books, "读书 2");
        // The list is scrolled back to the top and idled first, so the downward drag that follows
        // counts as a pull to refresh. The refresh reloads the first page of 20 with the new post
        // on top.
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        drag(100, 900);
        waitForTip("刷新成功");
        waitForArticles(20);
        assertEquals("读书 2", articles().get(0));
    }

    @Test
    public void gridFoldsExpandsChoosesAGroupAndOpensSorting() throws Exception {
        PrivateUserModel.UserResult owner = logIn();
        List<String> ids = new ArrayList<String>();
        for (String name : new String[]{"圈一", "圈二", "圈三", "圈四"}) {
            ids.add(createGroup(owner.auth_token, name, false));
        }
        post(owner, ids.get(0), "圈一的话题");
        post(owner, ids.get(2), "圈三的话题");
        PrivateUserModel.UserResult me = logIn();
        for (String id : ids) {
            call("channels/sub", "auth_token", me.auth_token, "channel_id", id);
        }
        startHome();
        // With four groups the folded grid shows only the first two, between its two fixed cells.
        // ivMore expands it, adding the rest after the sort cell.
        waitForCells("全部关注", "圈一", "圈二", "排序");
        waitForArticles(2);
        assertEquals(View.VISIBLE, root.findViewById(R.id.ivMore).getVisibility());
        root.findViewById(R.id.ivMore).performClick();
        waitForCells("全部关注", "圈一", "圈二", "排序", "圈三", "圈四");

        // In the expanded grid position 4 is "圈三", the group that has one topic.
        tapCell(4);
        waitForArticles(1);
        assertEquals(Arrays.asList("圈三的话题"), articles());
        assertEquals("圈三", groupName());
        String number = new JSONObject(call("channels/details", "auth_token", me.auth_token, "channel_id", ids.get(2)))
                .getJSONObject("result").getString("channel_number");
        assertEquals(number, text(R.id.tvGroupId));
        // Two members: the owner and the follower.
        assertEquals("2", text(R.id.tvGroupMember));
        // Choosing a group folds the grid back to its short form.
        waitForCells("全部关注", "圈一", "圈二", "排序");

        root.findViewById(R.id.ivMore).performClick();
        waitForCells("全部关注", "圈一", "圈二", "排序", "圈三", "圈四");
        // Position 5 is "圈四", which has no topics, so the empty view offers to post. The post
        // screen receives that group as its "channel" extra.
        tapCell(5);
        waitForArticles(0);
        assertEquals(View.VISIBLE, root.findViewById(R.id.llEmptyChannel).getVisibility());
        assertEquals("立即发布", text(R.id.tvCreateChannel));
        root.findViewById(R.id.tvCreateChannel).performClick();
        Intent topic = nextStarted(home);
        assertEquals(NewTopicActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals("圈四", ((Channel) topic.getSerializableExtra("channel")).getName());

        // Position 3 is the sort cell, and it opens the followed-groups screen.
        tapCell(3);
        assertEquals(AttentionGroupActivity.class.getName(), nextStarted(home).getComponent().getClassName());
    }

    @Test
    public void withoutFollowedGroupsOffersToFollowOne() throws Exception {
        logIn();
        startHome();
        waitForCells("全部关注", "排序");
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return root.findViewById(R.id.llEmptyChannel).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("你还没有关注圈子，马上关注一个吧", text(R.id.tvCommentDes));
        assertEquals("立即关注", text(R.id.tvCreateChannel));
        root.findViewById(R.id.tvCreateChannel).performClick();
        assertEquals(SearchActivity.class.getName(), nextStarted(home).getComponent().getClassName());
    }

    @Test
    public void showsTheCachedGroupsAndFirstPageBeforeTheNetworkAnswers() throws Exception {
        PrivateUserModel.UserResult owner = logIn();
        String photos = createGroup(owner.auth_token, "摄影圈", false);
        for (int i = 1; i <= 12; i++) {
            post(owner, photos, "摄影 " + i);
        }
        PrivateUserModel.UserResult me = logIn();
        call("channels/sub", "auth_token", me.auth_token, "channel_id", photos);
        startHome();
        waitForArticles(12);
        // The first start leaves its replies in the cache. The second, offline start must show
        // them: the same cells and the ten newest articles, not all twelve.
        controller.pause().stop().destroy();

        setOnline(false);
        startHome();
        waitForToast("网络未连接，请检查您的网络");
        assertEquals(Arrays.asList("全部关注", "摄影圈", "排序"), texts(grid));
        assertEquals(10, articles().size());
        assertEquals("摄影 12", articles().get(0));
    }

    @Test
    public void startsFromCachedRepliesWithoutLists() throws Exception {
        PrivateUserModel.UserResult me = logIn();
        // Cached follow replies whose result has no lists are stored under the user id plus
        // "attention0" and "attention1". The grid must still come up with just its two fixed
        // cells.
        Utils.responseDBManager.add("{\"result_code\":\"0\",\"result\":{}}", me.user_id + "attention0");
        Utils.responseDBManager.add("{\"result_code\":\"0\",\"result\":{}}", me.user_id + "attention1");
        startHome();
        waitForCells("全部关注", "排序");
    }

    @Test
    public void myGroupsTabOffersToCreateThenManages() throws Exception {
        PrivateUserModel.UserResult me = logIn();
        startHome();
        waitForCells("全部关注", "排序");
        // Robolectric's TabHost keeps the indicators outside a TabWidget: switch as their tap does
        ((TabHost) root.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        waitForCells("我的全部", "管理");
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return text(R.id.tvCreateChannel).equals("立即创建");
            }
        });
        assertEquals("你还没有创建圈子，马上创建一个吧", text(R.id.tvCommentDes));
        // The search bar is hidden on this tab.
        assertEquals(View.GONE, root.findViewById(R.id.llSearch).getVisibility());
        root.findViewById(R.id.tvCreateChannel).performClick();
        assertEquals(CreateGroupActivity.class.getName(), nextStarted(home).getComponent().getClassName());

        createGroup(me.auth_token, "我的圈", false);
        // A pull to refresh picks up the group created after the tab had loaded.
        drag(100, 900);
        waitForCells("我的全部", "我的圈", "管理");
        // Position 2 is the manage cell that follows the user's own groups.
        tapCell(2);
        assertEquals(MyGroupActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        root.findViewById(R.id.ivAdd).performClick();
        assertEquals(CreateGroupActivity.class.getName(), nextStarted(home).getComponent().getClassName());
    }

    @Test
    public void sharesTheSelectedGroupToWeChatAndQQ() throws Exception {
        PrivateUserModel.UserResult owner = logIn();
        String photos = createGroup(owner.auth_token, "摄影圈", false);
        PrivateUserModel.UserResult me = logIn();
        call("channels/sub", "auth_token", me.auth_token, "channel_id", photos);
        startHome();
        waitForCells("全部关注", "摄影圈", "排序");
        tapCell(1);
        int[] targets = {R.id.llWeChat, R.id.llWeChatMoments, R.id.llQQQ, R.id.llQZone};
        for (int i = 0; i < targets.length; i++) {
            // The SDK log is not cleared between rounds, so the expected sendReq count grows by
            // one each round.
            final int sent = i + 1;
            // Toasts are reset every round, so a toast from an earlier round is not matched.
            ShadowToast.reset();
            root.findViewById(R.id.ivShare).performClick();
            idleUntil(new Callable<Boolean>() {
                public Boolean call() {
                    // Waits until the latest dialog is showing and is the share sheet, recognised
                    // by its WeChat entry.
                    return ShadowDialog.getLatestDialog().isShowing()
                            && ShadowDialog.getLatestDialog().findViewById(R.id.llWeChat) != null;
                }
            });
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(targets[i]).performClick();
            // Tapping a target closes the sheet at once.
            assertFalse(dialog.isShowing());
            if (i < 2) {
                // without WeChat installed the SDK refuses the request it was handed
                idleUntil(new Callable<Boolean>() {
                    public Boolean call() {
                        int n = 0;
                        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10")) {
                            n += item.msg.startsWith("sendReq") ? 1 : 0;
                        }
                        return n == sent;
                    }
                });
            } else {
                // The two QQ targets end with the success toast instead of an SDK log line.
                waitForToast("分享成功");
            }
        }
    }
}

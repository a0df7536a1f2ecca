/*
 * Checks that tapping the second of three pictures in an article opens PicturePreviewActivity on
 * that picture, carrying the article's file URLs, and that a left swipe moves to the next picture.
 * The article and the detail screen come from the static helpers of ArticleDetailActivityTest.
 */
package com.lz.keji.kq.support.ui.activity;

import static com.lz.keji.kq.support.ui.activity.ArticleDetailActivityTest.api;
import static com.lz.keji.kq.support.ui.activity.ArticleDetailActivityTest.group;
import static com.lz.keji.kq.support.ui.activity.ArticleDetailActivityTest.open;
import static com.lz.keji.kq.support.ui.activity.ArticleDetailActivityTest.post;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.lz.keji.kq.support.AppTestCase;
import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.model.PrivateUserModel.UserResult;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class PicturePreviewActivityTest extends AppTestCase {

    @Test
    public void aPictureTapOpensTheTopicsPicturesAtThatOne() throws Exception {
        UserResult author = logIn();
        String article = post(author, group(author), "三张图", 3);
        ArticleDetailActivity detail = open(article, false);
        LinearLayout images = (LinearLayout) detail.findViewById(R.id.llImages);
        assertEquals(3, images.getChildCount());
        images.getChildAt(1).findViewById(R.id.wvPic).performClick();

        PicturePreviewActivity preview = (PicturePreviewActivity) next(detail);
        // The expected list is read from articles/details in server order, so the extra must hold
        // the same URLs in the same order.
        JsonArray files = api(author, "articles/details", "article_id", article).getAsJsonObject("result").getAsJsonArray("files");
        List<String> urls = new ArrayList<String>();
        for (int i = 0; i < files.size(); i++) {
            urls.add(files.get(i).getAsJsonObject().get("file_url").getAsString());
        }
        assertEquals(urls, preview.getIntent().getSerializableExtra("image_urls"));
        ViewPager pager = (ViewPager) preview.findViewById(R.id.vpPicture);
        assertEquals(3, pager.getAdapter().getCount());
        // The tap on child 1 opens at index 1, and the title is index plus one over the count:
        // 2/3.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2/3", preview.tvTitle.getText().toString());

        // A synthetic left swipe: down at x 600, then moves every 10 ms in 40-pixel steps from 560
        // to 120, then up at 100, about 500 pixels in all. Idling lets the pager settle on index
        // 2, so the title reads 3/3.
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 300, 0));
        for (int x = 560; x >= 100; x -= 40) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE, x, 300, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 100, 300, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("3/3", preview.tvTitle.getText().toString());
    }
}

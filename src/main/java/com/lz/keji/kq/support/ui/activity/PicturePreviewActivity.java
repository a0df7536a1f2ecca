/*
 * Shows the images passed in the intent as a full-screen pager that can be swiped, starting at a
 * requested position, with a title of the form current/total. onCreate reads the extras, builds
 * the pager, adds the page listener and only then jumps to the start index. Each page is a new
 * ImageView created when the pager asks for it and removed when the pager drops it.
 */
package com.lz.keji.kq.support.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.utils.PrivateImageLoader;

import java.util.List;

/**
 * 图片预览：extras image_urls（图片地址列表）和 image_index（从第几张开始），每页一张，左右滑动切换
 */
public class PicturePreviewActivity extends BaseActivity {
    private ViewPager vpPicture;
    private List<String> urls;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The image_urls extra is required and must be a serialized List of Strings; urls is used
        // without a null check in getCount and setPageTitle.
        urls = (List<String>) getIntent().getSerializableExtra("image_urls");
        int index = getIntent().getIntExtra("image_index", 0);
        View view = LayoutInflater.from(this).inflate(R.layout.activity_picture_preview, null);
        vpPicture = (ViewPager) view.findViewById(R.id.vpPicture);
        addToBase(view);
        vpPicture.setAdapter(new PicturePagerAdapter());
        vpPicture.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setPageTitle(position);
            }
        });
        // The listener is added first so a jump to an index above 0 updates the title. Moving to
        // the page that is already current, such as index 0, fires no selection, so the title is
        // also set from getCurrentItem, which reflects any clamping of an out-of-range index.
        vpPicture.setCurrentItem(index);
        setPageTitle(vpPicture.getCurrentItem());
    }

    /**
     * 标题显示 当前页/总数，如 2/5
     */
    private void setPageTitle(int position) {
        // Example: position 1 with 5 urls gives the title "2/5".
        initAction(true, R.mipmap.back, 0, (position + 1) + "/" + urls.size());
    }

    private class PicturePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the ImageView itself as the page key, so comparing by
            // identity is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(PicturePreviewActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Each page owns its ImageView; destroyItem later removes this same object from the
            // container.
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            PrivateImageLoader.getInstance(urls.get(position), imageView, R.mipmap.empty_pic);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}

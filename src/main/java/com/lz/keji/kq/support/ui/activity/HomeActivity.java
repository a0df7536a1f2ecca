/*
 * Main screen holding three tabs (home, messages, profile) in a FragmentTabHost placed in the base
 * container. Each tab change resets the shared action bar: hidden for home, titled for the other
 * two. The tab host, the red-dot view and the main looper are static so that showPoint can be
 * called without an instance, which needs a HomeActivity to have finished onCreate first. A
 * "isNotify" extra, at launch or in onNewIntent, opens the message tab. Back presses go first to
 * the fragment registered through setSelectedFragment.
 */
package com.lz.keji.kq.support.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.interfaces.BackHandledInterface;
import com.lz.keji.kq.support.ui.fragment.BackHandledFragment;
import com.lz.keji.kq.support.ui.fragment.HomeFragment;
import com.lz.keji.kq.support.ui.fragment.MsgFragment;
import com.lz.keji.kq.support.ui.fragment.ProfileFragment;
import com.lz.keji.kq.support.utils.PrefController;
import com.lz.keji.kq.support.utils.res.ResLoader;

public class HomeActivity extends BaseActivity implements BackHandledInterface {
    /**
     * Static so that showPoint and onNewIntent can reach the views; each new instance overwrites
     * them.
     */
    private static FragmentTabHost tabHost;
    private BackHandledFragment mBackHandedFragment;
    private static final String HOME_PAGE = "home";
    private static final String PROFILE_PAGE = "profile";
    private static final String MSG_PAGE = "message";
    private static TextView tvPoint;
    /**
     * Set in onCreate so showPoint can post to the main thread from any caller.
     */
    private static Looper myLooper;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myLooper = getMainLooper();
        // The listener is set only after the tabs are added, so the bar for the initial home tab
        // is set up here.
        noAction();
        init();
    }

    private void init() {
        View view = LayoutInflater.from(this).inflate(R.layout.activity_home, null);
        tabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
        // setup must run before any addTab; fragments go into R.id.frame.
        tabHost.setup(this, getSupportFragmentManager(), R.id.frame);
        addToBase(view);
        initTab();
    }

    private void initTab() {
        // The order of adding fixes tab indexes: home 0, message 1, profile 2, and
        // setCurrentTab(1) relies on it.
        tabHost.addTab(tabHost.newTabSpec(HOME_PAGE).setIndicator(initTabView(R.drawable.tab_home_icon_selector, R.string.home)), HomeFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec(MSG_PAGE).setIndicator(initTabView(R.drawable.tab_msg_icon_selector, R.string.msg)), MsgFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec(PROFILE_PAGE).setIndicator(initTabView(R.drawable.tab_profile_icon_selector, R.string.profile)), ProfileFragment.class, null);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                switch (tabId){
                    case HOME_PAGE:
                        noAction();
                        break;
                    case MSG_PAGE:
                        // Opening the message tab clears the red dot.
                        tvPoint.setVisibility(View.GONE);
                        initAction(true, 0, 0, "验证消息");
                        break;
                    case PROFILE_PAGE:
                        initAction(true, 0, 0, ResLoader.getString(R.string.profile));
                        break;
                }
            }
        });
        if (getIntent().getBooleanExtra("isNotify",false)){
            tabHost.setCurrentTab(1);
        }
    }

    private View initTabView(int res, int title) {
        View indicatorview = LayoutInflater.from(this).inflate(R.layout.tab_home, null);
        ImageView tabIcon = (ImageView) indicatorview.findViewById(R.id.tabIcon);
        tabIcon.setImageResource(res);
        TextView tabText = (TextView) indicatorview.findViewById(R.id.tabText);
        tabText.setText(title);
        // Only the message tab's indicator holds tvPoint; it starts visible when "hasNotify" is
        // true in the "PrivateCache" preferences.
        if (title==R.string.msg){
            tvPoint = (TextView) indicatorview.findViewById(R.id.tvPoint);
            if (PrefController.sharedPref("PrivateCache").getBoolean("hasNotify",false)){
                tvPoint.setVisibility(View.VISIBLE);
            }
        }
        return indicatorview;
    }

    /**
     * Shows the red dot; exceptions while posting are printed and swallowed, and the visibility
     * change runs later on the main thread.
     */
    public static void showPoint(){
        try{
            new Handler(myLooper).post(new Runnable() {
                @Override
                public void run() {
                    tvPoint.setVisibility(View.VISIBLE);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 回退事件
     */
    public void back(){
        // The registered fragment gets the first chance. If it does not consume the press, one
        // back stack entry or none ends the activity and exits the process; a deeper stack is
        // popped by one entry.
        if (mBackHandedFragment == null || !mBackHandedFragment.onBackPressed()) {
            if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                finish();
                System.exit(0);
            } else {
                getSupportFragmentManager().popBackStack();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("isNotify",false)){
            // TabHost does not fire the listener when the tab is already current, so the dot is
            // hidden here as well.
            tabHost.setCurrentTab(1);
            tvPoint.setVisibility(View.GONE);
        }
    }

    @Override
    public void setSelectedFragment(BackHandledFragment selectedFragment) {
        // Fragments register themselves here so back presses and activity results reach them.
        this.mBackHandedFragment = selectedFragment;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Results go only to the registered fragment; if none is registered, the exception is
            // printed.
            mBackHandedFragment.onActivityResult(requestCode,resultCode,data);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}

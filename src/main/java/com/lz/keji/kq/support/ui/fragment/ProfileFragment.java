/*
 * Fills the profile tab: avatar and nickname or a login prompt, the app version, a cache-size
 * label, and entries to the account screen and the two article lists. onResume refreshes the
 * account row and the cache label each time the tab is shown. onClick opens other activities,
 * clears the caches or sends a logout request. The logout reply comes back to onSuccess, which
 * signs out locally and moves to the login screen. The host activity is cast to BaseActivity for
 * the progress dialog.
 */
package com.lz.keji.kq.support.ui.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.lz.keji.kq.support.Contants;
import com.lz.keji.kq.support.PrivateGroupApplication;
import com.lz.keji.kq.support.R;
import com.lz.keji.kq.support.http.OKHttpClient;
import com.lz.keji.kq.support.ui.activity.BaseActivity;
import com.lz.keji.kq.support.ui.activity.LoginActivity;
import com.lz.keji.kq.support.ui.activity.profile.ProfileActivity;
import com.lz.keji.kq.support.ui.activity.profile.TopicActivity;
import com.lz.keji.kq.support.utils.PrefController;
import com.lz.keji.kq.support.utils.PrivateImageLoader;
import com.lz.keji.kq.support.utils.ToastCtrl;
import com.lz.keji.kq.support.utils.Utils;
import com.meg7.widget.CircleImageView;

import java.io.File;
import java.util.WeakHashMap;

public class ProfileFragment extends BackHandledFragment {

    private View profile;

    private Button btnLogout;
    private LinearLayout llAccount;
    private CircleImageView civAvatar;
    private TextView tvName;
    private LinearLayout llMyArticles;
    private LinearLayout llMyJoinArticles;
    private LinearLayout llVersion;
    private LinearLayout llClearCache;
    private TextView tvVersion;
    private TextView tvCache;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated and wired once and reused on later onCreateView calls; data that
        // changes between shows is filled in by onResume instead.
        if (profile == null) {
            profile = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_profile, null);
            init();
        }
        return profile;
    }

    private void init() {
        llAccount = (LinearLayout) profile.findViewById(R.id.llAccount);
        civAvatar = (CircleImageView) profile.findViewById(R.id.civAvatar);
        tvName = (TextView) profile.findViewById(R.id.tvName);
        llMyArticles = (LinearLayout) profile.findViewById(R.id.llMyArticles);
        llMyJoinArticles = (LinearLayout) profile.findViewById(R.id.llMyJoinArticles);
        llVersion = (LinearLayout) profile.findViewById(R.id.llVersion);
        llClearCache = (LinearLayout) profile.findViewById(R.id.llClearCache);
        tvVersion = (TextView) profile.findViewById(R.id.tvVersion);
        tvCache = (TextView) profile.findViewById(R.id.tvCache);
        btnLogout = (Button) profile.findViewById(R.id.btnLogout);
        try {
            // Shows the versionName from the package info; if the package lookup fails the label
            // keeps its layout text.
            tvVersion.setText("当前版本(" + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName + ")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        llAccount.setOnClickListener(this);
        llMyArticles.setOnClickListener(this);
        llMyJoinArticles.setOnClickListener(this);
        llClearCache.setOnClickListener(this);
        btnLogout.setOnClickListener(this);
    }

    private void initAccount() {
        // Login state and account data are read fresh on each call, so a login done in another
        // activity shows up on the next resume; the logout button shows only when logged in.
        if (Utils.checkLogin()) {
            PrivateImageLoader.getInstance(PrefController.getAccount().avatar, civAvatar, R.mipmap.ic_avatar);
            tvName.setText(PrefController.getAccount().getNickName());
            btnLogout.setVisibility(View.VISIBLE);
        } else {
            tvName.setText("请登录");
            btnLogout.setVisibility(View.GONE);
        }
    }

    private void initCache() {
        // Posts the size lookup to mHandler instead of running it inline. The label shows the text
        // Utils.getAutoFileOrFilesSize returns for Contants.PRIVATE_PATH and the app cache
        // directory, and any failure is printed and leaves the old text.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    tvCache.setText("清除缓存(" + Utils.getAutoFileOrFilesSize(Contants.PRIVATE_PATH, getActivity().getCacheDir().getAbsolutePath()) + ")");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the tab, for example after logging in or clearing the cache.
        initAccount();
        initCache();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.llAccount:
                // Each entry checks login first; a logged-out user is sent to LoginActivity with
                // useLogin set to true instead.
                if (Utils.checkLogin()) {
                    startActivity(new Intent(getActivity(), ProfileActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class).putExtra("useLogin", true));
                }
                break;
            case R.id.llMyArticles:
                if (Utils.checkLogin()) {
                    // Types 0 and 1 choose which list TopicActivity shows; that activity reads the
                    // extra with default 0.
                    startActivity(new Intent(getActivity(), TopicActivity.class).putExtra("type", 0));
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class).putExtra("useLogin", true));
                }
                break;
            case R.id.llMyJoinArticles:
                if (Utils.checkLogin()) {
                    startActivity(new Intent(getActivity(), TopicActivity.class).putExtra("type", 1));
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class).putExtra("useLogin", true));
                }
                break;
            case R.id.llClearCache:
                try {
                    // Both deletions sit in one try, so if the first throws the second is skipped;
                    // the size label is recomputed either way.
                    Utils.delete(new File(Contants.PRIVATE_PATH));
                    Utils.delete(getActivity().getCacheDir());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                initCache();
                break;
            case R.id.btnLogout:
                // A failure to show the dialog is printed and does not stop the logout request.
                try {
                    ((BaseActivity) getActivity()).showProgressDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Logout sends no parameters and uses request code 0, which onSuccess does not
                // check.
                OKHttpClient.doPost("https://api.example/api/app/1.0/logout", new WeakHashMap<String, Object>(), this, 0);
                break;
        }
    }

    @Override
    public void onSuccess(String json, int type) {
        super.onSuccess(json, type);
        try{
            // Local account data, the "PrivateCache" prefs and push are cleared only when
            // result_code is 0. On any other code the user stays logged in and sees the server's
            // message.
            if (Utils.toJson(json).getInt("result_code") == 0){
                PrefController.clearAccout();
                PrefController.sharedPref("PrivateCache").edit().clear().commit();
                JPushInterface.stopPush(PrivateGroupApplication.getPrivateContext());
                // After local sign-out the login screen is started and the host activity finished,
                // so back does not return to it.
                startActivity(new Intent(getActivity(), LoginActivity.class));
                getActivity().finish();
                ((BaseActivity) getActivity()).dismissProgressDialog();
            } else {
                ((BaseActivity) getActivity()).dismissProgressDialog();
                ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, Utils.toJson(json).getJSONObject("error").getString("message"));
            }
        }catch (Exception e){
            ((BaseActivity) getActivity()).dismissProgressDialog();
            // A reply that is not JSON, or lacks result_code or the error message, lands here: the
            // dialog is closed, a retry toast is shown and the stored account stays.
            ToastCtrl.getInstance().showToast(Toast.LENGTH_SHORT, "退出失败，请重试");
            e.printStackTrace();
        }
    }
}

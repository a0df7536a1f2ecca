/*
 * Shows the user agreement: it inflates a layout holding a WebView, adds it to the base screen
 * under a back action and a title, then loads the agreement page from the service into the view.
 */
package com.lz.keji.kq.support.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.lz.keji.kq.support.R;

public class UserAgreementActivity extends BaseActivity {
    private WebView wvView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(this).inflate(R.layout.activity_user_agreement, null);
        wvView = (WebView) view.findViewById(R.id.wvView);
        addToBase(view);
        initAction(true, R.mipmap.back, 0, "用户协议");
        // The view is already attached before the load starts, and the page loads inside it
        // without blocking onCreate.
        wvView.loadUrl("https://www.app-service.example/kuaiquan/api/app/1.0/service-agreement");
    }
}

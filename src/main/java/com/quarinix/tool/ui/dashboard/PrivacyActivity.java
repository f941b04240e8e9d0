/*
 * Shows a bundled HTML privacy document in a WebView, with a back row that closes the page.
 */
package com.quarinix.tool.ui.dashboard;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.quarinix.tool.R;
import com.quarinix.tool.util.StatusBarUtils;

public class PrivacyActivity extends Activity {
    private LinearLayout backLayout;
    @Override
    protected void onCreate(Bundle bundle) {

        super.onCreate(bundle);


        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.privacy_activity);

        StatusBarUtils.setStatusBar(this, false, true);
        backLayout = findViewById(R.id.ll_back_privacy);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        WebView webView = findViewById(R.id.wv_privacy);
        WebSettings webSettings=webView.getSettings();
        // 设置 WebSettings 的参数,使其支持JavaScript脚本
        webSettings.setJavaScriptEnabled(true);
        // 设置WebView要显示的网页（从本地加载文件）

        webView.loadUrl("file:///android_asset/privacy.html");

    }
}

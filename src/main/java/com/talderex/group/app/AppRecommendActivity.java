/*
 * Sets up a web view whose client turns the action bar's indeterminate spinner on when a page
 * starts and off when it finishes, and whose download listener turns any download into an
 * ACTION_VIEW intent for its url. The page url carries a background color picked from the
 * night-mode preference, and the web view's own background uses the same color so no other color
 * shows while the page loads. The web view is destroyed before the activity.
 */
package com.talderex.group.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.Window;
import com.talderex.amonsul.MobileStat;
import com.talderex.group.BaseActivity;
import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.utils.Utils;
import com.umeng.analytics.MobclickAgent;

/**
 * Recommended apps: the other-apps web page shown in a web view, as on the about screen, with the
 * page background matching the day or night setting. Downloads started in the page are handed to
 * an ACTION_VIEW intent.
 */
public class AppRecommendActivity extends BaseActivity {

    /**
     * Kept in a field so onDestroy can destroy it.
     */
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_app_recommend);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_actbar_logo);
        getSupportActionBar().setTitle(getString(R.string.act_app_recommend));

        webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                setSupportProgressBarIndeterminateVisibility(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                setSupportProgressBarIndeterminateVisibility(false);
            }
        });
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype, long contentLength) {
                Uri uri = Uri.parse(url);
                // Nothing is downloaded here; the url is handed to whichever app handles
                // ACTION_VIEW for it.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        int bgColor;
        // A stored value of 1 selects the night color; any other value, or none at all (default
        // 0), selects the day color.
        if (Utils.getInt(this, "refresh_night_pattern", 0) == 1) {
            bgColor = getResources().getColor(R.color.background_night);
        } else {
            bgColor = getResources().getColor(R.color.background_day);
        }
        // %x writes the color int as lowercase hex with its alpha byte, so opaque white 0xFFFFFFFF
        // becomes bgcolor=ffffffff.
        String url = String.format(GroupApplication.getBaseUrl()
                + "/mobile/location/other_apps?platform=android&bgcolor=%x", bgColor);
        webView.setBackgroundColor(bgColor);
        // The background is set before loading, so the first paint already uses it.
        webView.loadUrl(url);
    }


    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobileStat.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobileStat.onResume(this);
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}

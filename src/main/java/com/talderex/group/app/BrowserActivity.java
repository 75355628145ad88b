/*
 * Sets up a WebView that opens the page from the "url" extra and keeps http and https navigation
 * inside itself. Its WebViewClient shows the action bar's indeterminate spinner while a page loads
 * and hides it when the page finishes or fails. Its WebChromeClient copies the page title into the
 * action bar when no title was passed in. Back walks the page history before leaving the screen,
 * the analytics trackers are paused and resumed with the activity, and onDestroy releases the
 * WebView.
 */
package com.talderex.group.app;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.Window;
import com.talderex.amonsul.MobileStat;
import com.talderex.group.BaseActivity;
import com.talderex.group.R;
import com.talderex.group.utils.UIUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * In-app web view for links, banners, web profiles and launch-ad targets. Reads the "url" extra
 * to load and the optional "title" extra for the action bar; without a title the page's own title
 * is shown. Links with a scheme other than http/https and downloads are handed to other apps
 * through ACTION_VIEW.
 */
public class BrowserActivity extends BaseActivity {

    private WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView add content;
        // without this, the spinner calls below have no progress indicator to show.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_browser);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_actbar_logo);

        final String url = getIntent().getStringExtra("url");
        final String title = getIntent().getStringExtra("title");
        final boolean hasTitle = !TextUtils.isEmpty(title);
        // An empty title replaces the activity label until onReceivedTitle supplies the page's own
        // title.
        getSupportActionBar().setTitle(hasTitle ? title : "");

        mWebView = (WebView) findViewById(R.id.webview);
        WebSettings settings = mWebView.getSettings();
        // JavaScript is on; the wide viewport and overview mode show a page laid out for a wide
        // screen zoomed out to fit, and built-in zoom lets the user zoom back in.
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the link itself, so ordinary page
                // navigation stays here.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    return false;
                }
                UIUtils.openUrl(BrowserActivity.this, url);
                return true;
            }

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

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The spinner is also turned off here, so a failed load does not leave it
                // spinning.
                setSupportProgressBarIndeterminateVisibility(false);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                super.onReceivedTitle(view, pageTitle);
                // hasTitle is fixed in onCreate, so a title from the intent is never replaced by
                // page titles.
                if (!hasTitle) {
                    getSupportActionBar().setTitle(pageTitle);
                }
            }
        });
        // Downloads, such as an ad's apk link, go to whatever app handles ACTION_VIEW for the url.
        mWebView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype, long contentLength) {
                UIUtils.openUrl(BrowserActivity.this, url);
            }
        });

        // Without a url the WebView stays blank.
        if (!TextUtils.isEmpty(url)) {
            mWebView.loadUrl(url);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the page history first and leaves the screen when there is none.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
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
        // stopLoading ends any pending load before destroy frees the WebView, which must not be
        // used after this call.
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.destroy();
        }
        super.onDestroy();
    }
}

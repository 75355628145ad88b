/*
 * Runs account registration in a WebView. setWebView clears cookies and cache, sets a custom user
 * agent and installs the client; onCreate then loads the URL from createRegisterUrl and shows the
 * progress spinner. The client hides the spinner when a page finishes or fails, and hands any URL
 * in the app's own scheme to the system as a VIEW intent before finishing. Back walks the WebView
 * history first, and onDestroy detaches and destroys the WebView.
 */
package com.talderex.group.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.talderex.group.BaseActivity;
import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.utils.MiscUtils;

import natalya.log.NLog;
import natalya.util.Utils;

public class RegisterActivity extends BaseActivity {

    private static final String TAG = RegisterActivity.class.getName();
    public static final boolean DEBUG = GroupApplication.isDebug();

    private WebView mWebView;
    /**
     * Sent as the page parameter of the register URL.
     */
    private static final String REGISTER_REFER = "SlidingMenu";

    private ViewGroup mContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call comes even
        // before super.onCreate.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_webview);
        mContainer = (ViewGroup) findViewById(R.id.root);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.register_douban_account);
        setWebView();

        final String url = createRegisterUrl();
        mWebView.loadUrl(url);
        showProgressIndicator();
    }

    private String createRegisterUrl() {
        final String version = GroupApplication.getVersionName();
        final String did = Utils.generateUUID(this);
        final String market = GroupApplication.getDoubanChannel();
        final String refer = REGISTER_REFER;

        // Placeholders 1 to 4 take version, device id, market and referrer in that order, inserted
        // by String.format as given.
        final String url =
                GroupApplication.getBaseUrl() + "/accounts/register?app_name=Group_Android" +
                        "&schema=doubangroup" + 
                        "&app_version=%1$s" +
                        "&did=%2$s" +
                        "&market=%3$s" +
                        "&page=%4$s";
        return String.format(
                url,
                version,
                did,
                market,
                refer);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setWebView() {
        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);

        // 清理cookie和cache
        CookieSyncManager.createInstance(this);
        // Removing every cookie makes registration start with no session left over from earlier
        // web pages; a failure while clearing the cache is ignored.
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().removeAllCookie();
        try {
            mWebView.clearCache(true);
        } catch (Exception e) {
        }

        final WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        final String userAgent = settings.getUserAgentString();
        // The default user agent is passed with the channel to MiscUtils, and the result replaces
        // it.
        final String gotoUserAgent = MiscUtils.getWebViewUA(userAgent, GroupApplication.getDoubanChannel());
        settings.setUserAgentString(gotoUserAgent);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                hideProgressIndicator();
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (DEBUG) {
                    NLog.d(TAG, " shouldOverrideUrlLoading() url " + url);
                }
                // A URL in the app's own scheme ends the web flow: it opens as an ACTION_VIEW
                // intent, this activity finishes, and returning true stops the WebView from
                // loading it.
                if (url.startsWith("doubangroup")) {
                    final Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    RegisterActivity.this.startActivity(intent);
                    finish();
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Errors hide the spinner too, so a failed load doesn't leave it running.
                hideProgressIndicator();
            }

        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        // Back returns to the previous web page while there is one; only on the first page does
        // the key reach the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        if (android.R.id.home == item.getItemId()) {
            // The home button calls onBackPressed directly, which skips onKeyDown and so does not
            // walk the web history.
            this.onBackPressed();
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    private void destroyViews() {
        if (mContainer != null) {
            // The WebView is detached from its parent before being stopped and destroyed, and
            // errors during this teardown are ignored.
            mContainer.removeView(mWebView);
            try {
                mWebView.removeAllViews();
                mWebView.stopLoading();
                mWebView.destroy();
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyViews();
    }
}

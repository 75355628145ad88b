/*
 * Shows an about screen with the installed app's version, a rate button that opens the app store,
 * and a web view listing other apps. Distribution-channel metadata read from the manifest can hide
 * the rate button or hide the other-apps label and web view. The web page is loaded with the
 * screen's day or night background color so the page and the view match, a spinner tracks page
 * loading, and downloads started in the page are handed to an ACTION_VIEW intent.
 */
package com.talderex.group.app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.talderex.group.BaseActivity;
import com.talderex.group.GroupApplication;
import com.talderex.group.R;
import com.talderex.group.utils.Utils;

public class DoubanAppActivity extends BaseActivity {
    private WebView webView;
    private ProgressBar loading;
    private Button btnRate;
    private FrameLayout frWebView;
    private TextView tvVersion, tvOtherApps;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_app);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        boolean isYiDongMMMarket = false;
        boolean isSamSungMarkey = false;
        try {
            // The channel is read from the application's meta-data; if the package lookup fails,
            // both flags stay false and every control stays visible.
            Bundle metaData=getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Either of these two channel values hides the rate button.
            if("YidongMM_Market".equals(metaData.getString("UMENG_CHANNEL")) || "Manle_Market".equals(metaData.getString("UMENG_CHANNEL"))){
                isYiDongMMMarket = true;
            }
            // This channel value, compared ignoring case, hides the other-apps label and the web
            // view that would load the list.
            if("Samsung_Market".equalsIgnoreCase(metaData.getString("UMENG_CHANNEL"))){
                isSamSungMarkey = true;
            }
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
		tvVersion = (TextView) findViewById(R.id.version);
        btnRate = (Button) findViewById(android.R.id.button1);
        tvOtherApps = (TextView) findViewById(R.id.tv_other_apps);
        loading = (ProgressBar) findViewById(android.R.id.progress);
        webView = (WebView) findViewById(R.id.about_webview);
        frWebView = (FrameLayout) findViewById(R.id.fr_about_webview);
		
		if(isYiDongMMMarket){
			btnRate.setVisibility(View.GONE);
		}
		if(isSamSungMarkey){
			tvOtherApps.setVisibility(View.GONE);
			frWebView.setVisibility(View.GONE);
		}
		// Any failure reading the package version is ignored and the version text keeps its layout
		// default.
		try {
            PackageInfo pkgInfo = getPackageManager().getPackageInfo(
                    "com.talderex.group", 0);
            tvVersion.setText(pkgInfo.versionName);
        } catch (Exception e) {
            
        }
        btnRate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Utils.showAppStore(DoubanAppActivity.this);
			}
		});

        // The progress spinner is shown when a page starts and made invisible when it finishes;
        // the null checks guard the callbacks.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (loading != null) {
                    loading.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(webView, url);
                if (loading != null) {
                    loading.setVisibility(View.INVISIBLE);

                }
            }
        });
        // The web view does not download files itself; each download URL is passed to whatever app
        // handles ACTION_VIEW for it.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype, long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        int bgColor = 0;
        // A stored value of 1 selects the night background; any other value, including the default
        // 0, selects the day background.
        if (Utils.getInt(this, "refresh_night_pattern", 0) == 1) {
            bgColor = getResources().getColor(R.color.background_night);
        } else {
            bgColor = getResources().getColor(R.color.background_day);
        }

        // %x writes the color int as lowercase hex without a prefix; a color with full alpha such
        // as 0xFF202020 is negative as an int and still prints as "ff202020".
        String url = String
                .format(GroupApplication.getBaseUrl() + "/mobile/location/other_apps?platform=android&bgcolor=%x",
                        bgColor);
        webView.setBackgroundColor(bgColor);
        webView.loadUrl(url);
    }

    private class App {
        public int icon;
        public int title;
        public String packageName;

        public App(int icon, int title, String packageName) {
            this.icon = icon;
            this.title = title;
            this.packageName = packageName;
        }
    }

    @Override
    public void onDestroy() {
        // The web view is destroyed before super.onDestroy so it stops loading and releases its
        // resources along with the screen.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

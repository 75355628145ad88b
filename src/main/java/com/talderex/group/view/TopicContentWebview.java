/*
 * Renders a topic's text as HTML inside a WebView. setTopicContent turns the topic content into
 * HTML, keeps it in mHTMLContent, and loads a bundled day or night page picked from a stored
 * preference. When that page finishes loading, its initialize() script is run, and the "group"
 * bridge gives the page the content, font size, placeholder image and image switch. Image markers
 * become img tags with ids img0, img1 and so on, and the matching photos are added to mPhotos in
 * the same order, so showImage can open the photo pager at the same index. Any navigation inside
 * the page is handed to BrowserActivity instead.
 */
package com.talderex.group.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talderex.group.GroupApplication;
import com.talderex.group.app.BrowserActivity;
import com.talderex.group.utils.TextSizeHelper;
import com.talderex.group.utils.UIUtils;
import com.talderex.group.utils.Utils;
import com.talderex.model.group.Topic;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TopicContentWebview extends WebView {
	
	/**
	 * Placeholder used as the src of every generated img tag, and also returned to the page by
	 * getDefaultImage.
	 */
	private static final String DEFAULT_IMAGE_DAY = 
		    "file:///android_res/drawable/default_image_day.png";
	
	private static final String DEFAULT_IMAGE_NIGHT = 
		    "file:///android_res/drawable/default_image_night.png";
	
	/**
	 * Arguments are the image index, the src and the escaped alt text; the index gives ids img0,
	 * img1 and so on, which showImage turns back into positions in mPhotos.
	 */
	private static final String IMAGE_FORMAT = "<img id=\"img%d\" "
		    + "src=\"%s\" alt=\"%s\" onClick=\"onClickImage(this)\" onload=\"onLoadImage(this)\" >";
	
	private static final String TEXT_FORMAT = "<p>%s</p>";
	
	private static final String URL_FORMAT = "<a href=\"%s\">%s</a>";
	
	/**
	 * Matches an image marker such as <图片3>: the literal prefix, one or more digits, then a
	 * closing bracket.
	 */
	private static final String IMG_RE = "<图片\\d+>";
	
	/**
	 * Pulls the digits out of a marker so they can be compared with Photo.seqId.
	 */
	private static final String D_RE = "\\d+";
	
	private static final String HTML_RE = "(<[a-zA-Z0-9]+.*/?>|<[a-zA-Z0-9]*>.*</[a-zA-Z0-9]*>)";
	
	private static final String URL_RE = "(http://|https://|www\\.)([a-zA-Z0-9\\.\\-%/\\?&_=\\+#:~!,'\\*\\^$]+)";

	private static final String DEFAULT_HTML_DAY = "file:///android_asset/topic.html";
	
	private static final String DEFAULT_HTML_NIGHT = "file:///android_asset/topic_night.html";
	
	private static final Pattern IMG_PATTERN = Pattern.compile(IMG_RE);
	
	private static final Pattern D_PATTERN = Pattern.compile(D_RE);
	
	private static final Pattern HTML_PATTERN = Pattern.compile(HTML_RE);
	
	private static final Pattern URL_PATTERN = Pattern.compile(URL_RE); 
	
	private Context mContext;
	
	/**
	 * Photos in the order their img tags were placed, so index i belongs to the tag with id img i.
	 */
	private ArrayList<Topic.Photo> mPhotos;
	
	/**
	 * HTML from the latest setTopicContent call, which the page reads through getContent.
	 */
	private String mHTMLContent;
	
	public TopicContentWebview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

	public TopicContentWebview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initialize(context);
    }

    public TopicContentWebview(Context context) {
        super(context);
        initialize(context);
    }
    
	@SuppressLint("SetJavaScriptEnabled")
	private void initialize(Context context) {
		mContext = context;
		mPhotos = new ArrayList<Topic.Photo>();
		
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(false);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setAllowFileAccess(true);
        
        addJavascriptInterface(new JsJavaInterface(), "group");
  
        setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = new Intent(mContext, BrowserActivity.class);
                intent.putExtra("url", url);
                mContext.startActivity(intent);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs the page's own initialize function only after the page has loaded, so the
                // function exists when it is called.
                loadUrl("javascript:initialize()");
            }
        });
	}
	 
	public void setTopicContent(Topic topic) {
    	
    	// Built before loadUrl so that getContent already returns the new HTML when the page asks
    	// for it after loading.
    	mHTMLContent = getTopicContent(topic);
    	
        // A stored value of 1 for "refresh_night_pattern" means night theme; a missing value
        // counts as 0, which is day.
        boolean isNightTheme = Utils.getInt(mContext, "refresh_night_pattern", 0) == 1;
    	if (isNightTheme) {
    		loadUrl(DEFAULT_HTML_NIGHT);
    	} else {
     		loadUrl(DEFAULT_HTML_DAY);
    	}
	}
	
	@SuppressLint("NewApi")
	private String getTopicContent(Topic topic) {
		String content = topic.content;
		// Reset for each topic so that image ids and mPhotos positions both start again at 0.
		mPhotos = new ArrayList<Topic.Photo>();
        
		StringBuilder sb = new StringBuilder();

		Matcher imgSeqIdMatcher = IMG_PATTERN.matcher(content);

		int startPos = 0;
		int imageCount = 0;
		while (imgSeqIdMatcher.find()) {
			String imgSeqId = imgSeqIdMatcher.group();
			Matcher matcher = D_PATTERN.matcher(imgSeqId);
			// This find cannot fail, because the marker pattern already required at least one
			// digit.
			matcher.find();

			String seqId = matcher.group();
			
			String text = content.substring(startPos, imgSeqIdMatcher.start());
			sb.append(String.format(TEXT_FORMAT, getUrlFormatText(text)));

			startPos = imgSeqIdMatcher.end();
			
			// Uses the first photo with an equal seqId and ignores later duplicates. The match is
			// on the string, so "02" does not match "2".
			for (int i = 0; i < topic.photos.size(); i++) {				
				Topic.Photo image = topic.photos.get(i);
				if (seqId.equals(topic.photos.get(i).seqId)) {
					String imageTag = String.format(IMAGE_FORMAT, 
							imageCount, getLocalImage(), htmlEncode(image.alt));
					// Counts only the images actually placed, so the ids stay continuous and line
					// up with mPhotos.
					imageCount ++;
					sb.append(imageTag);
					
					mPhotos.add(image);
					break;
				}
			}
		}

		// The text after the last marker, or the whole content when there are no markers, which
		// then gives a single <p>.
		String text = content.substring(startPos, content.length());
		sb.append(String.format(TEXT_FORMAT, getUrlFormatText(text)));
	
		// "\r\n" is replaced first so the pair gives one break, not two.
		String ret = sb.toString().replaceAll("\r\n", "<br/>");
		// Once the "\r\n" pairs are gone, any lone "\n" or "\r" is also turned into a break.
		ret = ret.replaceAll("\n", "<br/>");
		ret = ret.replaceAll("\r", "<br/>");
		
		return ret;
	}
	
	private String getUrlFormatText(String originalText) {
		StringBuilder stringBuilder = new StringBuilder();
		
		Matcher matcher = URL_PATTERN.matcher(originalText);
        int previousEnd = 0;
        
        while (matcher.find()) {
            int matchStart = matcher.start();
            int matchEnd = matcher.end();
            final String uri = matcher.group(0);
            
			final String urlString = String.format(URL_FORMAT, 
					htmlEncode(makeUrl(uri, new String[] {
						"http://", "https://",
					})), htmlEncode(uri));
            
            // Skips the empty gap when one link directly follows another or sits at the start of
            // the text.
            if (previousEnd < matchStart) {
            	stringBuilder.append(htmlEncode(originalText.substring(previousEnd, matchStart)));
            }
            
            stringBuilder.append(urlString);
            previousEnd = matchEnd;
        }
        
        if (previousEnd < originalText.length()) {
        	stringBuilder.append(htmlEncode(originalText.substring(previousEnd)));
        }
        
        return stringBuilder.toString();
	}
	
	/**
	 * Passes null through unchanged; otherwise escapes characters such as <, >, & and quotes so
	 * the text cannot open tags in the page.
	 */
	private String htmlEncode(String text) {
		return text == null ? null : TextUtils.htmlEncode(text);
	}
	
    private String makeUrl(String url, String[] prefixes) {
        boolean hasPrefix = false;
        for (String prefix : prefixes) {
            if (url.regionMatches(true, 0, prefix, 0, prefix.length())) {
                hasPrefix = true;
                break;
            }
        }
        if (!hasPrefix) {
            url = prefixes[0] + url;
        }
        return url;
    }
	
	private String getLocalImage() {
        // Reads the same preference as setTopicContent, so the placeholder matches the theme of
        // the loaded page.
        boolean isNightTheme = Utils.getInt(mContext, "refresh_night_pattern", 0) == 1;
        return isNightTheme ? DEFAULT_IMAGE_NIGHT : DEFAULT_IMAGE_DAY;
	}
	
	private void showPhotoPager(int pos) {
    	// pos is an index into mPhotos, taken from the clicked image's id.
    	UIUtils.showPhotoPager(mContext, mPhotos, pos);
	}
    
	class JsJavaInterface {
		@JavascriptInterface
	    public void showImage(String imagePosition) {
			// Turns an id such as "img3" into "3" and then 3; text that is not a number after
			// "img" is removed throws NumberFormatException.
			String pos = imagePosition.replaceAll("img", "");
			showPhotoPager(Integer.valueOf(pos));
	    }
		
		@JavascriptInterface
		public String getContent() {
			return mHTMLContent;
		}
		
		@JavascriptInterface
		public String getFontSize() {
			float fontSize = TextSizeHelper.getItemTitleSize(mContext);
			// Locale.ENGLISH keeps a dot as the decimal mark, so 16 is returned as "16.000000px"
			// in every locale.
			String size = String.format(Locale.ENGLISH, "%fpx", fontSize);
			return size;
		}
		
		@JavascriptInterface
		public String getDefaultImage() {
			return getLocalImage();
		}
		
		@JavascriptInterface
		public boolean isImageOn() {
			// Images load on Wi-Fi, or whenever "refresh_less_flow" is 1. That key defaults to 1,
			// so images are on unless the key was stored with another value.
			return Utils.isWifiAvailable(GroupApplication.getGroupApplication())
					|| Utils.getInt(GroupApplication.getGroupApplication(), "refresh_less_flow", 1) == 1;
		}
    }
}

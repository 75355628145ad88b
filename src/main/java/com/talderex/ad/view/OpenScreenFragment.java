/*
 * Shows a full-screen launch ad: a factory packs the ad and its launch data into the fragment
 * arguments, onCreate reads them back, and onCreateView paints a background colour and starts an
 * asynchronous image load. Only when the image arrives does initView style the redirect button,
 * corner mark and skip button, show the bitmap and wire the clicks. If the image fails, the host
 * activity is finished. The clicks go to the listener and record click or close statistics, and
 * every colour string from the ad falls back to a colour resource when it is missing or
 * unparseable.
 */
package com.talderex.ad.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talderex.ad.R;
import com.talderex.ad.core.AdStatManager;
import com.talderex.ad.image.FailReason;
import com.talderex.ad.image.ImageLoader;
import com.talderex.ad.image.ImageLoadingListener;
import com.talderex.ad.model.AdLaunchRes;
import com.talderex.ad.model.DoubanAds;
import com.talderex.ad.utils.Logger;
import com.talderex.ad.utils.Utils;

public class OpenScreenFragment extends AdBaseFragment {

    private static final String TAG = "OpenScreenFragment";
    private ImageView mBackground;
    private TextView mRedirect, mClose;
    private ImageView mCornerAd;

    /**
     * The keys "ad" and "launch" must match those read in onCreate, so the fragment has to be
     * built here; with no arguments set, onCreate fails when it reads them.
     */
    public static OpenScreenFragment newInstance(
            DoubanAds.DoubanAd ad, AdLaunchRes launch) {
        OpenScreenFragment fragment = new OpenScreenFragment();
        Bundle b = new Bundle();
        b.putParcelable("ad", ad);
        b.putParcelable("launch", launch);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mAdInfo = args.getParcelable("ad");
        mAdLaunchRes = args.getParcelable("launch");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_open_screen,
            container, false);
        mBackground = (ImageView) v.findViewById(R.id.background);
        mRedirect = (TextView) v.findViewById(R.id.redirect);
        mClose = (TextView) v.findViewById(R.id.close);
        mCornerAd = (ImageView) v.findViewById(R.id.ad_corner);
        // Paints the ad's colour, or the default, at once, so the screen is not blank while the
        // image loads.
        mBackground.setBackgroundColor(getColor(mAdInfo.background,
                R.color.open_screen_background));
        try {
            // If this call throws, the exception is only printed and the view is returned with
            // just its background colour, no image and no click handlers.
            ImageLoader.getInstance().doLoadImage(mAdInfo.contentUrl, new
                ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri) {
                }

                @Override
                public void onLoadingFailed(String imageUri, FailReason
                    failReason) {
                    // There is no fallback image: a failed load ends the whole host activity, and
                    // the null check covers a callback that comes after the fragment was detached.
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, Bitmap
                    loadedImage) {
                    // The controls are only set up while the activity is alive and not finishing,
                    // so a late result after the user has left does nothing.
                    if (getActivity() != null && !getActivity().isFinishing
                        ()) {
                        Logger.d(TAG, "onLoadingComplete, bitmap width:" +
                            loadedImage
                            .getWidth() + ", height:" + loadedImage.getHeight
                            () + "; view width:" + mBackground.getWidth
                            () + ", height:" + mBackground.getHeight());
                        initView(mAdInfo, mAdLaunchRes, loadedImage);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    @Override
    public void setBackground(int color) {
        // The view is null until onCreateView has run, so an early call is ignored.
        if (mBackground != null) {
            try {
                mBackground.setBackgroundColor(color);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initView(final DoubanAds.DoubanAd doubanAd,
        AdLaunchRes launchRes, Bitmap background) {
        int backgroundColor;
        // An empty or null slogan hides the redirect button. In that case it is never styled,
        // though it still gets its click handler below.
        if (TextUtils.isEmpty(doubanAd.appInfo.slogan)) {
            mRedirect.setVisibility(View.GONE);
        } else {
            mRedirect.setVisibility(View.VISIBLE);
            mRedirect.setText(doubanAd.appInfo.slogan);
            backgroundColor = getColor(
                    doubanAd.openScreenInfo.buttonBackgroundColor,
                    R.color.open_screen_redirect_background);
            int borderColor = getColor(doubanAd.openScreenInfo.buttonFrameColor,
                    R.color.open_screen_redirect_border_color);
            int borderWidth = getResources().getDimensionPixelSize(R.dimen
                    .open_screen_redirect_border_width);
            // The cast requires the redirect_background resource to be a GradientDrawable; its
            // fill and stroke are then set from the ad's colours, each with its own default.
            GradientDrawable backgroundDrawable = (GradientDrawable)
                    getResources().getDrawable(R.drawable.redirect_background);
            backgroundDrawable.setColor(backgroundColor);
            backgroundDrawable.setStroke(borderWidth, borderColor);
            int textColor = getColor(doubanAd.openScreenInfo.buttonFontColor,
                    R.color.open_screen_redirect_text_color);
            mRedirect.setBackgroundDrawable(backgroundDrawable);
            mRedirect.setTextColor(textColor);
        }
        // The corner mark is shown only when both the launch data and the ad's mark flag allow it;
        // this branch does not set it visible, so it relies on the layout's default visibility.
        if (launchRes.isValidCornerMark() && Utils.isShowCoronerMark(doubanAd.showAdMark)) {
            mCornerAd.setImageResource(launchRes.getCornerMarkRes());
        } else {
            mCornerAd.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(doubanAd.openScreenInfo.skipButtonText)) {
            mClose.setVisibility(View.GONE);
        } else {
            mClose.setVisibility(View.VISIBLE);
            mClose.setText(doubanAd.openScreenInfo.skipButtonText);
            mClose.setTextColor(getColor(doubanAd.openScreenInfo
                .skipButtonColor, R.color.open_screen_skip_text_color));
        }
        mBackground.setImageBitmap(background);
        mRedirect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The statistic below is recorded even when no listener is set.
                if (mListener != null) {
                    mListener.onRedirectBtn(doubanAd);
                }
                AdStatManager.getInstance().statClicked(doubanAd.id);
            }
        });
        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClose(doubanAd);
                }
                AdStatManager.getInstance().statClosed(doubanAd.id);
            }
        });
    }

    /**
     * Parses a colour string, or returns the colour resource defaultColor when the string is null,
     * empty or rejected: "#1A2B3C" gives 0xFF1A2B3C, while "#12345" throws
     * IllegalArgumentException and gives the resource colour.
     */
    private int getColor(String color, int defaultColor) {
        try {
            if (!TextUtils.isEmpty(color)) {
                return Color.parseColor(color);
            }
        } catch (IllegalArgumentException e) {
        }
        return getResources().getColor(defaultColor);
    }

}

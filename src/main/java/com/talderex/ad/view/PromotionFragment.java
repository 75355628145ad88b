/*
 * Shows a promotion ad whose arguments are passed the same way as the launch ad's. onCreateView
 * looks up the views, starts the image load and applies the ad's background, hides the bottom
 * view, wires the close button and sets up the download bar. It then sizes the main zone from the
 * display width. The image fades in over 800 ms, or a bundled default image does if the load
 * fails, so the main area is never left empty. Clicks go to the listener and record click or close
 * statistics.
 */
package com.talderex.ad.view;

import android.graphics.Bitmap;
import android.graphics.Color;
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

public class PromotionFragment extends AdBaseFragment {

    private static String TAG = PromotionFragment.class.getSimpleName();
    private ImageView mMainView;
    private View mRootView;
    private ImageView mCloseView;
    private View mMainZone;

    /**
     * The argument keys must match those read in onCreate.
     */
    public static PromotionFragment newInstance(DoubanAds.DoubanAd ad,
        AdLaunchRes launch) {
        PromotionFragment fragment = new PromotionFragment();
        Bundle b = new Bundle();
        b.putParcelable("ad", ad);
        b.putParcelable("launch", launch);
        fragment.setArguments(b);
        return fragment;
    }

    private void initView(View v) {
        // With a null view the fields stay null, and onCreateView would then fail when it uses
        // them.
        if (v != null) {
            mRootView = v.findViewById(R.id.frag_pro_root);
            mMainView = (ImageView) v.findViewById(R.id.frag_pro_main);
            mCloseView = (ImageView) v.findViewById(R.id.close_view);
            mMainZone = v.findViewById(R.id.frag_pro_main_zone);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        mAdInfo = b.getParcelable("ad");
        mAdLaunchRes = b.getParcelable("launch");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_promote, container, false);
        initView(v);
        // An exception at any step in this block skips the rest of the setup, such as the close
        // handler and the download bar, but the main zone height is still set after it.
        try {
            ImageLoader.getInstance().doLoadImage(mAdInfo.contentUrl, new
                ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri) {
                }

                @Override
                public void onLoadingFailed(String imageUri, FailReason
                    failReason) {
                    if (getActivity() != null) {
                        mMainView.setImageResource(R.drawable
                            .promote_main_default);
                        Utils.fadeInView(mMainView, 800);
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, Bitmap
                    loadedImage) {
                    if (getActivity() != null) {
                        mMainView.setImageBitmap(loadedImage);
                        Utils.fadeInView(mMainView, 800);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri) {
                }
            });
            try {
                // Only strings that start with "#" are parsed; a malformed one such as "#12"
                // throws, which the inner catch handles so setup can go on.
                if (!TextUtils.isEmpty(mAdInfo.background)
                        && mAdInfo.background.startsWith("#")) {
                    Logger.d(TAG, String.format("createView() set background" +
                        " get from mAdInfo %s ", mAdInfo.background));
                    mRootView.setBackgroundColor(Color.parseColor(mAdInfo
                        .background));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // INVISIBLE, rather than GONE, keeps the bottom view's space in the layout.
                v.findViewById(R.id.frag_bottom_view).setVisibility(View
                    .INVISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mCloseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // onClose is skipped once the fragment is detached, but the close statistic is
                    // still recorded.
                    if (getActivity() != null && mListener != null) {
                        mListener.onClose(mAdInfo);
                    }
                    AdStatManager.getInstance().statClosed(mAdInfo.id);
                }
            });
            showDownloadLayout(v);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sets the zone's height to the app display width, in pixels. This runs outside the try,
        // so a missing zone view throws here.
        mMainZone.getLayoutParams().height = Utils.getAppDisplayWidth
            (getActivity());
        return v;
    }

    private void showDownloadLayout(View v) {
        try {
            // The checks short-circuit, so the slogan is only read after appInfo is known to be
            // non-null; any failed check hides the bar but keeps its space.
            if (TextUtils.isEmpty(mAdInfo.redirectUrl) || (null == mAdInfo
                .appInfo) || TextUtils.isEmpty(mAdInfo.appInfo.slogan)) {
                View downloadLayout = v.findViewById(R.id
                    .frag_pro_download_layout);
                downloadLayout.setVisibility(View.INVISIBLE);
            } else {
                View downloadLayout = v.findViewById(R.id
                    .frag_pro_download_layout);
                downloadLayout.setVisibility(View.VISIBLE);
                downloadLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onRedirectBtn(mAdInfo);

                        }
                        AdStatManager.getInstance().statClicked(mAdInfo.id);
                    }
                });

                TextView downloadHintView = (TextView)
                    v.findViewById(R.id.frag_pro_download_hint);
                downloadHintView.setText(mAdInfo.appInfo.slogan);
                // Fades the bar in over 1000 ms, slower than the 800 ms fade of the main image.
                Utils.fadeInView(downloadLayout, 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setBackground(int color) {
        // Ignored until the root view exists. The log prints the packed ARGB value as a signed
        // int, so opaque white logs as -1.
        if (mRootView != null) {
            try {
                Logger.d(TAG, String.format("setBackground() color %d ", color));
                mRootView.setBackgroundColor(color);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

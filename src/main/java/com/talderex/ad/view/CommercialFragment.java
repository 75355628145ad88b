/*
 * Shows one commercial ad image. onCreate restores the ad and launch resources from the arguments
 * that newInstance set. onCreateView inflates the layout, starts an asynchronous image load and
 * applies the background and corner mark. Click handlers and the redirect button are wired only
 * after the image arrives, so taps before that do nothing. A failed load finishes the host
 * activity, and each click calls the listener and records a click statistic.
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
import com.talderex.ad.utils.Utils;

public class CommercialFragment extends AdBaseFragment {

    private ImageView mMainView;
    private ImageView mCornerMarkView;
    private View mRootView;
    private TextView mRedirectBtn;
    private View mRedirectBtnLayout;

    /**
     * The "ad" and "launch" keys must match those read in onCreate and in getDoubanAdInfo.
     */
    public static CommercialFragment newInstance(DoubanAds.DoubanAd ad, AdLaunchRes res) {
        CommercialFragment fragment = new CommercialFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("ad", ad);
        bundle.putParcelable("launch", res);

        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Views are looked up once here. A null root leaves every field null, which the corner mark
     * helpers check for.
     */
    private void initView(View rootView) {
        if (rootView != null) {
            mRootView = rootView.findViewById(R.id.frag_com_root);
            mMainView = (ImageView) rootView.findViewById(R.id.frag_com_splash_screen);
            mCornerMarkView = (ImageView) rootView.findViewById(R.id.ic_corner_mark);
            mRedirectBtn = (TextView) rootView.findViewById(R.id.frag_com_redirect_text);
            mRedirectBtnLayout = rootView.findViewById(R.id.frag_com_redirect_layout);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // getArguments is assumed non-null, which holds when the fragment is built through
        // newInstance.
        mAdInfo = bundle.getParcelable("ad");
        mAdLaunchRes = bundle.getParcelable("launch");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_commercial, container, false);
        initView(rootView);
        // One catch covers the whole setup. An exception, for example from a null ad or null
        // launch resources, is printed and the bare inflated view is still returned.
        try {
            ImageLoader.getInstance().doLoadImage(mAdInfo.contentUrl, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imgUrl) {
                }

                @Override
                public void onLoadingFailed(String imgUrl, FailReason reason) {
                    // A failed image ends the whole host activity; the null check covers a
                    // fragment that is already detached.
                    if(getActivity() != null) {
                        getActivity().finish();
                    }
                }

                @Override
                public void onLoadingComplete(String imgUrl, Bitmap loadedImage) {
                    // The load completes asynchronously, so the fragment may have lost its
                    // activity by now; in that case no views are touched.
                    if (getActivity() == null || getActivity().isFinishing()) return;

                    mMainView.setImageBitmap(loadedImage);

                    // clickable must be exactly 1, and then the image and the button each need
                    // their own fields. For example, an ad with appRedirectUrl and button text but
                    // no redirectUrl gets a working button and an image that does not respond to
                    // taps.
                    if (mAdInfo != null && mAdInfo.clickable == 1) {
                        if(!TextUtils.isEmpty(mAdInfo.redirectUrl)) {
                            mMainView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (mListener != null) {
                                        mListener.onRedirectImg(mAdInfo);
                                    }

                                    // 统计点击日志
                                    AdStatManager.getInstance().statClicked(mAdInfo.id);
                                }
                            });
                        }

                        if(!TextUtils.isEmpty(mAdInfo.appRedirectUrl)  && !TextUtils.isEmpty(mAdInfo.redirectBtnText)) {
                            mRedirectBtn.setText(mAdInfo.redirectBtnText);

                            mRedirectBtnLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(mListener != null) {
                                        mListener.onRedirectBtn(mAdInfo);
                                    }
                                    // 统计点击日志
                                    AdStatManager.getInstance().statClicked(mAdInfo.id);
                                }
                            });

                            // The button layout becomes visible only here; otherwise it keeps the
                            // visibility set in the layout file.
                            mRedirectBtnLayout.setVisibility(View.VISIBLE);

                        }

                    }
                }

                @Override
                public void onLoadingCancelled(String s) {
                    // do nothing
                }
            });

            // Only strings starting with "#", such as "#FF0000", are parsed. Color.parseColor
            // throws IllegalArgumentException on a bad value, and that is caught so the layout's
            // background stays.
            if(!TextUtils.isEmpty(mAdInfo.background) && mAdInfo.background.startsWith("#")) {
                try{
                    mRootView.setBackgroundColor(Color.parseColor(mAdInfo.background));
                }catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // Reading the corner resource needs non-null launch resources; otherwise the outer
            // catch skips the corner mark.
            setCornerMark(mAdLaunchRes.getCornerMarkRes());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }

    public void setCornerMark(int resId) {
        // The mark is shown only when the id is positive and showAdMark is 1; for example, an id
        // of 0 or showAdMark 0 hides it.
        if (resId > 0 && Utils.isShowCoronerMark(mAdInfo.showAdMark)) {
            try {
                if (mCornerMarkView != null) {
                    mCornerMarkView.setImageResource(resId);
                    showCornerMark();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            hideCornerMark();
        }
    }

    private void hideCornerMark() {
        if (mCornerMarkView != null) {
            mCornerMarkView.setVisibility(View.GONE);
        }
    }

    private void showCornerMark() {
        if (mCornerMarkView != null) {
            mCornerMarkView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setBackground(int color) {
        if(mRootView != null){
            try {
                // Replaces any color taken from the ad, and does nothing before onCreateView has
                // found the root.
                mRootView.setBackgroundColor(color);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

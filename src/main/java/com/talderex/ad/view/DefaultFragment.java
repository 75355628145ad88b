/*
 * Shows the fallback launch screen built only from the launch resources. A logo sits in a square
 * main zone, with a bottom image below it (or text when there is no image) and an optional
 * background resource. It never sets mAdInfo, so the base class reports no impression for it.
 */
package com.talderex.ad.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talderex.ad.R;
import com.talderex.ad.model.AdLaunchRes;
import com.talderex.ad.utils.Utils;

public class DefaultFragment extends AdBaseFragment {

    private ImageView mBottomView;
    private ImageView mMainView;

    private View mMainZone;
    private View mRootView;
    private TextView mBottomTextView;
    private View mBottomZone;


    /**
     * Stores only "launch" with no "ad" argument, so getDoubanAdInfo returns null for this
     * fragment.
     */
    public static DefaultFragment newInstance(AdLaunchRes res) {
        DefaultFragment fragment = new DefaultFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("launch", res);
        fragment.setArguments(bundle);

        return fragment;
    }

    private void initView(View rootView) {
        if (rootView != null) {
            mRootView = rootView.findViewById(R.id.frag_pro_root);
            mMainView = (ImageView) rootView.findViewById(R.id.frag_pro_main);
            mMainZone = rootView.findViewById(R.id.frag_pro_main_zone);
            mBottomView = (ImageView) rootView.findViewById(R.id.frag_bottom_image);
            mBottomTextView = (TextView) rootView.findViewById(R.id.frag_bottom_txt);
            mBottomZone = rootView.findViewById(R.id.frag_bottom_view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdLaunchRes = getArguments().getParcelable("launch");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the frag_promote layout and hides its tool bar with INVISIBLE, so the tool bar
        // still takes its space.
        View rootView = inflater.inflate(R.layout.frag_promote, container, false);
        initView(rootView);

        // Makes the main zone as tall as the screen is wide, giving a square; on a 1080-pixel-wide
        // screen it is 1080 pixels tall.
        mMainZone.getLayoutParams().height = Utils.getAppDisplayWidth(getActivity());
        rootView.findViewById(R.id.frag_tool_bar).setVisibility(View.INVISIBLE);

        try {
            if (mAdLaunchRes != null) {
                // Resource ids of 0 or less mean not set and are skipped.
                if (mAdLaunchRes.mLogoImageRes > 0) {
                    mMainView.setImageResource(mAdLaunchRes.mLogoImageRes);
                }

                // Bottom content follows a fixed order: the image first, then non-empty text, and
                // otherwise the zone is made INVISIBLE while keeping its space.
                if (mAdLaunchRes.mBottomImageRes > 0) {
                    mBottomView.setVisibility(View.VISIBLE);
                    mBottomView.setImageResource(mAdLaunchRes.mBottomImageRes);
                } else if (!TextUtils.isEmpty(mAdLaunchRes.mBottomText)) {
                    mBottomTextView.setVisibility(View.VISIBLE);
                    mBottomTextView.setText(mAdLaunchRes.mBottomText);
                } else {
                    mBottomZone.setVisibility(View.INVISIBLE);
                }

                if (mAdLaunchRes.mBackground > 0) {
                    mRootView.setBackgroundResource(mAdLaunchRes.mBackground);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }

    @Override
    public void setBackground(int color) {
        // Does nothing until onCreateView has found the root view.
        if(mRootView != null) {
            mRootView.setBackgroundColor(color);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}

/*
 * Base for the full-screen ad fragments. It keeps the ad and launch resources, and hands image
 * clicks, button clicks and close to a host listener. It reports the ad as shown once its activity
 * is created. Subclasses must fill mAdInfo before onActivityCreated; if it stays null, as in
 * DefaultFragment, nothing is reported.
 */
package com.talderex.ad.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.talderex.ad.core.AdOpRecordManager;
import com.talderex.ad.core.AdStatManager;
import com.talderex.ad.core.DoubanAdManager;
import com.talderex.ad.model.AdLaunchRes;
import com.talderex.ad.model.DoubanAds;

public abstract class AdBaseFragment extends Fragment {

    public interface FragmentListener {
        public void onRedirectImg(DoubanAds.DoubanAd ad);

        public void onRedirectBtn(DoubanAds.DoubanAd ad);

        public void onClose(DoubanAds.DoubanAd ad);
    }

    protected FragmentListener mListener;
    protected DoubanAds.DoubanAd mAdInfo;
    protected AdLaunchRes mAdLaunchRes;

    public void setFragmentListener(FragmentListener listener) {
        this.mListener = listener;
    }

    /**
     * Reads the "ad" argument stored by factories such as CommercialFragment.newInstance; it
     * returns null when there are no arguments.
     */
    public DoubanAds.DoubanAd getDoubanAdInfo() {
        DoubanAds.DoubanAd ad = null;
        if (getArguments() != null) {
            ad = getArguments().getParcelable("ad");
        }
        return ad;
    }

    public abstract void setBackground(int color);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs on every activity creation, so a recreated fragment sends the monitor request,
        // impression statistic and show record again.
        if (mAdInfo != null) {
            if(!TextUtils.isEmpty(mAdInfo.adMonitorUrl)) {
                DoubanAdManager.getInstance(getActivity()).doReportToMonitor(mAdInfo.adMonitorUrl);
            }
            // 统计展示日志
            AdStatManager.getInstance().statImpress(mAdInfo.id);

            // 记录广告展示
            AdOpRecordManager.getInstance(getActivity()).adOpRecord(mAdInfo.id, "ad_op_action_show");
        }
    }
}

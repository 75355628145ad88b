/*
 * Picks the ad screen fragment from the ad's type string and passes both the ad and the launch
 * resources to that fragment's factory.
 */
package com.talderex.ad.utils;

import com.talderex.ad.model.AdLaunchRes;
import com.talderex.ad.model.DoubanAds;
import com.talderex.ad.view.AdBaseFragment;
import com.talderex.ad.view.CommercialFragment;
import com.talderex.ad.view.DefaultFragment;
import com.talderex.ad.view.OpenScreenFragment;
import com.talderex.ad.view.PromotionFragment;

public class AdFragmentCreator {
    /**
     * Matches "commercial", "promote" or "open_screen" exactly and with case. A null ad, a null
     * type or any other value returns null, which leaves the caller free to use
     * createDefaultFragment instead.
     */
    public static AdBaseFragment createAdFragment(DoubanAds.DoubanAd ad, AdLaunchRes res) {
        AdBaseFragment fragment = null;

        if (ad != null) {
            if ("commercial".equals(ad.type)) {
                fragment = CommercialFragment.newInstance(ad, res);
            } else if ("promote".equals(ad.type)) {
                fragment = PromotionFragment.newInstance(ad, res);
            }else if("open_screen".equals(ad.type)){
                fragment = OpenScreenFragment.newInstance(ad,res);
            }
        }
        return fragment;
    }

    public static DefaultFragment createDefaultFragment(AdLaunchRes res) {
        return DefaultFragment.newInstance(res);
    }
}

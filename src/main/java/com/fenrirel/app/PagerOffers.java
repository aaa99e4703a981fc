package com.fenrirel.app;

import android.support.v4.app.FragmentManager;

/**
 * Pages of TabOffersActivity, in the order of its tabs: 77, 73 and 71 offers. Each page is a
 * button that opens that operator's offers screen.
 */
public class PagerOffers extends PagerManager {

    public PagerOffers(FragmentManager fm, int NumOfTabs) {
        super(fm, NumOfTabs, new int[]{R.string.act_ymb_offers_tab, R.string.act_mtn_offers_tab, R.string.act_sbf_offers_tab},
                new Class<?>[]{OffersYMBActivity.class, OffersMTNActivity.class, OffersSBFActivity.class});
    }
}

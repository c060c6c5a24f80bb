/*
 * Reads the banner and interstitial ad unit ids from string resources, so each call needs a
 * Context.
 */
package com.fennolor.art.studio.common;

import android.content.Context;

import cas.ghost.in.photo.R;

/**
 * The ad unit ids, kept in string resources.
 */
public class AdUnitIds {
    public static String getBannerId(Context context) {
        return context.getString(R.string.banner_ad_unit_id);
    }

    public static String getInterstitialId(Context context) {
        return context.getString(R.string.interstitial_ad_unit_id);
    }
}

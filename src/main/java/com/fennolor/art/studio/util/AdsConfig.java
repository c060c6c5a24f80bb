/*
 * Reads ad_free from the private purchases preferences; when the key is absent it reads false,
 * which means ads.
 */
package com.fennolor.art.studio.util;

import android.content.Context;

/**
 * The ad-free purchase flag. Nothing in the app records a purchase, so it reads false.
 */
public class AdsConfig {
    public static boolean isAdFree(Context context) {
        return context.getSharedPreferences("purchases", Context.MODE_PRIVATE).getBoolean("ad_free", false);
    }
}

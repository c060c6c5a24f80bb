/*
 * Two static helpers: decodeBitmap loads a photo file with its longest side bounded, and
 * showInterstitial shows a loaded ad and then runs the next step.
 */
package com.fennolor.art.studio.common.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.ads.InterstitialAd;

/**
 * Photo decoding and the interstitial step.
 */
public class ImageLoader {

    /**
     * The photo at path with its longer side at most maxSize, or null when it cannot be read.
     */
    public static Bitmap decodeBitmap(String path, int maxSize) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        // A bounds-only decode of a missing or undecodable file reports no positive size, so null
        // is returned before any pixels are allocated.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        // Subsampled by powers of two while that keeps the longer side at or above maxSize, then
        // scaled down to it exactly.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        int longer = Math.max(bounds.outWidth, bounds.outHeight);
        // With 4000×3000 and maxSize 1280: 4000/2 = 2000 is still at least 1280, so the sample
        // becomes 2; 4000/4 = 1000 would fall below, so the decode gives about 2000×1500. A
        // maxSize of 0 or less skips both sampling and scaling.
        while (maxSize > 0 && longer / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (maxSize > 0 && longer > maxSize) {
            // Continuing the example, scale 0.64 turns 2000×1500 into 1280×960; Math.max keeps
            // each side at least 1 px.
            float scale = maxSize / (float) longer;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            // createScaledBitmap may return the same object, which must not be recycled.
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        return bitmap;
    }

    /**
     * Shows the interstitial when one has loaded, then runs next when given.
     */
    public static void showInterstitial(Runnable next, InterstitialAd interstitialAd, Activity activity, String tag) {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
        // next runs as soon as show() returns, without waiting for the ad to close, and also runs
        // when no ad has loaded.
        if (next != null) {
            next.run();
        }
    }
}

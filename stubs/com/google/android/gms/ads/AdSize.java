/*
 * Stand-in for the mobile ads SDK's ad size (not served): only the smart banner, 50 dp high.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(50);

    private final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }

    public int getHeightInPixels(Context context) {
        // Always 50 dp here, while the SDK's smart banner takes 32, 50 or 90 dp by screen height.
        return Math.round(heightDp * context.getResources().getDisplayMetrics().density);
    }
}

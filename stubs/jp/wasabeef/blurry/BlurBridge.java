// Stand-in: the way from blurry 2.x's public jp.wasabeef.blurry.internal names (internal/Blur,
// internal/BlurFactor) to blurry 4.0.1, whose Blur and BlurFactor are package-private.
package jp.wasabeef.blurry;

import android.content.Context;
import android.graphics.Bitmap;

public final class BlurBridge {

    private BlurBridge() {
    }

    /** blurry 4.0.1's blur of bitmap at width x height with radius (sampling 1). */
    public static Bitmap blur(Context context, Bitmap bitmap, int width, int height, int radius) {
        BlurFactor factor = new BlurFactor();
        factor.width = width;
        factor.height = height;
        factor.radius = radius;
        return Blur.of(context, bitmap, factor);
    }
}

// Stand-in for blurry 2.x's public jp.wasabeef.blurry.internal.Blur.of(Context, Bitmap, BlurFactor);
// it hands on to blurry 4.0.1 through jp.wasabeef.blurry.BlurBridge.
package jp.wasabeef.blurry.internal;

import android.content.Context;
import android.graphics.Bitmap;

import jp.wasabeef.blurry.BlurBridge;

public class Blur {

    /** The bitmap blurred at the factor's size; null for a radius below 1 (blurry's own rule). */
    public static Bitmap of(Context context, Bitmap bitmap, BlurFactor factor) {
        return BlurBridge.blur(context, bitmap, factor.width, factor.height, factor.radius);
    }
}

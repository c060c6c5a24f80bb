// Stand-in for blurry 2.x's public jp.wasabeef.blurry.internal.BlurFactor (the fields the editor
// sets); jp.wasabeef.blurry.BlurBridge hands them on to blurry 4.0.1.
package jp.wasabeef.blurry.internal;

public class BlurFactor {
    public int width;
    public int height;
    public int radius;
}

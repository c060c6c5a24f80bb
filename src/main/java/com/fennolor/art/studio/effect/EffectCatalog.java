/*
 * Lists, as parallel resource-id arrays, the overlay and texture choices the filter screen offers,
 * with a blend mode for each texture index. It also holds a purchase flag and a memory limit in
 * bytes. The limit comes from Runtime.maxMemory until init replaces it with the device's memory
 * class.
 */
package com.fennolor.art.studio.effect;

import android.app.ActivityManager;
import android.content.Context;

import cas.ghost.in.photo.R;

/**
 * The light overlays and textures the filter screen offers. Index 0 of each list is "none": the
 * filter draws nothing for it.
 */
public class EffectCatalog {
    /** Texture blend modes; any other value blends with SCREEN. */
    public static final int modeMultiply = 1;
    /**
     * Unknown values such as 0 fall back to SCREEN, so only multiply and overlay need their own
     * constants.
     */
    public static final int modeOverlay = 2;

    /** A purchase flag: items past an adapter's limit are locked while it is false. */
    public static boolean unlocked = false;

    public static int[] overlayThumbs = {R.drawable.effect_none, R.drawable.light_1, R.drawable.light_2, R.drawable.light_3};
    /**
     * The same array object as overlayThumbs, not a copy, so a change to one array is seen in the
     * other.
     */
    public static int[] overlayResources = overlayThumbs;
    public static int[] textureThumbs = {R.drawable.effect_none, R.drawable.texture_1, R.drawable.texture_2, R.drawable.texture_3};
    public static int[] textureResources = textureThumbs;
    /**
     * Parallel to textureResources. Index 1 blends with multiply, index 2 with overlay, and
     * indices 0 and 3 with SCREEN.
     */
    public static int[] textureBlendModes = {0, modeMultiply, modeOverlay, 0};

    /**
     * This value holds until init is called.
     */
    private static double memoryLimit = Runtime.getRuntime().maxMemory();

    /** Takes the memory limit from the device's per-app memory class. */
    public static void init(Context ctx) {
        // The memory class is in megabytes, so it is converted to bytes. For example, a class of
        // 16 gives 16 × 1048576 = 16777216 bytes.
        memoryLimit = ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() * 1048576.0d;
    }

    /** Bytes the app may use; at or below 10240000 the filter decodes its art at half size. */
    public static double getMemoryLimit() {
        return memoryLimit;
    }

    public static int getThumbnailSize(Context ctx) {
        return ctx.getResources().getDimensionPixelSize(R.dimen.thumb_save_size);
    }

    public interface EffectPreviewHandler {
        void refresh();
    }

    public interface EffectRequestListener {
        void onRequest();
    }

    public interface PresetLoader {
        void load();
    }
}

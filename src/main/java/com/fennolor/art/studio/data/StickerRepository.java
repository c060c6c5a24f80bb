/*
 * A fixed list of four overlay drawables shared through a static field. Arrays.asList makes the
 * list fixed-size: items can be replaced but not added or removed.
 */
package com.fennolor.art.studio.data;

import cas.ghost.in.photo.R;
import com.fennolor.art.studio.sticker.StickerItem;

import java.util.Arrays;
import java.util.List;

/**
 * The overlays of the editor's overlay list, drawable resources. The first, no_pattern_frame, is
 * "no overlay": the filter draws no layer for it.
 */
public class StickerRepository {
    public static List<StickerItem> overlays = Arrays.asList(
            new StickerItem(0, R.drawable.no_pattern_frame, null),
            new StickerItem(0, R.drawable.overlay_1, null),
            new StickerItem(0, R.drawable.overlay_2, null),
            new StickerItem(0, R.drawable.overlay_3, null));
}

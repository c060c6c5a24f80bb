/*
 * Callback from the sticker list to the editor: a chosen sticker with a mode, a new list height,
 * or an overlay.
 */
package com.fennolor.art.studio.sticker;

/**
 * Told by the sticker list what the user picked (the editor implements it).
 */
public interface StickerListener {

    void onStickerSelected(StickerItem item, int mode);

    void onContentHeightChanged(int height);

    void onOverlaySelected(String overlay);
}

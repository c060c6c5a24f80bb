/*
 * Value handed from a sticker list to StickerListener; type says which of resId or path applies,
 * and only type is fixed after construction.
 */
package com.fennolor.art.studio.sticker;

/**
 * A sticker or overlay to offer: type 0 is a drawable resource (resId), type 2 an image file (path).
 */
public class StickerItem {

    public int resId;
    public String path;
    private final int type;

    public StickerItem(int type, int resId, String path) {
        this.type = type;
        this.resId = resId;
        this.path = path;
    }

    public int getType() {
        return type;
    }
}

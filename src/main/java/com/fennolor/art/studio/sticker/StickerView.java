/*
 * Draws a sticker bitmap as a DecorableView's content. The base class gets the content size from
 * the bitmap and calls drawContent, which draws at the position held in data. resId and path
 * record where the sticker came from, and a null StickerData is replaced by a fresh one.
 */
package com.fennolor.art.studio.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.fennolor.art.studio.decoration.DecorableView;
import com.fennolor.art.studio.decoration.StickerData;

/**
 * A sticker image over the photo; bitmap and paint are what the saved picture draws.
 */
public class StickerView extends DecorableView {

    public Bitmap bitmap;
    /**
     * Anti-aliasing and bitmap filtering smooth the edges when the sticker is scaled or rotated.
     */
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /** What the sticker shows: a drawable resource, or the image file when path is set. */
    public final int resId;
    public final String path;

    /** data null starts a new sticker in the middle of the container. */
    public StickerView(Context context, Bitmap bitmap, StickerData data, Bitmap removeIcon, Bitmap scaleIcon, int resId, String path) {
        super(context, data != null ? data : new StickerData(), removeIcon, scaleIcon);
        this.bitmap = bitmap;
        this.resId = resId;
        this.path = path;
    }

    @Override
    protected float getContentWidth() {
        // Read on each call, so assigning a new bitmap changes the size the base class uses;
        // bitmap must not be null.
        return bitmap.getWidth();
    }

    @Override
    protected float getContentHeight() {
        return bitmap.getHeight();
    }

    @Override
    protected void drawContent(Canvas canvas) {
        // Drawn at its own pixel size, with its top-left at data's xPos and yPos on the canvas the
        // base class passes.
        canvas.drawBitmap(bitmap, data.xPos, data.yPos, paint);
    }
}

/*
 * A DecorableView whose content is a TextData. Its width, height and drawing all come from
 * StickerTextController's screen-width-based paint, so the box it reports matches the text that
 * drawText paints.
 */
package com.fennolor.art.studio.decoration;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * A text over the photo, drawn by StickerTextController.drawText as the saved picture draws it.
 */
public class TextView2 extends DecorableView {

    private final int screenWidth;

    public TextView2(Context context, TextData data, Bitmap removeIcon, Bitmap scaleIcon) {
        super(context, data, removeIcon, scaleIcon);
        // The screen width is read once, when the view is constructed, and fixes the text size of
        // this view.
        screenWidth = getResources().getDisplayMetrics().widthPixels;
    }

    public TextData getTextData() {
        return (TextData) data;
    }

    @Override
    protected float getContentWidth() {
        // The width is measured with the same paint that draws the text and is recomputed from the
        // current text, so an edited text gets a box of its new width.
        return StickerTextController.textPaint(screenWidth).measureText(getTextData().text);
    }

    @Override
    protected float getContentHeight() {
        return StickerTextController.textHeight(screenWidth);
    }

    @Override
    protected void drawContent(Canvas canvas) {
        StickerTextController.drawText(canvas, getTextData(), screenWidth);
    }
}

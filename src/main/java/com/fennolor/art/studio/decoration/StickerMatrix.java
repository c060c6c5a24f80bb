/*
 * A plain Matrix subtype used for sticker and text placement; the copy constructor takes all nine
 * values of src.
 */
package com.fennolor.art.studio.decoration;

import android.graphics.Matrix;

/**
 * The matrix of a sticker or text.
 */
public class StickerMatrix extends Matrix {

    public StickerMatrix() {
    }

    public StickerMatrix(Matrix src) {
        super(src);
    }
}

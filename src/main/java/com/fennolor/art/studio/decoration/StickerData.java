/*
 * Records where a sticker or text sits: its content's offset in its own space, the matrix on
 * screen, and a copy of that matrix taken relative to the photo by setCanvasMatrix. The `placed`
 * flag records whether the content has been centred yet.
 */
package com.fennolor.art.studio.decoration;

import android.graphics.Matrix;

/**
 * Where a sticker or text shows: its content's top-left corner (xPos, yPos) in its own space, and the
 * matrix that maps that space onto the screen.
 */
public class StickerData {

    public float xPos;
    public float yPos;
    /** False until the view first centres the content in its bounds. */
    boolean placed;
    final StickerMatrix matrix = new StickerMatrix();
    StickerMatrix savedMatrix;

    /** The matrix on screen; DecorableView.setMatrix replaces it. */
    public StickerMatrix getMatrix() {
        return matrix;
    }

    /**
     * Keeps the matrix relative to the photo: the matrix on screen post-concatenated with the inverse
     * of the photo's matrix, so that saved x photo matrix puts the sticker back where it is now.
     */
    public void setCanvasMatrix(Matrix photoMatrix) {
        Matrix inverse = new Matrix();
        // When the photo matrix cannot be inverted, for example when it has a zero scale,
        // savedMatrix keeps its earlier value, which is null if it was never set.
        if (photoMatrix.invert(inverse)) {
            // A fresh copy is made each time, so later changes to matrix never reach the saved
            // one.
            savedMatrix = new StickerMatrix(matrix);
            savedMatrix.postConcat(inverse);
        }
    }

    /** The matrix relative to the photo, null before the first touch-up. */
    public StickerMatrix getSavedMatrix() {
        return savedMatrix;
    }
}

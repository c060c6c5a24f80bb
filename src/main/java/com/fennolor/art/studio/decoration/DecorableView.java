/*
 * Subclasses supply the content's size and drawing. This class keeps the content's state in a
 * StickerData, whose matrix maps content space to the view and whose xPos and yPos place the
 * content within that space. Touch handling picks a mode on ACTION_DOWN, applies each move to
 * data.matrix, and settles on ACTION_UP. Hit tests, drawing and the selection frame all go through
 * that same matrix. Selection uses View's selected state.
 */
package com.fennolor.art.studio.decoration;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A sticker or text over the photo, filling its container. Dragging the content moves it; off the
 * content, dragging the scale icon (bottom-right corner) scales and turns it about its centre and
 * tapping the remove icon (top-left corner) deletes it. A touch on the content selects it; a touch elsewhere deselects it and
 * passes on. Tapping content that was already selected performs a click.
 */
public abstract class DecorableView extends View {

    public interface DecorateTouchUpListener {
        void onTouchUp(StickerData data);
    }

    /** Told before a view becomes selected. */
    public interface SelectionListener {
        void onSelected(DecorableView view);
    }

    /**
     * The gesture chosen at ACTION_DOWN; it holds until UP or CANCEL.
     */
    private static final int NONE = 0, DRAG = 1, SCALE = 2, REMOVE = 3;
    protected final StickerData data;
    private final Bitmap removeIcon, scaleIcon;
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DecorateTouchUpListener touchUpListener;
    private SelectionListener selectionListener;
    private int mode = NONE;
    /**
     * Whether the view was selected before this gesture began. The icons respond, and a click
     * fires, only when it was.
     */
    private boolean wasSelected;
    private float downX, downY, lastX, lastY;

    protected DecorableView(Context context, StickerData data, Bitmap removeIcon, Bitmap scaleIcon) {
        super(context);
        this.data = data;
        this.removeIcon = removeIcon;
        this.scaleIcon = scaleIcon;
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    protected abstract float getContentWidth();

    protected abstract float getContentHeight();

    /** Draws the content at (data.xPos, data.yPos) in its own space. */
    protected abstract void drawContent(Canvas canvas);

    public StickerData getData() {
        return data;
    }

    public void setMatrix(StickerMatrix matrix) {
        // Values are set into the existing data.matrix, so the StickerData keeps its own instance.
        data.matrix.set(matrix);
    }

    public void setOnDecorateViewTouchUp(DecorateTouchUpListener listener) {
        touchUpListener = listener;
    }

    public void setTextAndStickerSelectedListner(SelectionListener listener) {
        selectionListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new sticker or text starts in the middle of the container.
        if (!data.placed) {
            data.xPos = (w - getContentWidth()) / 2;
            data.yPos = (h - getContentHeight()) / 2;
            data.placed = true;
        }
    }

    /** The content's corners on screen: top-left, top-right, bottom-right, bottom-left. */
    private float[] corners() {
        float right = data.xPos + getContentWidth(), bottom = data.yPos + getContentHeight();
        float[] points = {data.xPos, data.yPos, right, data.yPos, right, bottom, data.xPos, bottom};
        // Mapped through the matrix so that the frame and icons follow rotation and scale.
        data.matrix.mapPoints(points);
        return points;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.concat(data.matrix);
        drawContent(canvas);
        canvas.restore();
        if (isSelected()) {
            float[] p = corners();
            for (int i = 0; i < 8; i += 2) {
                // (i + 2) % 8 wraps the last edge back to the first corner, closing the outline.
                canvas.drawLine(p[i], p[i + 1], p[(i + 2) % 8], p[(i + 3) % 8], framePaint);
            }
            canvas.drawBitmap(removeIcon, p[0] - removeIcon.getWidth() / 2f, p[1] - removeIcon.getHeight() / 2f, null);
            canvas.drawBitmap(scaleIcon, p[4] - scaleIcon.getWidth() / 2f, p[5] - scaleIcon.getHeight() / 2f, null);
        }
    }

    private static boolean near(Bitmap icon, float px, float py, float x, float y) {
        // The hit radius is half the icon's larger side, so a 48 px icon gives 24 px.
        return Math.hypot(x - px, y - py) <= Math.max(icon.getWidth(), icon.getHeight()) / 2f;
    }

    private boolean onContent(float x, float y) {
        Matrix inverse = new Matrix();
        float[] point = {x, y};
        // The touch point is mapped back into content space, so a rotated or scaled rectangle is
        // tested as the plain one.
        data.matrix.invert(inverse);
        inverse.mapPoints(point);
        return point[0] >= data.xPos && point[0] <= data.xPos + getContentWidth()
                && point[1] >= data.yPos && point[1] <= data.yPos + getContentHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            float[] p = corners();
            wasSelected = isSelected();
            // Content takes priority over the icons where they overlap it, and the icons count
            // only on a view that was already selected.
            if (onContent(x, y)) {
                mode = DRAG;
            } else if (wasSelected && near(removeIcon, p[0], p[1], x, y)) {
                mode = REMOVE;
            } else if (wasSelected && near(scaleIcon, p[4], p[5], x, y)) {
                mode = SCALE;
            } else {
                mode = NONE;
                setSelected(false);
                // Returning false passes the touch to what lies below, and no further events of
                // this gesture reach this view.
                return false;
            }
            if (!wasSelected) {
                // The listener runs before this view becomes selected, so it can deselect other
                // views first.
                if (selectionListener != null) {
                    selectionListener.onSelected(this);
                }
                setSelected(true);
            }
            downX = lastX = x;
            downY = lastY = y;
            return true;
        case MotionEvent.ACTION_MOVE:
            if (mode == DRAG) {
                // Moves by the change since the last event, not since ACTION_DOWN.
                data.matrix.postTranslate(x - lastX, y - lastY);
            } else if (mode == SCALE) {
                // The content's centre mapped to the screen; both scaling and turning happen about
                // it.
                float[] c = {data.xPos + getContentWidth() / 2, data.yPos + getContentHeight() / 2};
                data.matrix.mapPoints(c);
                double before = Math.hypot(lastX - c[0], lastY - c[1]);
                // The ratio of the finger's distances from the centre: moving from 100 px to 200
                // px away doubles the size. A finger on the centre gives 1 instead of dividing by
                // zero.
                float scale = before > 0 ? (float) (Math.hypot(x - c[0], y - c[1]) / before) : 1;
                data.matrix.postScale(scale, scale, c[0], c[1]);
                // Turns by the change in the finger's angle around the centre; moving from
                // straight right to straight below adds 90 degrees.
                data.matrix.postRotate((float) Math.toDegrees(Math.atan2(y - c[1], x - c[0]) - Math.atan2(lastY - c[1], lastX - c[0])), c[0], c[1]);
            }
            lastX = x;
            lastY = y;
            invalidate();
            return true;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            // A tap is an UP within the touch slop of the down point; CANCEL never counts as one.
            boolean tap = event.getActionMasked() == MotionEvent.ACTION_UP && Math.hypot(x - downX, y - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (mode == REMOVE) {
                // Removal needs a tap on the icon, so sliding off it removes nothing. In REMOVE
                // mode the touch-up listener is skipped, tap or not.
                if (tap) {
                    ((ViewGroup) getParent()).removeView(this);
                }
            } else if (touchUpListener != null) {
                touchUpListener.onTouchUp(data);
            }
            // The first tap on the content only selects the view; a later tap on it, once
            // selected, performs the click.
            if (mode == DRAG && wasSelected && tap) {
                performClick();
            }
            mode = NONE;
            return true;
        }
        // Other actions, such as extra pointers, are claimed only while a gesture is in progress.
        return mode != NONE;
    }
}

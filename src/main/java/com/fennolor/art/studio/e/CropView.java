/*
 * Fits a bitmap into at most maxWidth × maxHeight, keeping its shape. A crop rectangle is kept in
 * bitmap pixels, and touch input is converted to that space by dividing by scale(). ACTION_DOWN
 * chooses a corner or the whole rectangle as the handle, and each ACTION_MOVE moves or resizes the
 * rectangle within the bitmap. setMode fixes an aspect ratio that later resizes keep. The get*Pos
 * methods report the rectangle rounded to whole bitmap pixels.
 */
package com.fennolor.art.studio.e;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap fitted in width x height with a crop rectangle that is dragged by its inside and
 * resized by its corners. The rectangle is kept in the bitmap's pixels and inside the bitmap.
 */
public class CropView extends View {
    /** Width over height for modes 0..9 (0: free); mode 10 takes the bitmap's own. */
    static final float[] ASPECTS = {0, 1, 3 / 2f, 2 / 3f, 4 / 3f, 3 / 4f, 5 / 4f, 4 / 5f, 16 / 9f, 9 / 16f};
    final Bitmap bitmap;
    final int maxWidth, maxHeight;
    /**
     * Starts as the whole bitmap, in bitmap pixels, and always stays inside the bitmap.
     */
    final RectF rect;
    final Paint paint = new Paint();
    /**
     * Zero means a free aspect; any positive value is the width-to-height ratio that resize
     * enforces.
     */
    float aspect;
    /** 0..3 the corner being dragged (left-top, right-top, right-bottom, left-bottom), 4 the whole rectangle. */
    int handle = -1;
    /**
     * The last touch point in bitmap pixels, used as the origin for each move delta.
     */
    float lastX, lastY;

    public CropView(Context context, String filePath, int width, int height, Bitmap bitmap, int unused) {
        super(context);
        this.bitmap = bitmap;
        maxWidth = width;
        maxHeight = height;
        rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int w = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED ? maxWidth : Math.min(maxWidth, MeasureSpec.getSize(widthSpec));
        int h = MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED ? maxHeight : Math.min(maxHeight, MeasureSpec.getSize(heightSpec));
        // The bitmap is fitted by the tighter of the two ratios. For example, a 2000 × 1000 bitmap
        // in an exact 800 × 800 space gives s = min(0.4, 0.8) = 0.4, so the view measures 800 ×
        // 400.
        float s = Math.min(w / (float) bitmap.getWidth(), h / (float) bitmap.getHeight());
        setMeasuredDimension(Math.round(bitmap.getWidth() * s), Math.round(bitmap.getHeight() * s));
    }

    /** Screen pixels per bitmap pixel. */
    float scale() {
        // Before layout the width is 0, so 1 is returned to avoid dividing by zero. Because the
        // measured size keeps the bitmap's shape, one factor serves for both axes.
        return getWidth() > 0 ? getWidth() / (float) bitmap.getWidth() : 1;
    }

    /** Mode 0 leaves the rectangle free; the others set it to the largest one of their aspect, centred. */
    public void setMode(int mode) {
        float bw = bitmap.getWidth(), bh = bitmap.getHeight();
        // mode must be from 0 to 10; any other value falls outside ASPECTS.
        aspect = mode == 10 ? bw / bh : ASPECTS[mode];
        if (aspect > 0) {
            // The largest rectangle of this aspect that fits. For example, a 2000 × 1000 bitmap in
            // mode 1 gives w = min(2000, 1000) = 1000 and h = 1000, which yields the rectangle
            // (500, 0, 1500, 1000).
            float w = Math.min(bw, bh * aspect), h = w / aspect;
            rect.set((bw - w) / 2, (bh - h) / 2, (bw + w) / 2, (bh + h) / 2);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float s = scale(), x = event.getX() / s, y = event.getY() / s;
        // The touch reach is 24 dp expressed in bitmap pixels. With density 2 and s = 0.4, that is
        // 120 bitmap pixels, so corners stay easy to grab on a scaled-down bitmap.
        float reach = 24 * getResources().getDisplayMetrics().density / s;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                handle = -1;
                float[] cx = {rect.left, rect.right, rect.right, rect.left}, cy = {rect.top, rect.top, rect.bottom, rect.bottom};
                // Corners are tried in handle order, and the first one within reach wins when they
                // lie close together.
                for (int i = 0; i < 4 && handle < 0; i++) {
                    if (Math.abs(x - cx[i]) < reach && Math.abs(y - cy[i]) < reach) handle = i;
                }
                // A touch outside the rectangle and away from every corner leaves the handle at
                // -1, so the moves that follow change nothing.
                if (handle < 0 && rect.contains(x, y)) handle = 4;
                break;
            case MotionEvent.ACTION_MOVE:
                if (handle == 4) {
                    // The move is clamped so the rectangle stays on the bitmap. For example, with
                    // left = 100, right = 1900 and width 2000, a move of -300 becomes max(-100,
                    // min(-300, 100)) = -100.
                    rect.offset(Math.max(-rect.left, Math.min(x - lastX, bitmap.getWidth() - rect.right)),
                            Math.max(-rect.top, Math.min(y - lastY, bitmap.getHeight() - rect.bottom)));
                } else if (handle >= 0) {
                    resize(x, y, reach);
                }
                invalidate();
                break;
            default:
                // Up, cancel and any other action, a second finger included, end the drag.
                handle = -1;
        }
        // The last point is stored on every event, ACTION_DOWN included, so the first move is
        // measured from where the finger went down.
        lastX = x;
        lastY = y;
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    /** Moves the dragged corner to x, y with the opposite one fixed, within the bitmap, at least min wide and high. */
    void resize(float x, float y, float min) {
        boolean right = handle == 1 || handle == 2, bottom = handle >= 2;
        // The fixed corner is the one diagonally opposite the handle. For handle 0 (left-top),
        // that is the right-bottom corner.
        float fx = right ? rect.left : rect.right, fy = bottom ? rect.top : rect.bottom;
        // The room is the distance from the fixed corner to the bitmap edge on the side being
        // dragged.
        float roomX = right ? bitmap.getWidth() - fx : fx, roomY = bottom ? bitmap.getHeight() - fy : fy;
        // The minimum is applied first and then the room, so when the room is smaller than the
        // minimum, the room wins and the rectangle still stays inside the bitmap.
        float w = Math.min(Math.max(right ? x - fx : fx - x, min), roomX);
        float h = Math.min(Math.max(bottom ? y - fy : fy - y, min), roomY);
        if (aspect > 0) {
            // The side that is too long is shortened and the other one kept. For example, with
            // aspect 1, w = 300 and h = 200 give w / h = 1.5, so w becomes 200. Shortening only
            // can never push the rectangle past the room.
            if (w / h > aspect) w = h * aspect;
            else h = w / aspect;
        }
        rect.set(right ? fx : fx - w, bottom ? fy : fy - h, right ? fx + w : fx, bottom ? fy + h : fy);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float s = scale(), bw = bitmap.getWidth(), bh = bitmap.getHeight();
        canvas.save();
        // Scaling the canvas lets the bitmap, the shading and the rectangle all be drawn in bitmap
        // pixels.
        canvas.scale(s, s);
        canvas.drawBitmap(bitmap, 0, 0, null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x80000000);
        // The shading is four bands: a full-width band above, one below, and two side bands
        // limited to the rectangle's height, so no area is shaded twice.
        canvas.drawRect(0, 0, bw, rect.top, paint);
        canvas.drawRect(0, rect.bottom, bw, bh, paint);
        canvas.drawRect(0, rect.top, rect.left, rect.bottom, paint);
        canvas.drawRect(rect.right, rect.top, bw, rect.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        // Dividing by s keeps the outline 2 screen pixels wide at any scale.
        paint.setStrokeWidth(2 / s);
        canvas.drawRect(rect, paint);
        canvas.restore();
    }

    public int getLeftPos() {
        // Rounds to the nearest whole bitmap pixel, the unit the rectangle is kept in.
        return Math.round(rect.left);
    }

    public int getTopPos() {
        return Math.round(rect.top);
    }

    public int getRightPos() {
        return Math.round(rect.right);
    }

    public int getBottomPos() {
        return Math.round(rect.bottom);
    }
}

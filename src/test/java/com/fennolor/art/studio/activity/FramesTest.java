/*
 * Tests how the editor picks, holds and draws frames, and how its layout, two-finger turn, blur
 * and blend controls change the shown photo. Frames come either from the built-in pack or from a
 * set folder under the app's files dir written by frameSet(). They are chosen by tapping the pack
 * and frame lists, or by the selectedFrameType, selectedPackFrame and selectedFrameRes extras
 * passed through open(). The state checked lives on the activity: overlayBitmap, frameIndex,
 * imageMatrix, processedBitmap and controlFlipper's shown child.
 */
package com.fennolor.art.studio.activity;

import static com.fennolor.art.studio.EditorTestSupport.openEditor;
import static com.fennolor.art.studio.EditorTestSupport.photo;
import static com.fennolor.art.studio.EditorTestSupport.slide;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cas.ghost.in.photo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FramesTest {

    /** Frame set "set_a": b.png, a.png (50x70) and a file that is no image. */
    private static File frameSet() throws Exception {
        File set = new File(RuntimeEnvironment.getApplication().getFilesDir(), "f/set_a");
        set.mkdirs();
        new File(set, "notes.txt").createNewFile();
        // h = 60 writes b.png and h = 70 writes a.png, so a.png is written last but comes first by
        // name.
        for (int h = 60; h <= 70; h += 10) {
            try (FileOutputStream out = new FileOutputStream(new File(set, h == 70 ? "a.png" : "b.png"))) {
                Bitmap.createBitmap(50, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // a.png, the 50x70 frame, is returned for tests that name a frame file.
        return new File(set, "a.png");
    }

    private static FrameEditorActivity open(int type, String pack, int res) throws Exception {
        Bundle extras = new Bundle();
        extras.putInt("selectedFrameType", type);
        extras.putString("selectedPackFrame", pack);
        extras.putInt("selectedFrameRes", res);
        return openEditor(photo(40, 20), extras);
    }

    private static void tap(FrameEditorActivity a, int recyclerId, int position) {
        RecyclerView list = a.findViewById(recyclerId);
        // Measuring and laying the list out at 1000 px each way creates the view holder for the
        // position; without a layout the lookup returns null.
        int size = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        list.measure(size, size);
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static void click(FrameEditorActivity a, int id) {
        // Unlike the crop tests' helper, this one does not idle after the click.
        a.myClickHandler(a.findViewById(id));
    }

    @Test
    public void frameChosenInTheMenuIsHeldAndDrawn() throws Exception {
        frameSet();
        FrameEditorActivity a = openEditor(photo(40, 20), null);
        assertEquals(1, a.controlFlipper.getDisplayedChild()); // the frame menu opens first
        RecyclerView packs = a.findViewById(R.id.recyclerView_pattern);
        RecyclerView frames = a.findViewById(R.id.recyclerView_color);
        assertEquals(3, packs.getAdapter().getItemCount()); // no frame, built-in, set_a

        // Pack 1 is the built-in one; opening a pack swaps the pack list for the frame list.
        tap(a, R.id.recyclerView_pattern, 1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.color_container).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.pattern_container).getVisibility());
        assertEquals(3, frames.getAdapter().getItemCount());
        tap(a, R.id.recyclerView_color, 0);
        Bitmap first = a.overlayBitmap;
        assertEquals(0, a.frameIndex);
        assertEquals(240, first.getWidth());
        // A Robolectric canvas records each draw, so its description shows whether the frame and
        // the photo were both drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        a.editorView.draw(canvas);
        String drawn = ((ShadowLegacyCanvas) Shadow.extract(canvas)).getDescription();
        assertTrue(drawn.contains(shadowOf(first).getDescription()));
        assertTrue(drawn.contains(shadowOf(a.originalBitmap).getDescription()));

        tap(a, R.id.recyclerView_color, 1); // a second frame replaces the first
        assertEquals(1, a.frameIndex);
        assertEquals(320, a.overlayBitmap.getWidth());
        // The replaced frame's bitmap is recycled.
        assertTrue(first.isRecycled());

        // hide_color_container goes back from the frame list to the pack list.
        click(a, R.id.hide_color_container);
        tap(a, R.id.recyclerView_pattern, 2);
        assertEquals(2, frames.getAdapter().getItemCount()); // the images only, by name
        tap(a, R.id.recyclerView_color, 0);
        // Index 0 of set_a is a.png, 70 high, because the set's images are sorted by name.
        assertEquals(70, a.overlayBitmap.getHeight());

        click(a, R.id.hide_color_container);
        tap(a, R.id.recyclerView_pattern, 0); // no frame
        // A frameIndex of -1 marks no frame.
        assertEquals(-1, a.frameIndex);

        click(a, R.id.button_pip); // tapped again: the menu closes
        assertEquals(7, a.controlFlipper.getDisplayedChild());
    }

    @Test
    public void frameTypeExtrasOpenTheirFrameAndMenu() throws Exception {
        // Type 0 with the built-in pack and a drawable opens that frame at index 1, 320 wide, with
        // the frame menu shown.
        FrameEditorActivity a = open(0, "Frames", R.drawable.frame_green);
        assertEquals(1, a.frameIndex);
        assertEquals(320, a.overlayBitmap.getWidth());
        assertEquals(1, a.controlFlipper.getDisplayedChild());

        File file = frameSet();
        // Type 2 with a file path opens the set the file sits in, at that file's index: a.png is
        // index 0.
        a = open(2, file.getPath(), 0);
        assertEquals(0, a.frameIndex);
        assertEquals(70, a.overlayBitmap.getHeight());

        // Type -2 opens with no frame and the menu closed, at flipper child 7.
        a = open(-2, null, 0);
        assertEquals(-1, a.frameIndex);
        assertEquals(7, a.controlFlipper.getDisplayedChild());

        // A file in no frame set sets no frame.
        a = open(2, photo(10, 10).getPath(), 0);
        assertNull(a.overlayBitmap);
        assertEquals(-1, a.frameIndex);
    }

    @Test
    public void layoutButtonsTurnAndFlipThePhotoAboutItsCentre() throws Exception {
        FrameEditorActivity a = open(0, "Frames", R.drawable.frame_blue);
        click(a, R.id.button_pip_layout);
        // Centring places the photo anew, so start is the matrix that every later step is measured
        // from.
        click(a, R.id.nocrop_center); // placed anew, the footer measured
        Matrix start = new Matrix(a.imageMatrix);
        PointF c = new PointF();
        // Copying keeps the centre as it was before the buttons change the matrix.
        c.set(a.editorView.getRotationCenter());

        // Each button post-applies its step about that centre: rotate right is +90 degrees and
        // flip horizontal is an x scale of -1.
        click(a, R.id.button_straighten_rotate_right);
        Matrix expected = new Matrix(start);
        expected.postRotate(90, c.x, c.y);
        assertMatrix(expected, a.imageMatrix);
        click(a, R.id.button_straighten_flip_horizontal);
        expected.postScale(-1, 1, c.x, c.y);
        assertMatrix(expected, a.imageMatrix);

        // Centring again undoes both the turn and the flip.
        click(a, R.id.nocrop_center);
        assertMatrix(start, a.imageMatrix);
    }

    /**
     * All nine values are compared within 0.01, so float error from the rotation passes.
     */
    private static void assertMatrix(Matrix expected, Matrix actual) {
        float[] e = new float[9], v = new float[9];
        expected.getValues(e);
        actual.getValues(v);
        for (int i = 0; i < 9; i++) {
            assertEquals(e[i], v[i], 0.01f);
        }
    }

    /**
     * Builds one event with a pointer for each x,y pair, pointer ids counting up from 0, so a
     * single call can carry both fingers.
     */
    private static MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // metaState and buttonState are 0, precision is 1 each way, and the device, edge flags,
        // source and flags are 0.
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void turn(View view, float x, float y, int deg) {
        // The first finger stays at x,y and the second sits 100 px away at deg degrees; y grows
        // downward, so rising degrees turn clockwise on screen.
        double r = Math.toRadians(deg);
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, y, x + 100 * (float) Math.cos(r), y + 100 * (float) Math.sin(r)));
    }

    @Test
    public void twoFingerTurnSnapsToMinusNinety() throws Exception {
        FrameEditorActivity a = open(0, "Frames", R.drawable.frame_red);
        FrameEditorActivity.EditorView view = a.editorView;
        float x = view.baseBounds.centerX(), y = view.baseBounds.centerY();
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        // The pointer index in the action's upper bits marks pointer 1 as the one going down, 100
        // px to the right of the first.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x + 100, y));
        // The second finger turns clockwise on screen round the first, to 88 degrees.
        for (int deg = 8; deg <= 88; deg += 8) {
            turn(view, x, y, deg);
        }
        // At 88 degrees the reported angle is exactly -90, snapped to the axis, with the guides
        // shown.
        assertEquals(-90f, view.getRotationAngle(a.imageMatrix), 0f);
        assertTrue(view.showGuides);
        turn(view, x, y, 90); // a jitter of two degrees past it holds the photo on the axis
        assertEquals(-90f, view.getRotationAngle(a.imageMatrix), 0f);
    }

    @Test
    public void blurSliderBlursTheShownPhoto() throws Exception {
        FrameEditorActivity a = openEditor(photo(40, 20), null);
        click(a, R.id.button_pip_blur);
        assertEquals(5, a.controlFlipper.getDisplayedChild());
        // A slider value of 40 shows 10 in the label.
        slide(a, R.id.pip_blur_seek_bar, 40);
        assertEquals("10", ((TextView) a.findViewById(R.id.pip_blur_text_view)).getText().toString());
        // The blurred photo is held in processedBitmap, and its pixel at 19,10 carries nonzero red
        // and blue after the blur.
        int edge = a.processedBitmap.getPixel(19, 10);
        assertNotEquals(0, Color.red(edge));
        assertNotEquals(0, Color.blue(edge));
        slide(a, R.id.pip_blur_seek_bar, 0); // back to 0: the photo shows unblurred
        assertNull(a.processedBitmap);
    }

    @Test
    public void blendSlidersSetTheFrameAndBaseAlphas() throws Exception {
        FrameEditorActivity a = open(0, "Frames", R.drawable.frame_red);
        click(a, R.id.button_pip_blender);
        // The blender menu is flipper child 4; the foreground slider sets the frame paint's alpha
        // and the background slider sets the photo paint's alpha.
        assertEquals(4, a.controlFlipper.getDisplayedChild());
        slide(a, R.id.skb_pip_foreground, 100);
        slide(a, R.id.skb_pip_background, 50);
        assertEquals(100, a.editorView.overlayPaint.getAlpha());
        assertEquals(50, a.editorView.basePaint.getAlpha());
        click(a, R.id.button_pip_blender);
        assertEquals(7, a.controlFlipper.getDisplayedChild());
    }
}

/*
 * Drives the frame editor activity under Robolectric to check how stickers and typed text enter
 * the sticker container, move with the photo, get selected and edited, are kept across recreation
 * and are closed by back. touch sends one MotionEvent and calls idle(), and drag builds a down,
 * move and up from it. at maps an offset from a decoration's xPos and yPos through its data matrix
 * to the screen, so taps still hit a decoration after it was moved or turned.
 */
package com.fennolor.art.studio.activity;

import static com.fennolor.art.studio.EditorTestSupport.idle;
import static com.fennolor.art.studio.EditorTestSupport.openEditor;
import static com.fennolor.art.studio.EditorTestSupport.photo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fennolor.art.studio.decoration.DecorableView;
import com.fennolor.art.studio.decoration.TextView2;
import com.fennolor.art.studio.filter.ShopFragment;
import com.fennolor.art.studio.sticker.StickerItem;
import com.fennolor.art.studio.sticker.StickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import cas.ghost.in.photo.R;

@RunWith(RobolectricTestRunner.class)
public class StickerTextTest {

    private static boolean touch(View v, int action, float[] p) {
        // Both times are 0; the event is recycled after dispatch, so only the handled flag
        // survives.
        MotionEvent e = MotionEvent.obtain(0, 0, action, p[0], p[1], 0);
        boolean handled = v.dispatchTouchEvent(e);
        e.recycle();
        idle();
        return handled;
    }

    private static boolean drag(View v, float[] from, float[] to) {
        // Only the down's result is returned; with from equal to to this is a plain tap, used to
        // select, press icons and open the edit panel.
        boolean handled = touch(v, MotionEvent.ACTION_DOWN, from);
        touch(v, MotionEvent.ACTION_MOVE, to);
        touch(v, MotionEvent.ACTION_UP, to);
        return handled;
    }

    /** The screen point of (xPos + dx, yPos + dy). */
    private static float[] at(View v, float dx, float dy) {
        DecorableView d = (DecorableView) v;
        float[] p = {d.getData().xPos + dx, d.getData().yPos + dy};
        // With an identity matrix this gives just (xPos + dx, yPos + dy); otherwise the same
        // offsets keep naming the same spot of the moved or turned decoration.
        d.getData().getMatrix().mapPoints(p);
        return p;
    }

    /**
     * The entry panel must be open, or findViewById gives null and setText throws.
     */
    private static void type(FrameEditorActivity a, String text) {
        ((EditText) a.findViewById(R.id.edt_text_entry)).setText(text);
        a.findViewById(R.id.btn_text_done).performClick();
        idle();
    }

    @Test
    public void stickerTappedInTheListLandsInTheContainer() throws Exception {
        FrameEditorActivity a = openEditor(photo(40, 20), null);
        a.myClickHandler(a.findViewById(R.id.button_pip_sticker));
        idle();
        RecyclerView list = a.findViewById(R.id.rcv_sticker_list);
        // The panel starts with 4 built-in stickers.
        assertEquals(4, list.getAdapter().getItemCount());
        // A set downloaded meanwhile: its images follow, by name.
        File set = new File(a.getFilesDir(), "s/set_b");
        set.mkdirs();
        photo(10, 10).renameTo(new File(set, "b.png"));
        photo(10, 10).renameTo(new File(set, "a.png"));
        new File(set, "notes.txt").createNewFile();
        ShopFragment shop = (ShopFragment) a.getSupportFragmentManager().findFragmentByTag("ShopFragmentTab");
        shop.refreshStickers();
        idle();
        // Only the two .png files count, 4 + 2 = 6, and a.png comes before b.png though it was
        // written after it.
        assertEquals(6, list.getAdapter().getItemCount());

        // Each pick appends a child in order: sticker_1 from position 0, a.png's path from
        // position 4, and b.png from useSticker, with the width 10 of its image.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        list.findViewHolderForAdapterPosition(4).itemView.performClick();
        shop.useSticker(new File(set, "b.png").getPath());
        ViewGroup c = a.findViewById(R.id.sticker_view_container);
        assertEquals(3, c.getChildCount());
        assertEquals(R.drawable.sticker_1, ((StickerView) c.getChildAt(0)).resId);
        assertEquals(new File(set, "a.png").getPath(), ((StickerView) c.getChildAt(1)).path);
        assertEquals(10, ((StickerView) c.getChildAt(2)).bitmap.getWidth());
    }

    @Test
    public void placedStickerFollowsThePhotoWithoutDrifting() throws Exception {
        Bundle extras = new Bundle();
        extras.putInt("selectedFrameType", 0);
        extras.putString("selectedPackFrame", "Frames");
        extras.putInt("selectedFrameRes", R.drawable.frame_red);
        FrameEditorActivity a = openEditor(photo(40, 20), extras);
        a.onStickerSelected(new StickerItem(0, R.drawable.sticker_2, null), 0);
        a.onStickerSelected(new StickerItem(0, R.drawable.sticker_3, null), 0);
        idle();
        ViewGroup c = a.findViewById(R.id.sticker_view_container);
        StickerView still = (StickerView) c.getChildAt(0), moved = (StickerView) c.getChildAt(1);
        // There is no saved matrix until a drag on the sticker is released; this drag moves it
        // (30, 10) screen pixels.
        assertNull(moved.getData().getSavedMatrix());
        drag(c, at(moved, 24, 24), new float[] {at(moved, 24, 24)[0] + 30, at(moved, 24, 24)[1] + 10});
        assertNotNull(moved.getData().getSavedMatrix());

        // The sticker's centre in the photo's own pixels.
        Matrix toPhoto = new Matrix();
        // The inverse of imageMatrix takes a screen point into photo pixels.
        a.imageMatrix.invert(toPhoto);
        float[] before = at(moved, 24, 24);
        toPhoto.mapPoints(before);

        float[] centre = {a.screenWidth / 2f, a.screenHeight / 2f}, shown = at(moved, 24, 24);
        // Pans the photo by (20, 15), turns it left and pans by (-35, 5); the sticker must then
        // move on screen by more than 1 pixel.
        drag(a.editorView, centre, new float[] {centre[0] + 20, centre[1] + 15});
        a.myClickHandler(a.findViewById(R.id.button_straighten_rotate_left));
        drag(a.editorView, centre, new float[] {centre[0] - 35, centre[1] + 5});
        assertNotEquals(shown[0], at(moved, 24, 24)[0], 1);
        // It is inverted again since imageMatrix changed; the photo-pixel point must match the
        // first within 0.01, so no drift builds up.
        a.imageMatrix.invert(toPhoto);
        float[] after = at(moved, 24, 24);
        toPhoto.mapPoints(after);
        assertArrayEquals(before, after, 0.01f);
        // A sticker never released keeps its place.
        assertTrue(still.getData().getMatrix().isIdentity());
    }

    @Test
    public void onlyOneSelectedAndTheIconsScaleTurnAndRemove() throws Exception {
        FrameEditorActivity a = openEditor(photo(40, 20), null);
        a.onStickerSelected(new StickerItem(0, R.drawable.sticker_2, null), 0);
        a.onStickerSelected(new StickerItem(0, R.drawable.sticker_3, null), 0);
        idle();
        ViewGroup c = a.findViewById(R.id.sticker_view_container);
        View one = c.getChildAt(0), two = c.getChildAt(1);
        drag(c, at(two, 24, 24), at(two, 84, 24));
        assertTrue(two.isSelected());
        // Tapping the first selects it and clears the second: one selection at a time.
        drag(c, at(one, 24, 24), at(one, 24, 24));
        assertTrue(one.isSelected());
        assertFalse(two.isSelected());

        // The scale icon, off the corner, dragged twice as far out and a quarter turn on.
        float[] mid = at(one, 24, 24), icon = at(one, 52, 52);
        // to is mid + 2 * (-dy, dx) for (dx, dy) = icon - mid, the offset doubled and turned a
        // quarter; with an identity matrix, an icon 28 right and 28 below mid puts to 56 left and
        // 56 below.
        float[] to = {mid[0] - 2 * (icon[1] - mid[1]), mid[1] + 2 * (icon[0] - mid[0])};
        drag(c, icon, to);
        assertArrayEquals(to, at(one, 52, 52), 0.01f);

        // A tap just off the selected sticker's top-left corner removes it.
        drag(c, at(one, -4, -4), at(one, -4, -4));
        assertEquals(1, c.getChildCount());
        drag(c, at(two, 24, 24), at(two, 24, 24));
        assertTrue(two.isSelected());
        // A touch elsewhere deselects and goes on to the photo.
        assertFalse(drag(c, new float[] {5, 5}, new float[] {5, 5}));
        assertFalse(two.isSelected());
    }

    @Test
    public void typedTextLandsAsTextView2AndSurvivesRecreation() throws Exception {
        FrameEditorActivity a = openEditor(photo(40, 20), null);
        a.myClickHandler(a.findViewById(R.id.button_pip_text));
        idle();
        type(a, "Hello");
        ViewGroup c = a.findViewById(R.id.sticker_view_container);
        assertEquals("Hello", ((TextView2) c.getChildAt(0)).getTextData().text);
        assertNull(a.findViewById(R.id.edt_text_entry));
        a.myClickHandler(a.findViewById(R.id.button_pip_text));
        idle();
        // Text of one space adds nothing.
        type(a, " ");
        assertEquals(1, c.getChildCount());
        // Moves the text (10, 5) in its own units; where records its origin's screen point.
        drag(c, at(c.getChildAt(0), 1, 1), at(c.getChildAt(0), 11, 6));
        float[] where = at(c.getChildAt(0), 0, 0);
        // The panel is left open across recreation.
        a.myClickHandler(a.findViewById(R.id.button_pip_text));
        idle();

        // The shadow's private controller field holds the ActivityController; after recreate,
        // get() returns the new instance, so views are looked up on b.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(a), "controller");
        controller.recreate();
        idle();
        FrameEditorActivity b = (FrameEditorActivity) controller.get();
        c = b.findViewById(R.id.sticker_view_container);
        TextView2 text = (TextView2) c.getChildAt(0);
        assertEquals("Hello", text.getTextData().text);
        assertArrayEquals(where, at(text, 0, 0), 0.01f);
        // The entry panel open before still adds its text.
        type(b, "World");
        assertEquals("World", ((TextView2) c.getChildAt(1)).getTextData().text);
        // A selected text tapped opens the edit panel on it.
        drag(c, at(text, 1, 1), at(text, 1, 1));
        drag(c, at(text, 1, 1), at(text, 1, 1));
        assertEquals("Hello", ((EditText) b.findViewById(R.id.edt_text_entry)).getText().toString());
        // The edit changes the same view's text rather than adding one.
        type(b, "Hey");
        assertEquals("Hey", text.getTextData().text);
        assertEquals(2, c.getChildCount());
    }

    @Test
    public void backClosesLayersInTheCommentsOrder() throws Exception {
        FrameEditorActivity a = openEditor(photo(40, 20), null);
        a.onStickerSelected(new StickerItem(0, R.drawable.sticker_2, null), 0);
        a.myClickHandler(a.findViewById(R.id.button_pip_text));
        idle();
        type(a, "Hi");
        ViewGroup c = a.findViewById(R.id.sticker_view_container);
        View sticker = c.getChildAt(0), text = c.getChildAt(1);
        // Moves the text 100 units up, then taps it while selected to open the edit fragment.
        drag(c, at(text, 1, 1), at(text, 1, -99));
        drag(c, at(text, 1, 1), at(text, 1, 1));
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("text_edit_fragment"));
        drag(c, at(sticker, 24, 24), at(sticker, 24, 24));
        a.myClickHandler(a.findViewById(R.id.button_pip_text));
        a.myClickHandler(a.findViewById(R.id.button_pip_sticker));
        idle();

        // Each press closes one layer, newest first: the entry fragment (flipper at child 3), the
        // flipper to child 7 with the edit fragment kept, the edit fragment, then the sticker's
        // selection.
        a.onBackPressed();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("text_entry_fragment"));
        assertEquals(3, a.controlFlipper.getDisplayedChild());
        a.onBackPressed();
        assertEquals(7, a.controlFlipper.getDisplayedChild());
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("text_edit_fragment"));
        a.onBackPressed();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("text_edit_fragment"));
        assertTrue(sticker.isSelected());
        a.onBackPressed();
        assertFalse(sticker.isSelected());
        drag(c, at(text, 1, 1), at(text, 1, 1));
        assertTrue(text.isSelected());
        a.onBackPressed();
        assertFalse(text.isSelected());
        // No press so far has shown a dialog; only with nothing left to close does back show one.
        assertNull(ShadowDialog.getLatestDialog());
        a.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}

/*
 * Tests the overlay list and the adjust panel. Tapping an overlay blends it onto the shown photo,
 * and the panel's light and texture choices, OK, cancel and back either hand the processed photo
 * to the editor or revert the parameters. The panel is an EffectFragment tagged FULL_FRAGMENT
 * whose work runs under a progress dialog, so settle() waits for that dialog to exist and to be
 * closed before each check. What was drawn is read from Robolectric's bitmap descriptions, which
 * name the drawn resources. The last test covers CropInfo's copy, compare, parcel and reset.
 */
package com.fennolor.art.studio.activity;

import static com.fennolor.art.studio.EditorTestSupport.idle;
import static com.fennolor.art.studio.EditorTestSupport.openEditor;
import static com.fennolor.art.studio.EditorTestSupport.photo;
import static com.fennolor.art.studio.EditorTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;

import cas.ghost.in.photo.R;
import com.fennolor.art.studio.adapter.OverlayAdapter;
import com.fennolor.art.studio.adapter.ThumbnailAdapter;
import com.fennolor.art.studio.effect.CropInfo;
import com.fennolor.art.studio.effect.EffectCatalog;
import com.fennolor.art.studio.filter.EffectFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OverlayEffectTest {

    /** What has been drawn on the bitmap (Robolectric's legacy graphics record the draws). */
    static String drawn(android.graphics.Bitmap bitmap) {
        return shadowOf(bitmap).getDescription();
    }

    static View tap(RecyclerView list, int position) {
        // At 2000 by 200 px enough items are laid out for positions up to 2 to have view holders.
        list.measure(MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        list.layout(0, 0, 2000, 200);
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        item.performClick();
        return item;
    }

    static EffectFragment openAdjust(FrameEditorActivity editor) throws Exception {
        editor.myClickHandler(editor.findViewById(R.id.button_pip_adj));
        EffectFragment panel = (EffectFragment) editor.getSupportFragmentManager().findFragmentByTag("FULL_FRAGMENT");
        // The first run has to finish before the panel is checked.
        settle(panel);
        assertTrue(panel.isVisible());
        return panel;
    }

    /** Clicks a button of the panel as its android:onClick does: through the editor. */
    static void click(FrameEditorActivity editor, EffectFragment panel, int id) throws Exception {
        editor.myClickHandler(panel.getView().findViewById(id));
        settle(panel);
    }

    static void settle(EffectFragment panel) throws Exception {
        // The dialog must exist, not merely be absent, so the wait cannot pass before any run has
        // started.
        waitFor(() -> panel.progressDialog != null && !panel.progressDialog.isShowing());
    }

    static RecyclerView list(EffectFragment panel, int id) {
        return (RecyclerView) panel.getView().findViewById(id);
    }

    @Test
    public void overlayTappedInTheListIsBlendedOntoTheShownPhoto() throws Exception {
        FrameEditorActivity editor = openEditor(photo(120, 80), null);
        editor.myClickHandler(editor.findViewById(R.id.button_frame_overlay));
        // The overlay menu is flipper child 0.
        assertEquals(0, editor.controlFlipper.getDisplayedChild());
        tap((RecyclerView) editor.findViewById(R.id.rcv_frame_overlay_list), 1);
        // The blend finishes after the tap returns, so the test polls for processedBitmap.
        waitFor(() -> editor.processedBitmap != null);
        // The blend writes into a new bitmap and leaves originalBitmap as it was.
        assertNotSame(editor.originalBitmap, editor.processedBitmap);
        assertTrue(drawn(editor.processedBitmap).contains("overlay_1"));
    }

    @Test
    public void defaultOverlayExtrasOpenTheOverlayMenuWithItApplied() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("selectedSticker", "_default_overlay");
        // _default_overlay with position 2 opens the overlay menu with item 2 selected and already
        // applied.
        extras.putInt("selectedStickerPos", 2);
        FrameEditorActivity editor = openEditor(photo(120, 80), extras);
        assertEquals(0, editor.controlFlipper.getDisplayedChild());
        RecyclerView list = (RecyclerView) editor.findViewById(R.id.rcv_frame_overlay_list);
        assertEquals(2, ((OverlayAdapter) list.getAdapter()).getSelectedPosition());
        waitFor(() -> editor.processedBitmap != null);
        assertTrue(drawn(editor.processedBitmap).contains("overlay_2"));
    }

    @Test
    public void adjustOkHandsTheProcessedPhotoAndItsParametersToTheEditor() throws Exception {
        FrameEditorActivity editor = openEditor(photo(80, 120), null);
        EffectFragment panel = openAdjust(editor);
        click(editor, panel, R.id.button_light);
        // The light button picks overlay 1.
        assertEquals(1, panel.params.overlayIndex);
        click(editor, panel, R.id.button_texture);
        tap(list(panel, R.id.texture_RecyclerView), 1);
        settle(panel);
        // OK hides the panel and leaves the photo, with both light_1 and texture_1 drawn, in
        // processedBitmap; reopening the panel shows the same parameters.
        click(editor, panel, R.id.button_lib_ok);

        assertTrue(panel.isHidden());
        String shown = drawn(editor.processedBitmap);
        assertTrue(shown, shown.contains("light_1") && shown.contains("texture_1"));
        panel = openAdjust(editor);
        assertEquals(1, panel.params.overlayIndex);
        assertEquals(1, panel.params.textureIndex);
    }

    @Test
    public void backWithAListOpenAndCancelRevertTheParameters() throws Exception {
        FrameEditorActivity editor = openEditor(photo(80, 80), null);
        EffectFragment panel = openAdjust(editor);
        click(editor, panel, R.id.button_texture);
        tap(list(panel, R.id.texture_RecyclerView), 2);
        settle(panel);
        // The first back closes the open texture list and reverts its choice to 0 while the panel
        // stays; the second back hides the panel.
        editor.onBackPressed();
        settle(panel);
        assertEquals(0, panel.params.textureIndex);
        assertTrue(panel.isVisible());
        editor.onBackPressed();
        idle();
        assertTrue(panel.isHidden());

        panel = openAdjust(editor);
        click(editor, panel, R.id.button_texture);
        tap(list(panel, R.id.texture_RecyclerView), 2);
        settle(panel);
        // Cancel reverts the texture to 0 and hides the panel, and the editor is left with no
        // processedBitmap.
        click(editor, panel, R.id.button_lib_cancel);
        assertEquals(0, panel.params.textureIndex);
        assertTrue(panel.isHidden());
        assertNull(editor.processedBitmap);
    }

    @Test
    public void itemsPastTheLimitStayLockedUnlessUnlocked() throws Exception {
        FrameEditorActivity editor = openEditor(photo(80, 80), null);
        EffectFragment panel = openAdjust(editor);
        click(editor, panel, R.id.button_texture);
        RecyclerView list = list(panel, R.id.texture_RecyclerView);
        ((ThumbnailAdapter) list.getAdapter()).limit = 1;
        list.getAdapter().notifyDataSetChanged();
        assertEquals(1f, tap(list, 1).getAlpha(), 0f);
        settle(panel);
        View locked = tap(list, 2);
        assertEquals(0.4f, locked.getAlpha(), 0f);
        // A locked tap still records the index but starts no run.
        assertEquals(2, panel.params.textureIndex);
        assertFalse("a locked item starts no run", panel.progressDialog.isShowing());
        try {
            // The static unlock flag is restored in finally, so other tests see items locked
            // again.
            EffectCatalog.unlocked = true;
            assertEquals(1f, tap(list, 2).getAlpha(), 0f);
            assertTrue(panel.progressDialog.isShowing());
        } finally {
            EffectCatalog.unlocked = false;
        }
        // Waits for the run that the unlocked tap started.
        settle(panel);
    }

    @Test
    public void cropInfoCopiesAreIndependentAndCompareByBothIndexes() {
        CropInfo a = new CropInfo();
        a.overlayIndex = 2;
        // The copy constructor takes both indexes, and changing the copy leaves the original as it
        // was.
        CropInfo b = new CropInfo(a);
        assertFalse(b.isDifferent(a));
        b.textureIndex = 3;
        assertEquals(0, a.textureIndex);
        assertTrue(b.isDifferent(a));
        a.copyFrom(b);
        assertFalse(a.isDifferent(b));
        b.overlayIndex = 0;
        assertTrue(b.isDifferent(a));

        // The parcel is rewound to position 0 before being read back.
        Parcel parcel = Parcel.obtain();
        a.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertFalse(CropInfo.CREATOR.createFromParcel(parcel).isDifferent(a));
        a.reset();
        // After reset the object compares equal to a new one.
        assertFalse(a.isDifferent(new CropInfo()));
    }
}

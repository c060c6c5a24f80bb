/*
 * Drives the frame editor under Robolectric through cropping and saving: the crop screen's aspect
 * buttons, apply, cancel and back, CropView's drag handling, and the save path with its file
 * format choice, failure toast, permission prompts and discard dialog. Each test opens the editor
 * on a 400x300 photo through editor(), which can grant write permission first so a save runs
 * without a prompt. Saved files are looked for in the PhotoFrame folder of external storage
 * through saved(). The intent that starts SaveActivity is read through shown(), which also checks
 * its folder extra.
 */
package com.fennolor.art.studio.activity;

import static com.fennolor.art.studio.EditorTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fennolor.art.studio.e.CropView;
import com.fennolor.art.studio.util.FileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

import cas.ghost.in.photo.R;

@RunWith(RobolectricTestRunner.class)
public class CropSaveTest {
    /**
     * Storage permission the save path checks; a test grants it through the application shadow
     * only when it asks for it.
     */
    static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Opens the editor on a 400x300 photo with no extras; granting before the open means a save
     * click writes at once instead of requesting the permission.
     */
    FrameEditorActivity editor(boolean granted) throws Exception {
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        return openEditor(photo(400, 300), null);
    }

    /**
     * Calls the activity's click handler directly, as the buttons' onClick does, then idles so
     * posted work such as fragment transactions has run before the test looks.
     */
    void click(FrameEditorActivity a, int id) {
        a.myClickHandler(a.findViewById(id));
        idle();
    }

    /**
     * Goes through click() so the fragment transaction has run by the time the fragment tagged
     * crop_fragment is looked up.
     */
    View cropScreen(FrameEditorActivity a) {
        click(a, R.id.button_pip_crop);
        return a.getSupportFragmentManager().findFragmentByTag("crop_fragment").getView();
    }

    /**
     * listFiles gives null when the folder does not exist yet, so that case reads as no file saved
     * instead of failing.
     */
    File[] saved() {
        File[] files = new File(Environment.getExternalStorageDirectory(), "PhotoFrame").listFiles();
        return files == null ? new File[0] : files;
    }

    /**
     * Two bytes are enough to tell the JPEG start marker (FF D8) from the start of the PNG
     * signature (0x89 'P').
     */
    static byte[] head(File f) throws Exception {
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] b = new byte[2];
            in.read(b);
            return b;
        }
    }

    @Test
    public void applyOneToOneCropsASquare() throws Exception {
        FrameEditorActivity a = editor(false);
        View screen = cropScreen(a);
        // button2 picks the 1:1 aspect; on a 400x300 photo the largest square is 300 wide, limited
        // by the height.
        screen.findViewById(R.id.button2).performClick();
        // The CropView has no id of its own and is read as the first child of its container.
        CropView crop = (CropView) ((ViewGroup) screen.findViewById(R.id.crop_view_container)).getChildAt(0);
        assertEquals(300, crop.getRightPos() - crop.getLeftPos());
        screen.findViewById(R.id.button_apply_action).performClick();
        idle();
        // Apply replaces originalBitmap with the 300x300 crop and removes the crop fragment.
        assertEquals(300, a.originalBitmap.getWidth());
        assertEquals(300, a.originalBitmap.getHeight());
        assertNull(a.getSupportFragmentManager().findFragmentByTag("crop_fragment"));
    }

    @Test
    public void cancelAndBackKeepTheSize() throws Exception {
        FrameEditorActivity a = editor(false);
        // Cancel and then back are each tried after a 1:1 pick; both close the crop screen and
        // leave the photo at 400x300.
        cropScreen(a).findViewById(R.id.button2).performClick();
        a.findViewById(R.id.button_cancel_action).performClick();
        idle();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("crop_fragment"));
        cropScreen(a).findViewById(R.id.button2).performClick();
        a.onBackPressed();
        idle();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("crop_fragment"));
        assertEquals(400, a.originalBitmap.getWidth());
        assertEquals(300, a.originalBitmap.getHeight());
    }

    /**
     * The whole gesture is a single move from the start point to the end point, fed straight to
     * onTouchEvent in view coordinates.
     */
    static void drag(CropView v, float fromX, float fromY, float toX, float toY) {
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, toY, 0));
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** Checks the rectangle is inside the 400x300 photo at the aspect, and returns its width. */
    static int check(CropView v, float aspect) {
        int w = v.getRightPos() - v.getLeftPos(), h = v.getBottomPos() - v.getTopPos();
        assertTrue(v.getLeftPos() >= 0 && v.getTopPos() >= 0 && v.getRightPos() <= 400 && v.getBottomPos() <= 300);
        // The tolerance is 2% of the aspect so pixel rounding passes, e.g. an aspect of 1.5
        // accepts 1.47 to 1.53.
        assertEquals(aspect, w / (float) h, aspect * 0.02f);
        return w;
    }

    @Test
    public void rectangleKeepsItsAspectAndStaysInside() throws Exception {
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // The view is built on its own, for a 400x300 photo; the rectangle's positions are read in
        // photo pixels.
        CropView v = new CropView(RuntimeEnvironment.getApplication(), null, 800, 600, photo, 1);
        // With at most 200 px of width the view keeps the photo's 4:3 shape, so it measures 200 *
        // 300 / 400 = 150 high.
        v.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST));
        assertEquals(150, v.getMeasuredHeight());
        v.layout(0, 0, 200, 150); // the photo at half its size on screen
        // Expected aspect for each mode from 1 to 10, read at index mode - 1; modes 4 and 10 both
        // expect 4:3.
        float[] aspects = {1, 1.5f, 2 / 3f, 4 / 3f, 0.75f, 1.25f, 0.8f, 16 / 9f, 9 / 16f, 4 / 3f};
        for (int mode = 1; mode <= 10; mode++) {
            float aspect = aspects[mode - 1];
            v.setMode(mode);
            // Setting a mode starts the rectangle as large as fits: either the full 400 width or
            // the full 300 height.
            assertTrue(check(v, aspect) == 400 || v.getBottomPos() - v.getTopPos() == 300);
            // Touches are in view coordinates, half of photo pixels: rightPos/2, bottomPos/2 is
            // the rectangle's bottom-right corner on screen, and 100,75 is the view centre, photo
            // pixel 200,150.
            drag(v, v.getRightPos() / 2f, v.getBottomPos() / 2f, 100, 75); // a corner inwards
            int w = check(v, aspect);
            // (left + right) / 4 is half the rectangle's centre in photo pixels, i.e. its centre
            // on screen, so this grabs the middle and moves the whole rectangle; dragged far past
            // the top-left it stops at 0,0 with its width kept within a pixel.
            drag(v, (v.getLeftPos() + v.getRightPos()) / 4f, (v.getTopPos() + v.getBottomPos()) / 4f, -500, -500);
            assertEquals(w, check(v, aspect), 1f);
            assertEquals(0, v.getLeftPos() + v.getTopPos());
            // A corner dragged far out grows the rectangle until it meets the photo's right or
            // bottom edge.
            drag(v, v.getRightPos() / 2f, v.getBottomPos() / 2f, 1000, 1000); // a corner far out
            assertTrue(check(v, aspect) == 400 || v.getBottomPos() == 300);
        }
        // Mode 0 keeps no aspect: the corner of the rectangle, now at the top-left, goes to screen
        // point 150,40, which is photo pixel 300,80.
        v.setMode(0);
        drag(v, v.getRightPos() / 2f, v.getBottomPos() / 2f, 150, 40);
        assertEquals(300, v.getRightPos());
        assertEquals(80, v.getBottomPos());
    }

    /** Waits for SaveActivity to open and returns the intent that opens it. */
    static Intent shown(FrameEditorActivity a) throws Exception {
        // Polls because the save finishes after the click returns; peek leaves the intent in place
        // and get then takes it off.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent shown = shadowOf(a).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("/PhotoFrame/", shown.getStringExtra("folder"));
        return shown;
    }

    static File shownFile(FrameEditorActivity a) throws Exception {
        // The saved file's path travels in the imagePath extra.
        return new File(shown(a).getStringExtra("imagePath"));
    }

    /** The permission the editor asked for, its request screen taken off the started list. */
    static ShadowActivity.PermissionsRequest asked(FrameEditorActivity a) {
        // Robolectric records a permission request as a started activity too, so it is taken off
        // and later peeks see only the editor's own starts.
        shadowOf(a).getNextStartedActivity();
        return shadowOf(a).getLastRequestedPermission();
    }

    @Test
    public void saveWritesAJpegAtTheSaveSizeAndShowsIt() throws Exception {
        FrameEditorActivity a = editor(true);
        // Robolectric's Paint starts at alpha 0 where a device's starts at 255: both sliders to full.
        slide(a, R.id.skb_pip_foreground, 255);
        slide(a, R.id.skb_pip_background, 255);
        click(a, R.id.button_save_pip_image);
        Intent shown = shown(a);
        File file = new File(shown.getStringExtra("imagePath"));
        // Exactly one file was written, and it is the one handed to SaveActivity.
        assertArrayEquals(new File[]{file}, saved());
        assertTrue(file.getName().endsWith(".jpg"));
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, head(file));
        Bitmap b = BitmapFactory.decodeFile(file.getPath());
        // The width equals the save dimension FileHelper gives for this editor, within a pixel of
        // rounding, and the 400x300 photo keeps its 4:3 shape when scaled.
        assertEquals(FileHelper.getMaxSaveDimension(a, a.editorView.maxDimension), b.getWidth(), 1);
        assertEquals(4 / 3f, b.getWidth() / (float) b.getHeight(), 0.01f);
        // SaveActivity built from that same intent shows a bitmap of the saved width.
        SaveActivity s = Robolectric.buildActivity(SaveActivity.class, shown).setup().get();
        assertEquals(b.getWidth(), ((BitmapDrawable) ((ImageView) s.findViewById(R.id.image_saved)).getDrawable()).getBitmap().getWidth());
        shadowOf(a).receiveResult(shown, Activity.RESULT_CANCELED, null); // back: the interstitial step, no ad loaded
        assertFalse(a.isFinishing());
    }

    @Test
    public void loweredAlphaSavesAPng() throws Exception {
        FrameEditorActivity a = editor(true);
        slide(a, R.id.skb_pip_foreground, 255);
        // With the background slider at 100 instead of 255 the save writes a PNG, checked by both
        // its name and its signature.
        slide(a, R.id.skb_pip_background, 100);
        click(a, R.id.button_save_pip_image);
        File file = shownFile(a);
        assertTrue(file.getName().endsWith(".png"));
        assertArrayEquals(new byte[]{(byte) 0x89, 'P'}, head(file));
    }

    @Test
    public void aFailedWriteSaysSoAndOpensNothing() throws Exception {
        FrameEditorActivity a = editor(true);
        File folder = new File(Environment.getExternalStorageDirectory(), "PhotoFrame");
        folder.getParentFile().mkdirs();
        // A plain file at the folder's path stops the folder, and so the write, from being made;
        // the parent is created first so createNewFile can succeed.
        assertTrue(folder.createNewFile()); // a file where the folder goes
        click(a, R.id.button_save_pip_image);
        // Either outcome ends the wait, so the asserts below tell which one happened.
        waitFor(() -> ShadowToast.getLatestToast() != null || shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(a.getString(R.string.save_image_error_message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).peekNextStartedActivity());
    }

    @Test
    public void withoutPermissionItAsksAndOnlyAGrantSaves() throws Exception {
        FrameEditorActivity a = editor(false);
        click(a, R.id.button_save_pip_image);
        // Without the grant a save click requests WRITE and nothing else.
        ShadowActivity.PermissionsRequest asked = asked(a);
        assertArrayEquals(new String[]{WRITE}, asked.requestedPermissions);
        // A denial writes no file and opens no screen.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(0, saved().length);
        assertNull(shadowOf(a).peekNextStartedActivity());

        // With a rationale due, the click shows a dialog and requests nothing, so the last request
        // is still the earlier object.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        click(a, R.id.button_save_pip_image);
        assertSame(asked, shadowOf(a).getLastRequestedPermission()); // the rationale comes first
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button of the rationale dialog still requests nothing.
        assertSame(asked, shadowOf(a).getLastRequestedPermission());
        click(a, R.id.button_save_pip_image);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button makes a new request, taken off the started list.
        asked = asked(a);
        // The grant is set on the application before the result is delivered, so the save's own
        // permission check passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(new File[]{shownFile(a)}, saved());
    }

    @Test
    public void discardDialogKeepsLeavesOrSaves() throws Exception {
        FrameEditorActivity a = editor(true);
        // The cancel button opens the discard dialog: negative keeps the editor open, neutral
        // leaves without saving, positive saves and then finishes.
        click(a, R.id.button_cancel_pip_image);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(a.isFinishing());
        a.onBackPressed(); // nothing else to close
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(a.isFinishing());
        assertEquals(0, saved().length);

        // A fresh editor is needed because the first one is finishing; it writes without a prompt
        // because the grant on the application still holds.
        FrameEditorActivity b = openEditor(photo(400, 300), null);
        click(b, R.id.button_cancel_pip_image);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The save completes before the editor finishes, so the test polls for the finish and then
        // counts one file.
        waitFor(b::isFinishing);
        assertEquals(1, saved().length);
    }
}

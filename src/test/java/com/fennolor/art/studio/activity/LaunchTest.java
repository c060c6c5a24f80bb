/*
 * Covers the path from the launcher into the editor: the open button starts a GET_CONTENT pick for
 * images, the picked file's Uri starts FrameEditorActivity, and the editor loads and fits the
 * photo. A second test hands the editor a text file and expects it to close with a message. The
 * editor is built from the exact intent the launcher started, so it reads only what the launcher
 * passed on.
 */
package com.fennolor.art.studio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import cas.ghost.in.photo.R;

import com.fennolor.art.studio.EditorTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void picked_photo_opens_in_the_editor() throws Exception {
        File photo = EditorTestSupport.photo(400, 300);
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        launcher.findViewById(R.id.button_open_photo).performClick();
        // The pick is started for a result, and that request is taken off the list so the result
        // can be delivered to it.
        Intent pick = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // Answering with the file's Uri as data makes the launcher start the editor.
        shadowOf(launcher).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent open = shadowOf(launcher).getNextStartedActivity();
        assertEquals(FrameEditorActivity.class.getName(), open.getComponent().getClassName());
        // The editor is built and set up from that intent, as the system would create it.
        FrameEditorActivity editor = Robolectric.buildActivity(FrameEditorActivity.class, open).setup().get();
        EditorTestSupport.idle();

        assertEquals(400, editor.originalBitmap.getWidth());
        assertEquals(300, editor.originalBitmap.getHeight());
        assertNotNull(editor.editorView.getParent());
        // The photo is fitted to the screen width, centred.
        float[] values = new float[9];
        editor.imageMatrix.getValues(values);
        // values[0] is the matrix's x scale: fitting 400 px to the screen width scales by
        // screenWidth / 400.
        assertEquals(editor.screenWidth / 400f, values[0], 0.001f);
    }

    @Test
    public void a_file_that_is_no_image_closes_the_editor_with_a_message() throws Exception {
        File text = File.createTempFile("notes", ".txt", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileWriter writer = new FileWriter(text)) {
            writer.write("not a picture");
        }
        // As on a device: data that is no image decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Data that decodes to null makes the editor finish during setup and show the loading
        // error message.
        FrameEditorActivity editor = EditorTestSupport.openEditor(text, null);
        assertTrue(editor.isFinishing());
        assertEquals(editor.getString(R.string.save_image_lib_loading_error_message), ShadowToast.getTextOfLatestToast());
    }
}

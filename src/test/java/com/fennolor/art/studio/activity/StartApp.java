/*
 * Runs the app end to end from the command line. main stores the photo path in the start.photo
 * system property and runs the start test through JUnitCore, because JUnitCore builds the test
 * class itself. The test points ServerUrls at a local content server, waits for the launcher to
 * load its shop data, and answers the launcher's pick with the photo. It then builds the editor
 * from the intent the launcher started and prints what the editor shows; the process exit code
 * tells whether the run succeeded.
 */
package com.fennolor.art.studio.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cas.ghost.in.photo.R;

import com.fennolor.art.studio.EditorTestSupport;
import com.fennolor.art.studio.k.ServerUrls;
import com.fennolor.art.studio.util.AppSession;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;

/**
 * The README's start (not one of the tests): serves stubs/content on this machine, starts the
 * launcher under Robolectric, hands it the photo named on the command line as the picked image,
 * follows it into the editor and prints what the editor shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        // args[0] must be given, or this throws before anything runs; the path is made absolute
        // before the test reads it back.
        System.setProperty("start.photo", new File(args[0]).getAbsolutePath());
        // Robolectric is set to instrument the Android classes itself instead of using
        // pre-instrumented jars.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(StartApp.class);
        // Prints each failure's stack trace, then exits with 0 if everything passed and 1
        // otherwise.
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // As on a device: a file that is no image decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        HttpServer server = EditorTestSupport.serveContent();
        // The server's port is read back, so whatever port it bound to is used in the URL.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The app's content requests are pointed at the local server before the launcher starts.
        ServerUrls.getInstance().setUrl(RuntimeEnvironment.getApplication(), url);
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wait holds until AppSession.shopData has been filled, after which the counts can be
        // printed.
        EditorTestSupport.waitFor(() -> AppSession.shopData != null);
        System.out.println("Content server " + url + ": " + AppSession.shopData.getFrames().size() + " frame sets, "
                + AppSession.shopData.getStickers().size() + " sticker sets");

        launcher.findViewById(R.id.button_open_photo).performClick();
        Intent pick = shadowOf(launcher).getNextStartedActivityForResult().intent;
        System.out.println("Launcher asks for a photo: " + pick.getAction() + " " + pick.getType());
        File photo = new File(System.getProperty("start.photo"));
        // The photo's file Uri is delivered as the pick result, which makes the launcher start the
        // editor.
        shadowOf(launcher).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        FrameEditorActivity editor = Robolectric.buildActivity(FrameEditorActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        EditorTestSupport.idle();
        // A photo that does not decode makes the editor finish during setup.
        if (editor.isFinishing()) {
            System.out.println("The editor could not load " + photo + " and closed.");
        } else {
            RectF shown = new RectF(0, 0, editor.originalBitmap.getWidth(), editor.originalBitmap.getHeight());
            // Mapping the bitmap's bounds through imageMatrix gives the size the photo is drawn at
            // on screen, e.g. a 400x300 photo scaled by 1.2 shows 480x360.
            editor.imageMatrix.mapRect(shown);
            System.out.println("Editor on " + photo + " (" + editor.originalBitmap.getWidth() + "x"
                    + editor.originalBitmap.getHeight() + " px), shown at " + Math.round(shown.width()) + "x"
                    + Math.round(shown.height()) + " on a " + editor.screenWidth + "x" + editor.screenHeight + " screen");
            StringBuilder buttons = new StringBuilder();
            ViewGroup footer = editor.findViewById(R.id.square_footer_inner_container);
            // Only visible footer children are listed, and each is read as a Button for its label.
            for (int i = 0; i < footer.getChildCount(); i++) {
                if (footer.getChildAt(i).getVisibility() == View.VISIBLE) {
                    buttons.append(" [").append(((Button) footer.getChildAt(i)).getText()).append(']');
                }
            }
            System.out.println("Footer buttons:" + buttons);
        }
        // stop(0) stops the server at once, without waiting for open exchanges to finish.
        server.stop(0);
    }
}

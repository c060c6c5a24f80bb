/*
 * Helpers for the Robolectric tests. photo writes a two-colour PNG to the cache, and openEditor
 * starts the editor on it with an intent like the launcher's. serveContent serves the files under
 * stubs/content over local HTTP. idle drains the paused main looper, and waitFor repeats that
 * while polling in real time for work on background threads. Tests point ServerUrls at the
 * server's port before loading the shop list.
 */
package com.fennolor.art.studio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.widget.SeekBar;

import com.fennolor.art.studio.activity.FrameEditorActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Shared by the tests: a photo on disk, the editor opened on it, and waiting for background work. */
public final class EditorTestSupport {

    private EditorTestSupport() {
    }

    /** A PNG of the given size: red on the left half, blue on the right. */
    public static File photo(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // Blue starts at width / 2, so an odd width gives the extra column to blue: width 5 makes
        // columns 2 to 4 blue.
        for (int x = width / 2; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, Color.BLUE);
            }
        }
        // createTempFile adds a unique part to the name, so calls never overwrite each other.
        File file = File.createTempFile("photo", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so pixel colours read back exactly.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The editor as the launcher opens it, with any extra extras, created, started and resumed. */
    public static FrameEditorActivity openEditor(File photo, Bundle extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FrameEditorActivity.class);
        intent.putExtra("selectedImagePath", photo.getAbsolutePath());
        // Extras added below are put after these, so they can override selectedImagePath or
        // MAX_SIZE.
        intent.putExtra("MAX_SIZE", 1024);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setup runs create, start, postCreate, resume and visible; idle then runs what those
        // steps posted to the main looper.
        FrameEditorActivity activity = Robolectric.buildActivity(FrameEditorActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** The content server stand-in: the files of stubs/content, served on 127.0.0.1 at a free port. */
    public static HttpServer serveContent() throws Exception {
        final File root = new File("stubs/content").getAbsoluteFile();
        // Port 0 lets the system choose a free port, which callers read from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path resolves under root: /shop.json reads stubs/content/shop.json.
            File file = new File(root, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The exact length is sent up front, so the client sees a known total.
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            // Closing ends the exchange in both cases.
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Moves a seek bar to progress and lets go of it, as a finger does. */
    public static void slide(Activity activity, int id, int progress) {
        SeekBar bar = activity.findViewById(id);
        bar.setProgress(progress);
        // setProgress does not call onStopTrackingTouch, so the test calls it by hand for code
        // that acts on release.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    public static void idle() {
        // In paused looper mode, posted work runs only when the test idles the looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what the main looper has, until the condition holds; fails after a minute. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            // Idling before each check lets main-thread callbacks of background work, such as HTTP
            // responses or onPostExecute, run first.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            // Sleeps briefly so worker threads can progress between polls.
            Thread.sleep(10);
        }
    }
}

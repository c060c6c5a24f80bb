/*
 * Robolectric tests of the shop flow against a local HTTP server serving stubs/content. Before
 * each test the server starts, ServerUrls is pointed at its port and the cached shop list is
 * cleared. The tests then drive the launcher, editor and shop activities and check the downloaded
 * files, results, toasts and dialogs. Helpers load the list, open the shop, tap a row and run a
 * whole purchase from the editor.
 */
package com.fennolor.art.studio;

import static com.fennolor.art.studio.EditorTestSupport.idle;
import static com.fennolor.art.studio.EditorTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import cas.ghost.in.photo.R;

import com.fennolor.art.studio.activity.FrameEditorActivity;
import com.fennolor.art.studio.activity.MainActivity;
import com.fennolor.art.studio.activity.ShopActivity;
import com.fennolor.art.studio.adapter.pattern.PatternAdapter;
import com.fennolor.art.studio.k.ServerUrls;
import com.fennolor.art.studio.sticker.StickerView;
import com.fennolor.art.studio.util.AppSession;
import com.fennolor.art.studio.util.FileHelper;
import com.fennolor.art.studio.util.ShopData;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The shop against the content stand-in of stubs/content, served on this machine by the test. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    private HttpServer server;

    @Before
    public void serve() throws Exception {
        server = EditorTestSupport.serveContent();
        // Stored before any activity starts, so every request in the test reaches this server; the
        // trailing slash lets relative paths such as shop.json be appended.
        ServerUrls.getInstance().setUrl(RuntimeEnvironment.getApplication(),
                "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // Static state outlives a single test, so it is reset here to force a fresh load.
        AppSession.shopData = null;
    }

    @After
    public void stop() {
        // A delay of 0 closes the server at once.
        server.stop(0);
    }

    private static void loadList() throws Exception {
        // Starting the launcher triggers the list load; waitFor lets the HTTP response reach the
        // main looper.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> AppSession.shopData != null);
    }

    private static File set(String type, String path) {
        // type is /f/ or /s/, resolved under the files directory just as the app resolves its own
        // sets.
        return new File(FileHelper.getFolder(RuntimeEnvironment.getApplication(), type), path);
    }

    private static ShopActivity openShop(Intent intent) {
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, intent).setup().get();
        idle();
        return shop;
    }

    private static void tap(ShopActivity shop, int position) {
        RecyclerView list = shop.findViewById(R.id.rcv_fragment_sticker_frame_pager);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so only
        // visible positions can be tapped.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** Taps the editor's shop button, then the set at position; hands the shop's result to the editor. */
    private static Intent buy(FrameEditorActivity editor, int buttonId, int position) throws Exception {
        editor.myClickHandler(editor.findViewById(buttonId));
        // Robolectric records the started intent rather than launching it, so the shop is built
        // from that record.
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        ShopActivity shop = openShop(started.intent);
        tap(shop, position);
        // The shop finishes on its own once the download and unpack complete.
        waitFor(shop::isFinishing);
        Intent data = shadowOf(shop).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(shop).getResultCode());
        assertTrue(data.getBooleanExtra("is_download_completed", false));
        assertEquals("Download completed", ShadowToast.getTextOfLatestToast());
        // Delivered by hand with the recorded request code, as the system would on return.
        editor.onActivityResult(started.requestCode, Activity.RESULT_OK, data);
        idle();
        return data;
    }

    @Test
    public void launcherLoadsTheShopList() throws Exception {
        loadList();
        // The expected values follow stubs/content/shop.json.
        assertEquals(2, AppSession.shopData.getFrames().size());
        assertEquals("frame_cool", AppSession.shopData.getFrames().get(1).name);
        assertEquals("Round stickers", AppSession.shopData.getStickers().get(0).title);
        assertEquals("sets/sticker_angular.zip", AppSession.shopData.getStickers().get(1).zip);
    }

    @Test
    public void frameSetIsDownloadedListedAndApplied() throws Exception {
        loadList();
        FrameEditorActivity editor = EditorTestSupport.openEditor(EditorTestSupport.photo(200, 150), null);
        // Number of pattern items before the purchase, read from a private field; the new set
        // should add exactly one.
        int packs = ((PatternAdapter) ReflectionHelpers.getField(editor, "patternAdapter")).patternListAdapter.getItemCount();

        Intent data = buy(editor, R.id.button_collage_pattern_download, 0);

        // is_use_sticker carries the set's first image by sorted name.
        assertEquals(set("/f/", "frame_warm/frame_warm_1.png").getAbsolutePath(), data.getStringExtra("is_use_sticker"));
        assertTrue(set("/f/", "frame_warm/frame_warm_2.png").isFile());
        // The cover picture sits beside the set folder, named after the set plus .png.
        assertTrue(set("/f/", "frame_warm.png").isFile());
        PatternAdapter patterns = ReflectionHelpers.getField(editor, "patternAdapter");
        assertEquals(packs + 1, patterns.patternListAdapter.getItemCount());
        // The editor's selected frame must be the one just downloaded, checked by a known pixel
        // colour of the set's image.
        assertEquals(Color.rgb(220, 40, 40), patterns.selectedBitmap.getPixel(0, 0));
    }

    @Test
    public void stickerSetIsDownloadedAndPlaced() throws Exception {
        loadList();
        FrameEditorActivity editor = EditorTestSupport.openEditor(EditorTestSupport.photo(200, 150), null);
        ViewGroup stickers = editor.findViewById(R.id.sticker_view_container);
        // Number of stickers already placed, so the new one appears at that child index.
        int placed = stickers.getChildCount();

        Intent data = buy(editor, R.id.rlt_fragment_sticker_shop, 1);

        assertEquals(set("/s/", "sticker_angular/sticker_angular_1.png").getAbsolutePath(), data.getStringExtra("is_use_sticker"));
        assertEquals(placed + 1, stickers.getChildCount());
        StickerView sticker = (StickerView) stickers.getChildAt(placed);
        // The centre pixel confirms that the image came from the downloaded set.
        assertEquals(Color.rgb(40, 160, 60), sticker.bitmap.getPixel(sticker.bitmap.getWidth() / 2, sticker.bitmap.getHeight() / 2));
    }

    @Test
    public void editorOffersNoShopWithoutTheList() throws Exception {
        // Without loadList, shopData stays null, so the editor must refuse to open the shop.
        FrameEditorActivity editor = EditorTestSupport.openEditor(EditorTestSupport.photo(200, 150), null);
        editor.myClickHandler(editor.findViewById(R.id.button_collage_pattern_download));
        assertEquals("No connection to the shop", ShadowToast.getTextOfLatestToast());
        // Null means no activity was started.
        assertNull(shadowOf(editor).getNextStartedActivityForResult());

        // An empty but valid list makes the shop show its no-data view.
        AppSession.shopData = new ShopData("{frames: [], stickers: []}");
        View noData = openShop(new Intent().putExtra("is_frame_shop", false)).findViewById(R.id.rlt_fragment_sticker_no_data);
        assertEquals(View.VISIBLE, noData.getVisibility());
    }

    @Test
    public void cancelWhileUnpackingRemovesTheSet() throws Exception {
        List<Runnable> unpacking = new ArrayList<>();
        // Tasks of the paused AsyncTask shadow are collected instead of run, so the test decides
        // when unpacking starts.
        ShadowPausedAsyncTask.overrideExecutor(unpacking::add);
        loadList();
        ShopActivity shop = openShop(new Intent().putExtra("is_frame_shop", true));
        // Position 1 is frame_cool in the served list.
        tap(shop, 1);
        File beside = set("/f/", "frame_cool.png");
        long size = new File("stubs/content/sets/frame_cool.png").length();
        // Waits until the unpack task is queued and the cover picture is written at its full size.
        waitFor(() -> !unpacking.isEmpty() && beside.length() == size);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The queued unpack runs only after the cancel, so the set folder must still be removed.
        unpacking.get(0).run();
        waitFor(() -> !set("/f/", "frame_cool").exists());

        // A cancel leaves no files, closes the dialog, keeps the shop open and shows no toast.
        assertFalse(beside.exists());
        assertFalse(dialog.isShowing());
        assertFalse(shop.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedDownloadAndNonZipShowFailure() throws Exception {
        // gone names files the server lacks, which gives 404; bad uses the shop list as its zip,
        // which is a file that is not a zip.
        AppSession.shopData = new ShopData("{stickers: [], frames: ["
                + "{name: gone, title: Gone, file: 'sets/gone.png', zip: 'sets/gone.zip'},"
                + "{name: bad, title: Bad, file: 'sets/bad.png', zip: 'shop.json'}]}");
        ShopActivity shop = openShop(new Intent().putExtra("is_frame_shop", true));
        for (int position = 0; position < 2; position++) {
            // The toast is reset for each row, so each wait sees only that row's failure.
            ShadowToast.reset();
            tap(shop, position);
            waitFor(() -> "Download failed".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        assertFalse(shop.isFinishing());
        // The bad set's folder holds only bad.io, so nothing was unpacked from the non-zip.
        assertTrue(set("/f/", "bad/bad.io").isFile());
        assertEquals(1, set("/f/", "bad").list().length);
    }
}

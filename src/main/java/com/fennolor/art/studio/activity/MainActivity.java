/*
 * Lets the user pick a photo through a get-content chooser and opens FrameEditorActivity on it
 * with a file path and MAX_SIZE, while onCreate starts loading the shop data. Picked content that
 * is not a file uri is first copied into the cache, so the editor always receives a path.
 */
package com.fennolor.art.studio.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import cas.ghost.in.photo.R;

import com.fennolor.art.studio.util.AppSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The start: loads the shop list and lets the user pick a photo, which opens the editor.
 */
public class MainActivity extends FragmentActivity {
    static final int REQUEST_PICK_PHOTO = 1;
    /**
     * Sent with every opened photo as the MAX_SIZE extra.
     */
    static final int MAX_SIZE = 1280;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AppSession.loadShopData(this);
    }

    public void openPhoto(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or a result without a uri, opens nothing.
        if (requestCode == REQUEST_PICK_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Intent intent = new Intent(this, FrameEditorActivity.class);
            intent.putExtra("selectedImagePath", toPath(data.getData()));
            intent.putExtra("MAX_SIZE", MAX_SIZE);
            startActivity(intent);
        }
    }

    /**
     * A file uri gives its path; other content is copied to the cache first. An unreadable uri
     * gives a path that the editor reports as a loading error.
     */
    private String toPath(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Always the same cache file, so each new pick overwrites the previous copy.
        File copy = new File(getCacheDir(), "picked_photo");
        // Both streams are closed by try-with-resources. A null stream from openInputStream ends
        // in the NullPointerException caught below.
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
        } catch (IOException | NullPointerException e) {
            // The partial or empty copy is removed, so the path returned below names no file.
            copy.delete();
        }
        return copy.getAbsolutePath();
    }
}

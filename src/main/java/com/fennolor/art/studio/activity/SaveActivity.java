/*
 * Displays the saved image decoded from the imagePath extra, and fills the save_image_message
 * format string with the folder extra.
 */
package com.fennolor.art.studio.activity;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import cas.ghost.in.photo.R;

/** Shows the image the editor saved, and where it went. */
public class SaveActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The photo is decoded at full size. A null bitmap from an unreadable path leaves the
        // image view blank.
        setContentView(R.layout.activity_save);
        ((ImageView) findViewById(R.id.image_saved)).setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("imagePath")));
        ((TextView) findViewById(R.id.text_saved)).setText(String.format(getString(R.string.save_image_message), getIntent().getStringExtra("folder")));
    }
}

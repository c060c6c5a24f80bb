/*
 * Adapts FilterFragment into a panel driven by the editor. setSource loads the photo and copies
 * the parameters into both the working and the saved set, then shows the unprocessed photo at
 * once. Each finished render replaces the preview through the callback set in the constructor.
 * Button clicks go to FilterFragment's handler first, and only then to EffectCallback, so the
 * editor sees the state after that handler has run.
 */
package com.fennolor.art.studio.filter;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import cas.ghost.in.photo.R;
import com.fennolor.art.studio.effect.CropInfo;

/**
 * The editor's adjust panel: the filter screen on the editor's photo, showing the processed photo
 * while adjusting. OK hands the processed photo and its parameters to the editor; cancel reports
 * the cancel after the filter screen has reverted the parameters.
 */
public class EffectFragment extends FilterFragment {
    private EffectCallback effectCallback;

    public EffectFragment() {
        // The menu bar (light, texture) is the navigation, hidden on a plain filter screen.
        setNavigationVisible(true);
        // Every bitmap the filter finishes rendering goes straight to the preview.
        setCallback(new BitmapCallback() {
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                showPreview(bitmap);
            }
        });
    }

    /** Starts from the editor's photo and parameters, and renders them when the panel is added. */
    public void setSource(Bitmap bitmap, CropInfo info) {
        setSourceBitmap(bitmap);
        // params can still be null when setSource is called early, so it is created before the
        // copy.
        if (params == null) {
            params = new CropInfo();
        }
        // The choices are copied into both the working and the saved set, so cancel reverts to the
        // editor's own choices.
        params.copyFrom(info);
        savedParams.copyFrom(info);
        syncAdapters();
        // The unprocessed photo is shown at once, so the panel is not blank while rendering runs.
        showPreview(bitmap);
        if (isAdded()) {
            startProcessing();
        }
    }

    void showPreview(Bitmap bitmap) {
        // Before the view exists there is no preview to update, so the call does nothing.
        if (getView() != null) {
            ImageView preview = (ImageView) getView().findViewById(R.id.effect_preview);
            preview.setImageBitmap(bitmap);
            preview.invalidate();
        }
    }

    public void setEffectCallback(EffectCallback callback) {
        effectCallback = callback;
    }

    public void myClickHandler(View view) {
        int id = view.getId();
        // The filter screen's own handler runs first; on cancel it has already reverted the
        // parameters by the time the callback hears of it.
        myClickHandler(id);
        if (effectCallback != null && id == R.id.button_lib_ok) {
            // A copy of the parameters is handed over, so later edits in this panel don't change
            // what the editor keeps.
            effectCallback.onEffectApplied(processedBitmap, new CropInfo(params));
        } else if (effectCallback != null && id == R.id.button_lib_cancel) {
            effectCallback.onEffectCancelled();
        }
    }

    /** True when a list was open: its edits are reverted and the menu bar shows again. */
    public boolean onBackPressed() {
        return handleBack();
    }

    public interface EffectCallback {
        void onEffectApplied(Bitmap bitmap, CropInfo info);

        void onEffectCancelled();
    }

    public interface LibraryDataListener {
    }

    public interface LibraryStateListener {
        void onMenuChanged(int menu);
    }
}

/*
 * Wraps a horizontal ProgressDialog for a download. The constructor fixes the bar at 0 to 100 and
 * stops the back key and outside taps from closing it, so the dialog stays until the cancel button
 * set through setCancelClickListener is pressed or dismiss is called. Callers set the title,
 * progress and text, then call show, and call dismiss when done.
 */
package com.fennolor.art.studio.i;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A download's progress: a bar out of 100, a line of text under the title, and a cancel button.
 */
public class ProgressDialogWrapper {

    private final ProgressDialog dialog;

    public ProgressDialogWrapper(Context context) {
        dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Progress values are percentages, so a byte count must be scaled first: 512 of 2048 bytes
        // is 25.
        dialog.setMax(100);
        // Not cancelable, so only dismiss or the negative button's listener ends the dialog.
        dialog.setCancelable(false);
        // Set before show so the text line is laid out.
        dialog.setMessage("");
    }

    public void setTitle(String title) {
        dialog.setTitle(title);
    }

    public void setProgress(int progress) {
        dialog.setProgress(progress);
    }

    public void setProgressText(String text) {
        dialog.setMessage(text);
    }

    public void setCancelClickListener(DialogInterface.OnClickListener listener) {
        // The label is the platform's cancel string; a later call replaces the listener, because
        // the negative slot holds only one.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, dialog.getContext().getString(android.R.string.cancel), listener);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}

/*
 * Runs a save behind the write-storage permission. If the permission is held,
 * startSaveWithPermissionCheck saves at once. Otherwise it remembers the action and asks, first
 * showing FrameEditorActivity's rationale dialog when the system says one is due. The activity
 * must pass its permission results to onRequestPermissionsResult, which starts the remembered save
 * on a grant.
 */
package com.fennolor.art.studio.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import permissions.dispatcher.PermissionRequest;

/** The storage permission step before FrameEditorActivity saves. */
final class ActivityShare {
    private static final int REQUEST_SAVE = 11;
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /** The action of the save waiting for the user's answer. */
    private static int pendingAction;

    private ActivityShare() {
    }

    static void startSaveWithPermissionCheck(final FrameEditorActivity activity, int action) {
        if (ContextCompat.checkSelfPermission(activity, PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED) {
            activity.startSave(action);
            return;
        }
        // Stored before asking so that the result callback can start the same save; each new
        // request overwrites it.
        pendingAction = action;
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, PERMISSIONS[0])) {
            activity.showPermissionDialog(new PermissionRequest() {
                @Override
                public void proceed() {
                    ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_SAVE);
                }

                // Cancelling leaves the save undone and sends no permission request.
                @Override
                public void cancel() {
                }
            });
        } else {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_SAVE);
        }
    }

    static void onRequestPermissionsResult(FrameEditorActivity activity, int requestCode, int[] grantResults) {
        // A denial, or an empty result array from an interrupted request, starts nothing.
        if (requestCode == REQUEST_SAVE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            activity.startSave(pendingAction);
        }
    }
}

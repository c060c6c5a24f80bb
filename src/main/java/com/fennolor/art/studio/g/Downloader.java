/*
 * Downloads a set's packed file into its own folder under "/f/" for frames or "/s/" for stickers,
 * showing a progress dialog. It also fetches a second file from fileUrl into the type folder. Once
 * the packed file arrives, a ListFetchTask lists the extracted files on a background thread and
 * passes them to the Callback. Any failure calls onFailure, shows a toast unless the user
 * cancelled, and dismisses the dialog. A shared AtomicBoolean links the dialog's cancel button to
 * the list task. If the destination cannot be created, nothing is shown and no callback runs.
 */
package com.fennolor.art.studio.g;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import cas.ghost.in.photo.R;

import com.fennolor.art.studio.util.FileHelper;
import com.fennolor.art.studio.i.ProgressDialogWrapper;
import com.fennolor.art.studio.j.FileNames;
import com.fennolor.art.studio.k.ServerUrls;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads a packed sticker or frame set and lists the files extracted from it.
 */

public class Downloader {
    /**
     * Used only for the completion toast; the context parameter of download drives the requests,
     * dialog and failure toasts.
     */
    private Context context;

    public Downloader(Context context) {
        this.context = context;
    }

    /**
     * Callback interface
     */
    public interface Callback {
        /**
         * @param filenames names of the extracted files
         */
        void onSuccess(List<String> filenames);
        void onFailure();
    }

    /**
     * Downloads the packed file, then lists the files inside it, returns result as list of filenames
     * @param context context for the dialog and messages
     * @param fileUrl address of the file stored next to the packed file
     * @param zipUrl address of the packed file
     * @param title text shown in the progress dialog
     * @param setName name of the set
     * @param callback callback
     * @param isFrame true if frame set, false for sticker set
     */


    public void download(final Context context, final String fileUrl, final String zipUrl, String title,
               final String setName, final Callback callback, boolean isFrame) {




        String folderType = isFrame
                ?
                "/f/"
                :
                "/s/";

        // The packed file is saved as setName plus ".io" inside folderType plus setName, and its
        // parent folder later becomes the extraction location.
        final File destination = FileHelper.createFile(setName + ".io",
                this.context,
                folderType + setName,
                "");

        // Shared by the dialog's click handler on the UI thread and the list task's background
        // work, hence atomic.
        final AtomicBoolean cancelled = new AtomicBoolean(false);

        if (destination != null && destination.getParentFile().isDirectory()) {
            final File output = FileHelper.createFile(FileNames.getFileName(setName),
                    context,
                    folderType,
                    "");

            final ProgressDialogWrapper progressDialog = new ProgressDialogWrapper(context);
            progressDialog.setTitle(title);
            progressDialog.setProgress(0);
            progressDialog.setCancelClickListener(
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Only the first cancel click cancels the requests tied to this
                            // context; later clicks just keep the flag set.
                            if (!cancelled.get()) {
                                RequestHelper.cancelRequests(context);
                            }

                            cancelled.set(true);
                        }
                    });

            progressDialog.show();

            // Both handlers are empty, so this second request never affects the dialog or the
            // callback.
            RequestHelper.get(context,fileUrl,null,new FileAsyncHttpResponseHandler(output) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                }
            });

            // start downloading the packed file
            RequestHelper.get(context, zipUrl, null, new FileAsyncHttpResponseHandler(destination) {
                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    // An unknown or zero total would divide by zero. For example, 512000 of
                    // 2048000 bytes gives (int)25.0 = 25 percent.
                    if (totalSize > 0) {
                        progressDialog.setProgress((int)(100.0F * bytesWritten / totalSize));
                    }

                    progressDialog.setProgressText(FileHelper.formatProgress(bytesWritten, totalSize));
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    // Keeps everything up to and including the last separator. For example,
                    // ".../s/cats/cats.io" gives ".../s/cats/", the folder the list task extracts
                    // into.
                    String absolutePath = file.getAbsolutePath();

                    // get parent folder path
                    final String unzipLocation = absolutePath.substring(0, absolutePath.lastIndexOf(File.separator) + 1);

                    ListFetchTask listFetchTask = new ListFetchTask();
                    listFetchTask.setCancelFlag(cancelled);
                    listFetchTask.setCallback(
                            new ListFetchTask.Callback() {
                                @Override
                                public void onSuccess(List<String> list) {
                                    if (callback != null) {
                                        // A null list counts as a failure, so the success toast is
                                        // not shown.
                                        if (list == null) {
                                            callback.onFailure();
                                        }
                                        else {
                                            if (Downloader.this.context != null) {
                                                Toast.makeText(Downloader.this.context, Downloader.this.context.getString(R.string.download_completed), Toast.LENGTH_SHORT).show();
                                            }

                                            callback.onSuccess(list);
                                        }
                                    }

                                    // Dismissed after the callback has run, whether or not a
                                    // callback was given.
                                    progressDialog.dismiss();
                                }

                                @Override
                                public void onFailure() {
                                    if (callback != null) {
                                        callback.onFailure();
                                    }

                                    // After a cancel, the failure is silent and the second file
                                    // and extraction folder go to FileHelper.cleanUp. Otherwise
                                    // the user sees a failure toast.
                                    if (cancelled.get()) {
                                        FileHelper.cleanUp(output, unzipLocation);
                                    }
                                    else {
                                        if (context != null) {
                                            Toast.makeText(context, R.string.download_failure, Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    progressDialog.dismiss();
                                }
                            });
                    // The order must match doInBackground: server URL, extraction folder, packed
                    // file name.
                    listFetchTask.execute(
                            ServerUrls.getInstance().getUrl(context),
                            unzipLocation,
                            setName + ".io");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    // A failed packed-file download never starts the list task and leaves any
                    // partial files in place.
                    if (callback != null) {
                        callback.onFailure();
                    }

                    if (context != null) {
                        Toast.makeText(context, R.string.download_failure, Toast.LENGTH_SHORT).show();
                    }

                    progressDialog.dismiss();
                }
            });
        }
    }
}

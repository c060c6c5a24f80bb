/*
 * Static helpers around the app's private files directory and the device. Downloaded sets live as
 * sub-folders under /f/ or /s/: createFile places a download, loadFileList unpacks it,
 * listSetImages lists the result for the editor, and cleanUp removes a cancelled one. The
 * remaining methods are small device queries.
 */
package com.fennolor.art.studio.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * File, storage and device helpers shared by the editor and the shop.
 */
public class FileHelper {

    /**
     * Folder of the app's own storage; "/f/" holds the downloaded frame sets and "/s/" the sticker
     * sets, one sub-folder each.
     */
    public static File getFolder(Context context, String folder) {
        // The folder starts with a slash, yet File(parent, child) still resolves it under the
        // files directory, giving files/f.
        return new File(context.getFilesDir(), folder);
    }

    /**
     * The images (*.png, *.jpg) of each set under folder ("/f/" or "/s/"), sets and images by name;
     * a set holding none is left out.
     */
    public static List<File[]> listSetImages(Context context, String folder) {
        List<File[]> sets = new ArrayList<>();
        // listFiles returns null for a missing or unreadable folder, which yields an empty list.
        File[] dirs = getFolder(context, folder).listFiles(File::isDirectory);
        if (dirs != null) {
            // Sorted by path, which in one folder means by name, so the order is stable from call
            // to call.
            Arrays.sort(dirs);
            for (File dir : dirs) {
                // Case-insensitive, so .PNG and .Jpg count; Locale.US keeps the lowercasing the
                // same in every device language.
                File[] images = dir.listFiles((parent, name) -> name.toLowerCase(Locale.US).endsWith(".png")
                        || name.toLowerCase(Locale.US).endsWith(".jpg"));
                // A folder holding only a zip, or nothing, is skipped, so every entry has at least
                // one image.
                if (images != null && images.length > 0) {
                    Arrays.sort(images);
                    sets.add(images);
                }
            }
        }
        return sets;
    }

    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // 0 when the platform has no such dimension resource.
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public static Uri getUriForFile(Context context, File file, boolean shared) {
        return Uri.fromFile(file);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service or no active network both read as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Called each time a frame is applied; the app keeps nothing about it.
     */
    public static void onFrameApplied(Context context) {
    }

    /**
     * The long side of a saved picture in pixels.
     */
    public static int getMaxSaveDimension(Context context, float maxDimension) {
        return (int) maxDimension;
    }

    /**
     * A file named name + extension in the given folder of the app's own storage, the folder made;
     * null when it cannot be made.
     */
    public static File createFile(String name, Context context, String folder, String extension) {
        File dir = getFolder(context, folder);
        // isDirectory comes first because mkdirs returns false for a folder that already exists; a
        // plain file of that name makes both fail, giving null.
        return dir.isDirectory() || dir.mkdirs() ? new File(dir, name + extension) : null;
    }

    /**
     * Bytes written, and of how many when the size is known, in KB.
     */
    public static String formatProgress(float written, float total) {
        // Divides by 1024 with one decimal: 1536 of 4096 bytes gives "1.5 / 4.0 KB". A total of 0
        // or less means unknown and shows only the written part.
        return total > 0
                ? String.format(Locale.US, "%.1f / %.1f KB", written / 1024, total / 1024)
                : String.format(Locale.US, "%.1f KB", written / 1024);
    }

    /**
     * Removes a cancelled download: the file beside the set and the set's folder with all in it.
     */
    public static void cleanUp(File file, String folder) {
        // Results are ignored, so a missing file is no error.
        file.delete();
        // folder is a full path string, not one relative to the files directory.
        delete(new File(folder));
    }

    /**
     * Depth-first, because a directory must be empty before it can be deleted; for a plain file
     * listFiles is null, so only that file is removed.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Unpacks the packed set folder + packedName (a zip) into folder and returns the absolute paths
     * of the files taken out of it; null when cancelFlag is set meanwhile. The server's
     * address, url, is not needed to unpack.
     */
    public static List<String> loadFileList(String url, String folder, String packedName, AtomicBoolean cancelFlag)
            throws ZipException {
        // The archive must already sit in folder; one that cannot be read as a zip throws
        // ZipException.
        ZipFile zipFile = new ZipFile(new File(folder, packedName));
        List<String> files = new ArrayList<>();
        for (Object item : zipFile.getFileHeaders()) {
            FileHeader header = (FileHeader) item;
            // Folder entries add nothing to the list.
            if (!header.isDirectory()) {
                zipFile.extractFile(header, folder);
                // Built from the entry name, so nested entries keep their sub-folders: a/b.png
                // gives folder/a/b.png.
                files.add(new File(folder, header.getFileName()).getAbsolutePath());
            }
            // Checked after each entry, so a cancel stops after the current file; files already
            // extracted stay for the caller to remove, for instance with cleanUp.
            if (cancelFlag != null && cancelFlag.get()) {
                return null;
            }
        }
        return files;
    }
}

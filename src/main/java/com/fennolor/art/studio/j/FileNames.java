/*
 * Derives the local file name of a set's cover picture from the set name: frame_warm gives
 * frame_warm.png.
 */
package com.fennolor.art.studio.j;

/**
 * Local names of a shop set's files.
 */
public class FileNames {

    /**
     * The file downloaded beside the packed set (its cover picture).
     */
    public static String getFileName(String set) {
        return set + ".png";
    }
}

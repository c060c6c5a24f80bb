/*
 * Parses the shop list JSON once, in the constructor, into two lists of ShopSet: frames and
 * stickers. A missing key or a wrong type throws JSONException, so a ShopData exists only for a
 * list that parsed completely.
 */
package com.fennolor.art.studio.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The sets the content server offers, from its shop list:
 * {"frames": [set...], "stickers": [set...]}, each set {"name", "title", "file", "zip"}.
 */
public class ShopData {

    /** One set: its name (also its folder), the title shown, and the addresses of the file beside it and of its packed file. */
    public static class ShopSet {
        public final String name;
        public final String title;
        public final String file;
        public final String zip;

        ShopSet(JSONObject json) throws JSONException {
            // All four keys are required; a missing one throws.
            name = json.getString("name");
            title = json.getString("title");
            file = json.getString("file");
            zip = json.getString("zip");
        }
    }

    private final List<ShopSet> frames;
    private final List<ShopSet> stickers;

    public ShopData(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        // Both arrays must be present, even if empty: {frames: [], stickers: []} gives two empty
        // lists. org.json also accepts the unquoted names the tests use.
        frames = parse(root.getJSONArray("frames"));
        stickers = parse(root.getJSONArray("stickers"));
    }

    private static List<ShopSet> parse(JSONArray array) throws JSONException {
        List<ShopSet> sets = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // One bad entry aborts the whole parse; the list keeps the array's order.
            sets.add(new ShopSet(array.getJSONObject(i)));
        }
        return sets;
    }

    public List<ShopSet> getFrames() {
        // Returns the list itself, not a copy, so callers share it and can change it.
        return frames;
    }

    public List<ShopSet> getStickers() {
        return stickers;
    }
}

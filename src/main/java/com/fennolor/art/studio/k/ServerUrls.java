/*
 * Keeps the content server's base address in the default shared preferences, so it survives
 * restarts and can be changed at runtime, as the tests do; getUrl falls back to the bundled
 * resource when nothing is stored.
 */
package com.fennolor.art.studio.k;

import android.content.Context;
import android.preference.PreferenceManager;

import cas.ghost.in.photo.R;

/**
 * The content server's address, ending in "/": the setting "server_url", by default R.string.server_url.
 */
public class ServerUrls {

    private static final String KEY = "server_url";
    /**
     * Eager singleton that holds no state; everything lives in the preferences.
     */
    private static final ServerUrls instance = new ServerUrls();

    public static ServerUrls getInstance() {
        return instance;
    }

    public String getUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY, context.getString(R.string.server_url));
    }

    public void setUrl(Context context, String url) {
        // apply writes to disk later, but the in-memory preferences change at once, so the next
        // getUrl already sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY, url).apply();
    }
}

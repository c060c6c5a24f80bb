/*
 * Process-wide state: the parsed shop list in a static field, filled by the asynchronous request
 * in loadShopData. Readers must treat null as not yet loaded or failed.
 */
package com.fennolor.art.studio.util;

import android.content.Context;

import com.fennolor.art.studio.g.RequestHelper;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;

/**
 * What the app holds while it runs: the shop list, null until it has loaded.
 */
public class AppSession {

    /** Path of the shop list on the content server. */
    private static final String SHOP_LIST = "shop.json";

    /**
     * Written only on a successful parse, so a failed or unparsable response keeps the earlier
     * value, which is null on first start.
     */
    public static ShopData shopData;

    /**
     * Loads the shop list from the content server into shopData; called when the app starts.
     */
    public static void loadShopData(Context context) {
        // Returns at once and the handler runs later, so shopData is still null right after this
        // call.
        RequestHelper.get(context, SHOP_LIST, null, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    shopData = new ShopData(responseString);
                } catch (JSONException e) {
                    // not a shop list: it stays unloaded
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }
        });
    }
}

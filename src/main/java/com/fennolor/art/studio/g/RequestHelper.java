package com.fennolor.art.studio.g;

import android.content.Context;

import com.fennolor.art.studio.k.ServerUrls;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.net.URI;

/**
 * Requests to the content server; relative addresses are taken from its address.
 */
public class RequestHelper {

    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static void get(Context context, String url, RequestParams params, ResponseHandlerInterface handler) {
        String absolute = URI.create(ServerUrls.getInstance().getUrl(context)).resolve(url).toString();
        client.get(context, absolute, params, handler);
    }

    public static void cancelRequests(Context context) {
        client.cancelRequests(context, true);
    }
}

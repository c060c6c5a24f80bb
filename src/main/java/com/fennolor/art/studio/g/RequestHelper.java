/*
 * Sends GET requests through one shared AsyncHttpClient and resolves relative addresses against
 * the address ServerUrls returns for the context. Each request's handle is recorded under its
 * context in a weakly keyed map. cancelRequests takes a context's list out of the map and cancels
 * those requests still running, and a later get starts a new list.
 */
package com.fennolor.art.studio.g;

import android.content.Context;

import com.fennolor.art.studio.k.ServerUrls;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Requests to the content server; relative addresses are taken from its address.
 */
public class RequestHelper {

    /**
     * A single client serves every request from every context.
     */
    private static final AsyncHttpClient client = new AsyncHttpClient();
    /** Each context's requests, so that its own can be cancelled. */
    private static final Map<Context, List<RequestHandle>> requests = new WeakHashMap<>();

    public static void get(Context context, String url, RequestParams params, ResponseHandlerInterface handler) {
        // java.net.URI resolution: an absolute url is kept as it is, and a relative one replaces
        // the base's last path segment unless the base ends with a slash.
        String absolute = URI.create(ServerUrls.getInstance().getUrl(context)).resolve(url).toString();
        RequestHandle handle = client.get(absolute, params, handler);
        // The map is shared between callers, so lookup, creation and adding happen under one lock.
        // A context's list keeps growing until cancelRequests removes it.
        synchronized (requests) {
            if (!requests.containsKey(context)) {
                requests.put(context, new ArrayList<RequestHandle>());
            }
            requests.get(context).add(handle);
        }
    }

    /**
     * Cancels the context's requests still running. Finished ones are left alone: aborting one of
     * those can shut down the pooled connection that a later request is using by then.
     */
    public static void cancelRequests(Context context) {
        List<RequestHandle> list;
        synchronized (requests) {
            // The list is removed under the lock and cancelled outside it, so a slow cancel never
            // holds up other callers.
            list = requests.remove(context);
        }
        if (list != null) {
            for (RequestHandle handle : list) {
                if (!handle.isFinished()) {
                    // true allows a request that is already running to be interrupted.
                    handle.cancel(true);
                }
            }
        }
    }
}

/*
 * Lazily creates one shared Volley RequestQueue on the first getInstance call, using
 * MyApplication's context and turning off Volley's debug logging. Later calls return that same
 * instance.
 */
package com.calretia.rootin.network;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.calretia.rootin.application.MyApplication;

public final class VolleyManager {
    public RequestQueue requestQueue;

    private static VolleyManager instance = null;

    private VolleyManager() {
        requestQueue = Volley.newRequestQueue(MyApplication.getContext());
        VolleyLog.DEBUG=false;
    }

    public static VolleyManager getInstance() {
        if (instance == null) {
            instance = new VolleyManager();
        }

        return instance;
    }
}

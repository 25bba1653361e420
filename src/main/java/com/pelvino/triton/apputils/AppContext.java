package com.pelvino.triton.apputils;

import android.content.Context;

/**
 * Holds the application context for helpers that are called without one (AppUtils). MainActivity
 * sets it in onCreate; until then getContext returns null.
 */
public class AppContext {

    private static Context context = null;

    private AppContext() {
    }

    /**
     * Keeps the application context of the given one, so no activity is held.
     */
    public static void init(Context ctx) {
        if (ctx != null) {
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        }
    }

    public static Context getContext() {
        return context;
    }
}

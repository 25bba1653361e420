/*
 * Stores app settings in one private SharedPreferences file named after the package. init must run
 * first: writers use prefs directly and throw before it, while readers catch the failure and
 * return the default. Each write commits synchronously.
 */
package com.pelvino.tritonsdk;

import android.content.Context;
import android.content.SharedPreferences;

final class PreferenceStore {
    public static final String TAG = "as";
    private static Context context;
    private static SharedPreferences prefs;

    private PreferenceStore() {
    }

    protected static void init(Context c) {
        context = c;
        prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static void remove(String key) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
    }


    protected static void putLong(String key, long v) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, v);
        editor.commit();
    }

    protected static void putString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        // Concatenation stores a null value as the text "null".
        editor.putString(key, "" + value);
        editor.commit();
    }

    protected static void putBoolean(String key, boolean v) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, v);
        editor.commit();
    }

    /**
     * A stored value of another type makes getString throw ClassCastException, which is caught so
     * that the default comes back.
     */
    protected static String getString(String key, String defaultV) {
        try {
            return prefs.getString(key, defaultV);
        } catch (Exception e) {
        }
        return defaultV;
    }

    protected static boolean getBoolean(String key, boolean defaultV) {
        try {
            return prefs.getBoolean(key, defaultV);
        } catch (Exception e) {
        }
        return defaultV;
    }
}

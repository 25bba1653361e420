package com.pelvino.triton.apputils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * The unread count on the launcher icon. The count is kept in AppPrefs (which must be initialised)
 * and announced with the launcher badge broadcast that launchers supporting counts listen for;
 * other launchers ignore it.
 */
public class BadgeHelper {

    private static final String BADGE_ACTION = "android.intent.action.BADGE_COUNT_UPDATE";
    private static final String COUNT_KEY = "BADGE_COUNT";

    private BadgeHelper() {
    }

    /**
     * Shows the stored count again, for example when the app comes to the foreground.
     */
    public static void attach(Context context) {
        updateBadge(context);
    }

    /**
     * Stores the count (negative counts become 0) and shows it.
     */
    public static void update(Context context, int count) {
        AppPrefs.setInt(-1, COUNT_KEY, Math.max(0, count));
        updateBadge(context);
    }

    public static int getCount() {
        return AppPrefs.getInt(-1, COUNT_KEY, 0);
    }

    /**
     * Announces the stored count for the app's launcher activity.
     */
    public static void updateBadge(Context context) {
        if (context == null) {
            return;
        }
        try {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            ComponentName component = launch != null ? launch.getComponent() : null;
            if (component == null) {
                return;
            }
            Intent intent = new Intent(BADGE_ACTION);
            intent.putExtra("badge_count", getCount());
            intent.putExtra("badge_count_package_name", component.getPackageName());
            intent.putExtra("badge_count_class_name", component.getClassName());
            context.sendBroadcast(intent);
        } catch (Exception e) {
        }
    }
}

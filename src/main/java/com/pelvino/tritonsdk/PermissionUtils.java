/*
 * Checks runtime permissions against MocaImpl.context, mapping each enum constant to its manifest
 * permission name.
 */
package com.pelvino.tritonsdk;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

final class PermissionUtils {
    private static String TAG = "aq";

    /**
     * True only when the context is set, at least one permission is given and every one is
     * granted; the loop returns false at the first denied permission. Example: CAMERA granted and
     * RECORD_AUDIO denied gives false.
     */
    protected static boolean hasPermissions(Permission... perms) {
        if (MocaImpl.context == null || perms == null || perms.length == 0)
            return false;
        boolean result = false, granted = false;
        for (Permission p : perms) {
            if (ContextCompat.checkSelfPermission(MocaImpl.context,
                    p.permissionName) == PackageManager.PERMISSION_GRANTED)
                granted = true;
            else
                granted = false;
            if (!granted)
                return false;
            result = granted;
        }
        return result;
    }

    /**
     * Both names run the same all-granted check.
     */
    protected static boolean check(Permission... perms) { return hasPermissions(perms); }
    protected static boolean isGranted(Permission... perms) { return hasPermissions(perms); }

    protected enum Permission {
        READ_CONTACTS(Manifest.permission.READ_CONTACTS),
        WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE),
        RECORD_AUDIO(Manifest.permission.RECORD_AUDIO),
        CAMERA(Manifest.permission.CAMERA);

        private final String permissionName;

        Permission(String permissinoName) {
            this.permissionName = permissinoName;
        }
    }
}

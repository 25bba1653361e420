/*
 * Lists the runtime permissions the app asks for, pairing each Android manifest permission string
 * with a description that PermissionHelper shows in a toast when the permission is missing.
 */
package com.pelvino.triton.apputils;

public enum Permission {

    READ_EXTERNAL_STORAGE("android.permission.READ_EXTERNAL_STORAGE", "", "Required external storage read permission"),
    WRITE_EXTERNAL_STORAGE("android.permission.WRITE_EXTERNAL_STORAGE", "", "Required external storage write permission"),
    RECORD_AUDIO("android.permission.RECORD_AUDIO", "", "Required recorder permission"),
    MODIFY_AUDIO_SETTINGS("android.permission.MODIFY_AUDIO_SETTINGS", "", "Required modify audio settings permission"),
    CAMERA("android.permission.CAMERA", "", "Required camera permission"),
    READ_CONTACTS("android.permission.READ_CONTACTS", "", "Required read contacts permission"),
    WRITE_CONTACTS("android.permission.WRITE_CONTACTS", "", "Required write contacts permission"),
    WRITE_CALENDAR("android.permission.WRITE_CALENDAR", "", "Required write calendar permission"),
    READ_CALENDAR("android.permission.READ_CALENDAR", "", "Required read calendar permission"),
    READ_PHONE_STATE("android.permission.READ_PHONE_STATE", "", "Required read phone state permission"),
    VIBRATE("android.permission.VIBRATE", "", "Required vibrate permission"),
    WAKE_LOCK("android.permission.WAKE_LOCK", "", "Required wake lock permission"),
    ACCESS_FINE_LOCATION("android.permission.ACCESS_FINE_LOCATION", "", "Required to access fine location permission"),
    ACCESS_NETWORK_STATE("android.permission.ACCESS_NETWORK_STATE", "", "Required to access network state permission"),
    /**
     * Not a real permission. PermissionHelper uses its ordinal, 14, as the request code for the
     * batch request, so adding or reordering constants above it changes that code.
     */
    ALL("All", "", "Required permission for storage, camera, mic and contacts");


    /**
     * The exact string passed to checkSelfPermission and requestPermissions, for example
     * "android.permission.CAMERA" for CAMERA.
     */
    private final String permissionName;
    private final String message;
    /**
     * Text that checkPermission shows when the permission is missing.
     */
    private final String description;

    Permission(String name, String message, String description) {
        this.permissionName = name;
        this.message = message;
        this.description = description;
    }

    public String getPermissionName() {
        return permissionName;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "";
    }
}

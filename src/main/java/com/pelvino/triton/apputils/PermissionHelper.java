/*
 * Requests Android runtime permissions and, when results arrive, routes them by request code to
 * the screen or action that asked. Callers store the action they were about to take in the static
 * pending fields before requesting, and handlePermissionResult reads them back once everything
 * requested is granted. setActivity must be called before requestAllPermissions or
 * checkPermission, which use that activity, while requestPermissions goes through MainActivity's
 * instance. Below API 23, where runtime permissions do not exist, nothing is requested and checks
 * report granted.
 */
package com.pelvino.triton.apputils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelvino.triton.ChatData;
import com.pelvino.triton.ChatManager;
import com.pelvino.triton.ChatViewFragment;
import com.pelvino.triton.CallManager;
import com.pelvino.triton.CallViewFragment;
import com.pelvino.triton.ContactMapFragment;
import com.pelvino.triton.ContactsFragment;
import com.pelvino.triton.CreateMeetingFragment;
import com.pelvino.triton.GeoMapFragment;
import com.pelvino.triton.LocationService;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.PictureDialog;
import com.pelvino.triton.MocaEventHandler;
import com.pelvino.triton.SettingsFragment;
import com.pelvino.triton.dialogs.ProfilePhotoChooser;
import com.pelvino.triton.mystatus.MyStatusFragment;
import com.pelvino.triton.mystatus.MyStatusUpdateFragment;
import com.pelvino.tritonsdk.Moca;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    @SuppressWarnings("unused")
    private static final String TAG = "b";

    /**
     * Participant list handed to startGroupCall when pendingTarget is "conf".
     */
    public static List<String> pendingParticipants = new ArrayList<>();
    /**
     * Target of the pending action: a call target, "conf" for a group call, or "callId::sessionId"
     * for request code 2019. A value containing "::" also keeps results from going to an open call
     * screen.
     */
    public static String pendingTarget = "";
    public static String pendingCropPath = "";
    /**
     * Meeting used by codes 2015 and 2021 once permission is granted.
     */
    public static ChatData.Meeting pendingMeeting = null;

    /**
     * Set through setActivity; requestAllPermissions and checkPermission need it to be non-null.
     */
    private static Activity activity;


    /**
     * Asks in one dialog for only those of the seven listed permissions not yet granted, using
     * ALL's ordinal as the request code. If all are granted, no request is made.
     */
    public static void requestAllPermissions() {
        if (Build.VERSION.SDK_INT < 23)
            return;

        String[] permissions = new String[]{
                Permission.READ_EXTERNAL_STORAGE.getPermissionName(),
                Permission.WRITE_EXTERNAL_STORAGE.getPermissionName(),
                Permission.MODIFY_AUDIO_SETTINGS.getPermissionName(),
                Permission.VIBRATE.getPermissionName(),
                Permission.WAKE_LOCK.getPermissionName(),
                Permission.READ_PHONE_STATE.getPermissionName(),
                Permission.ACCESS_FINE_LOCATION.getPermissionName()
        };

        List<String> notGranted = new ArrayList<>();

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                notGranted.add(permission);
            }
        }

        if (notGranted.size() != 0) {
            String[] notGrantedArray =
                    notGranted.toArray(new String[notGranted.size()]);

            ActivityCompat.requestPermissions(activity, notGrantedArray, Permission.ALL.ordinal());
        }
    }

    /**
     * Unlike requestAllPermissions, this requests every listed permission without checking which
     * are already granted. The given code later selects the handler in handlePermissionResult.
     */
    public static void requestPermissions(int permissionCode, Permission... permissions) {
        if (permissions == null || permissions.length == 0)
            return;

        List<String> notGranted = new ArrayList<>();

        for (Permission permission : permissions) {
            notGranted.add(permission.getPermissionName());
        }

        if (notGranted.size() != 0) {
            String[] notGrantedArray =
                    notGranted.toArray(new String[notGranted.size()]);

            ActivityCompat.requestPermissions(MainActivity.getInstance(), notGrantedArray, permissionCode);
        }

    }

    /**
     * Lets the SDK refresh its permission state first. On API 23 and up, results go to the call
     * screen when a call for the first session is showing; otherwise they are acted on only if
     * every requested permission was granted.
     */
    public static void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults){
        if (Moca.instance() != null) {
            Moca.instance().updatePermissions();
        }

        if (Build.VERSION.SDK_INT >= 23) {
            List<String> sessionIds = ChatManager.getInstance().getSessionIds();
            if (sessionIds.size() > 0) {
                // A pendingTarget containing "::" belongs to the 2019 video flow, so it bypasses
                // the call screen even while the call is shown.
                if (CallViewFragment.isCallShowing(sessionIds.get(0)) && !pendingTarget.contains("::")) {
                    // In call
                    CallViewFragment.getInstance().onPermissionsResult(requestCode, permissions, grantResults);
                    return;
                } else if (MocaEventHandler.getInstance() != null) {
                    // An empty result array (a cancelled request) counts as not granted.
                    boolean granted = grantResults.length > 0;
                    for (int permission : grantResults) {
                        if (permission == PackageManager.PERMISSION_DENIED) {
                            granted = false;
                        }
                    }

                    if (granted) {
                        if (requestCode == 2019) {
                            // pendingTarget holds "callId::sessionId", so "c1::s9" gives callId
                            // "c1" and sessionId "s9". It is cleared after use so a later result
                            // does not repeat the action.
                            String[] extras = PermissionHelper.pendingTarget.split("::");

                            String callId = extras[0];
                            String sessionId = extras[1];

                            MocaEventHandler.getInstance().handleVideoAdded(callId, sessionId);

                            PermissionHelper.pendingTarget = "";
                        }
                    }

                }
            }

            // Applies to every result not returned above, including code 2019 after its handling.
            // An empty array or any denial ends processing, so no pending action runs.
            boolean granted = grantResults.length > 0;
            for (int permission : grantResults) {
                if (permission == PackageManager.PERMISSION_DENIED) {
                    granted = false;
                }
            }

            if (!granted) {
                return;
            }

            switch (requestCode) {
                case 2001:
                case 2002:
                case 2003:
                case 2004:
                case 2005:
                case 2006:
                case 2007:
                case 2008:
                case 2009:
                case 2028:
                case 2029:
                case 2030:
                    // The chat screen receives the code only if it is open; otherwise the grant is
                    // not acted on.
                    if (ChatViewFragment.isChatOpen()) {
                        ChatViewFragment.getInstance().onRequestResult(requestCode);
                    }
                    break;
                case 2010:
                case 2011:
                    // The flag argument is true for code 2011 and false for 2010. The "conf"
                    // target starts a group call with pendingParticipants instead of a one-to-one
                    // call.
                    if (!PermissionHelper.pendingTarget.equals("conf")) {
                        CallManager.startCall(
                                PermissionHelper.pendingTarget,
                                requestCode == 2011,
                                false,
                                "normal"
                        );
                    } else {
                        CallManager.startGroupCall(
                                PermissionHelper.pendingTarget,
                                PermissionHelper.pendingParticipants,
                                requestCode == 2011
                        );
                    }

                    break;
                case 2012:
                case 2013:
                    PictureDialog.retryPermissionAction(requestCode);
                    break;
                case 2023:
                case 2024:
                    ProfilePhotoChooser.onPermissionResult(requestCode);
                    break;
                case 2022:
                    if (ContactsFragment.isInstanceActive()) {
                        ContactsFragment.getInstance().onPermissionResult(requestCode);
                    }
                    break;
                case 2025:
                case 2026:
                case 2027:
                    // The My Status screen is preferred over its update screen when both report
                    // active.
                    if (MyStatusFragment.isMyStatusVisible()) {
                        MyStatusFragment.getInstance().handleMenuAction(requestCode);
                    } else if (MyStatusUpdateFragment.isActive()) {
                        MyStatusUpdateFragment.getInstance().handleMenuAction(requestCode);
                    }
                    break;
                case 2018:
                    // An active contact map reloads with the current location setting; otherwise a
                    // ready geo map runs its start logic again.
                    if (ContactMapFragment.isMapActive()) {
                        ContactMapFragment.getInstance().loadMap(LocationService.isLocationEnabled());
                    } else if (GeoMapFragment.isFragmentReady()) {
                        GeoMapFragment.getInstance().onStart();
                    }
                    break;
                // The settings screen takes precedence. Unlike case 2021, pendingMeeting is not
                // cleared here.
                case 2015:
                    if (SettingsFragment.getInstance() != null)
                        SettingsFragment.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
                    else
                        CreateMeetingFragment.addToCalendar(PermissionHelper.pendingMeeting);
                    break;
                case 2021:
                    CallManager.joinMeeting(PermissionHelper.pendingMeeting);
                    PermissionHelper.pendingMeeting = null;
                    break;
            }
        }
    }

    public static void setActivity(Activity act) {
        PermissionHelper.activity = act;
    }

    /**
     * Returns true below API 23. Otherwise the permission must be granted and, for the two storage
     * permissions, the external storage directory must also be readable or writable. When the
     * result is false, the description is shown as a toast if showAlways is set or if the system
     * would not show a rationale, which is the case before the first request and after the user
     * chose not to be asked again.
     */
    public static boolean checkPermission(Permission permission, boolean showAlways) {

        if (Build.VERSION.SDK_INT >= 23) {
            boolean granted =
                    ContextCompat.checkSelfPermission(activity, permission.getPermissionName()) == PackageManager.PERMISSION_GRANTED;

            if (granted) {
                switch (permission) {
                    case READ_EXTERNAL_STORAGE:
                        granted = (new File(Environment.getExternalStorageDirectory().getPath()).canRead());
                        break;
                    case WRITE_EXTERNAL_STORAGE:
                        granted = (new File(Environment.getExternalStorageDirectory().getPath()).canWrite());
                        break;
                }
            }
            if (!granted && (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission.getPermissionName()) || showAlways))
                ToastHelper.show2(permission.getDescription());

            return granted;
        } else
            return true;
    }
}

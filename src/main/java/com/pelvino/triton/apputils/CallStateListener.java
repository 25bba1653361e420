/*
 * Keeps the latest telephony call state in a static field that every instance and static caller
 * share. Each onCallStateChanged call stores the new state, then sends MainActivity.onAppActive a
 * label: "idle", "active" or "ring". The static queries read that field and can also show a toast
 * to the user.
 */
package com.pelvino.triton.apputils;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.pelvino.triton.MainActivity;

public class CallStateListener extends PhoneStateListener {

    /**
     * Starts at 0, the value of TelephonyManager.CALL_STATE_IDLE, so the queries report no call
     * until a state arrives.
     */
    private static int callState = 0;

    /**
     * Overwrites the stored state without notifying MainActivity, unlike onCallStateChanged.
     */
    public static void setCallState(int state)
    {
        callState = state;
    }

    /**
     * True only for CALL_STATE_OFFHOOK; the toast is shown only when notifyUser is set and a call
     * is off hook.
     */
    public static boolean isCallActive(boolean notifyUser)
    {
        if (callState == TelephonyManager.CALL_STATE_OFFHOOK)
        {
            if (notifyUser)
            {
              ToastHelper.showOnMainThread(LanguageUtils.passThrough("W137", "Gsm call is Active"), -1);
            }
            return true;
        }
        else
            return false;
    }

    /**
     * True only for CALL_STATE_RINGING, with the same optional toast as isCallActive.
     */
    public static boolean isCallRinging(boolean notifyUser)
    {
        if (callState == TelephonyManager.CALL_STATE_RINGING)
        {
            if (notifyUser)
            {
                ToastHelper.showOnMainThread(LanguageUtils.passThrough("W137", "Gsm call is Active"), -1);
            }
            return true;
        }
        else
            return false;
    }

    private String tag = getClass().getSimpleName();

    @Override
    public void onCallStateChanged(int state, String incomingNumber)
    {
        try
        {
            // Stored before the activity check, so the static queries stay current even when no
            // MainActivity instance exists.
            callState = state;

            if (MainActivity.getInstance() == null) {
                return;
            }

            // Unknown state values change the stored field but send nothing to the activity.
            switch (state) {

                case TelephonyManager.CALL_STATE_IDLE:
                    MainActivity.getInstance().onAppActive("idle");
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    MainActivity.getInstance().onAppActive("active");
                    break;

                case TelephonyManager.CALL_STATE_RINGING:
                    MainActivity.getInstance().onAppActive("ring");
                    break;

                default:
                    break;
            }
        }
        catch (Exception ex)
        {

        }

        // Runs even when onAppActive throws, because the catch above swallows every Exception.
        super.onCallStateChanged(state, incomingNumber);
    }
}

/*
 * Shows short messages as toasts from any thread, using the Context and Handler stored by init.
 * Both entry points return early when the app is stopping or the stored Activity is finishing or
 * destroyed. Otherwise they show the toast at once on the main thread, or post the same work to
 * the handler. showCustom builds a rounded, coloured TextView as the toast's view and positions it
 * with the given gravity.
 */
package com.pelvino.triton.apputils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvino.triton.BuddyProfileActivity;
import com.pelvino.triton.MainActivity;
import com.pelvino.triton.ProfileActivity;

public class ToastHelper {
    private static final String TAG = "ah";

    /**
     * Cast to Activity in every show path, so init must be given an Activity; another Context type
     * throws ClassCastException from showOnMainThread's early checks.
     */
    private static Context context;
    private static Handler handler;
    private static int toastOffset = -1;

    private ToastHelper(){}

    /**
     * A later init replaces only the Context. The handler is made once and bound to the Looper of
     * the thread that first calls init, so that call must run on the main thread for posted toasts
     * to show there.
     */
    public static void init(Context context){
        ToastHelper.context = context;

        if(handler==null){
            handler = new Handler();
        }
    }

    public static void show2(final String message) {
        showOnMainThread(message, -1);
    }

    public static void showOnMainThread(final String message, int dur) {
        if(MainActivity.getInstance().isFinishing()) {
            return;
        }
        // While the app is stopping, toasts still go through if either profile screen is showing.
        if(MainActivity.isStopping() && !BuddyProfileActivity.isShowing(null,null) && !ProfileActivity.isShowing()){
            return;
        }
        if(context == null || ((Activity) context).isFinishing() ||
                ((Activity) context).isDestroyed()) {
            return;
        }
        // Shows directly when already on the main looper; otherwise posts the work so the Toast is
        // built on the handler's thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            //main thread
            try {
                if (!((Activity) context).isFinishing()) {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
            }
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Rechecked because the Activity may start finishing between posting and
                        // running.
                        if (!((Activity) context).isFinishing()) {
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        }
                    }catch (Exception e){}
                }
            });
        }
    }

    /**
     * Returns early on MainActivity.isStopping alone; showStyledToast then repeats the fuller
     * checks on the thread that shows the toast.
     */
    public static void showCustom(final String message, boolean isLong,int gravity,
                                  int textColor, int bgColor) {

        if(MainActivity.isStopping()) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showStyledToast(message,isLong,gravity,textColor,bgColor);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showStyledToast(message,isLong,gravity,textColor,bgColor);
                }
            });
        }
    }

    private static void showStyledToast(final String message, boolean isLong, int gravity,
                                        int textColor, int bgColor) {
        try {

            if (MainActivity.isStopping() && !BuddyProfileActivity.isShowing(null, null) && !ProfileActivity.isShowing()) {
                return;
            }
            if(context == null || ((Activity) context).isFinishing() ||
                    ((Activity) context).isDestroyed()) {
                return;
            }

            // Computed once as 10 dp through ScreenUtils.dpToPx and reused as padding and, times
            // five, as the vertical offset; if that comes to 20 px, the offset is 100 px.
            if(toastOffset == -1){
                toastOffset = ScreenUtils.dpToPx(10);
            }

            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(context, message, duration);

            toast.setGravity(gravity, 0, toastOffset*5);

            TextView tv = new TextView(context);
            tv.setTextColor(textColor);
            tv.setBackground(BitmapUtils.createRoundedRectangle(bgColor,10));
			if (isLong) {
				toast.setDuration(Toast.LENGTH_LONG);
			}

            tv.setPaddingRelative(toastOffset, toastOffset, toastOffset, toastOffset);
            tv.setText(message);
            // Replacing the toast's view makes the custom colours, background and padding take
            // effect.
            toast.setView(tv);
            toast.show();
        } catch (Exception e) {
        }
    }

}

/*
 * Briefly flashes a view's background. The view is disabled and recoloured, then 50 ms later it is
 * set to the selection colour and re-enabled, and the optional callback is told, so taps during
 * the flash are ignored.
 */
package com.pelvino.triton.apputils;

import android.graphics.Color;
import android.os.Handler;
import android.view.View;

public class ViewFlashHelper {

    /**
     * One static handler runs the restore step for every flash from either method.
     */
    private static Handler handler = new Handler();

    public interface FlashCallback {
        public void onFlashEnd(View view);
    }

    public static void flashColor(final View view,
                                  final int flashColor,
                                  final int selectColor,
                                  final FlashCallback callback) {
        view.setEnabled(false);
        view.setBackgroundColor(flashColor);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setBackgroundColor(selectColor);
                view.setEnabled(true);

                // The callback may be null; the restore still happens.
                if (callback != null) {
                    callback.onFlashEnd(view);
                }
            }
        }, 50);
    }

    /**
     * Works like flashColor, but with a fixed flash colour parsed from a string.
     */
    public static void flashDefault(final View view,
                                    final int selectColor,
                                    final FlashCallback callback) {
        view.setEnabled(false);
        view.setBackgroundColor(Color.parseColor("#660000ff"));

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setBackgroundColor(selectColor);
                view.setEnabled(true);

                if (callback != null) {
                    callback.onFlashEnd(view);
                }
            }
        }, 50);
    }
}

/*
 * Gives a view new LinearLayout parameters that wrap its content, with either one margin on all
 * four sides or a gravity. Each call replaces the view's previous layout parameters, so a margin
 * and a gravity set by separate calls don't combine.
 */
package com.pelvino.triton.apputils;

import android.view.View;
import android.widget.LinearLayout;

public class LayoutUtils {

    public static void setMargins(View view, int margin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        params.leftMargin = margin;
        params.topMargin = margin;
        params.rightMargin = margin;
        params.bottomMargin = margin;

        view.setLayoutParams(params);
    }

    public static void setGravity(View view, int gravity) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = gravity;
        view.setLayoutParams(params);
    }
}

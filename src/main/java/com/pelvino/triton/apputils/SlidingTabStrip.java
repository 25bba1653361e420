/*
 * Lays out tab views in a horizontal row and paints a selection indicator under the selected tab
 * plus a border along the bottom edge. The owning SlidingTabLayout reports scroll progress through
 * setScrollPosition, and onDraw slides the indicator between the current tab and the next by
 * blending their edges linearly. A custom colorizer, once set, replaces the default one until
 * setSelectedIndicatorColors clears it.
 */
package com.pelvino.triton.apputils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

class SlidingTabStrip extends LinearLayout {

    private static class DefaultTabColorizer implements SlidingTabLayout.TabColorizer {

        private int[] indicatorColors;

        void setIndicatorColors(int... colors) {
            indicatorColors = colors;
        }
    }

    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;

    private final int selectedIndicatorThickness;
    private final Paint selectedIndicatorPaint;

    private final DefaultTabColorizer defaultColorizer;
    private SlidingTabLayout.TabColorizer customTabColorizer;
    private final int bottomBorderColor;

    private int selectedPosition;
    private float positionOffset;

    SlidingTabStrip(Context context) {
        this(context, null);
    }

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default; clearing this flag makes the indicator and border
        // paint.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        // Resolves the theme's foreground colour; the border uses it at alpha 0x26, about 15%
        // opacity.
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        final int themeForegroundColor = outValue.data;
        
        bottomBorderColor = withAlpha(themeForegroundColor, (byte) 0x26);

        defaultColorizer = new DefaultTabColorizer();
        defaultColorizer.setIndicatorColors(0xFF33b5e5);

        // Sizes are in dp scaled by screen density; at density 2.0 the indicator is 6 px tall and
        // the border 0 px.
        bottomBorderThickness = (int) (0 * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(bottomBorderColor);

        selectedIndicatorThickness = (int) (3 * density);
        selectedIndicatorPaint = new Paint();
    }

    private static int withAlpha(int color, byte alpha) {
        // The byte alpha widens to int, so 0x26 stays 38; values of 0x80 or more would turn
        // negative.
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * positionOffset is treated as the fraction of the way toward the tab at position + 1.
     */
    void setScrollPosition(int position, float positionOffset) {
        this.selectedPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        this.customTabColorizer = customTabColorizer;
        invalidate();
    }

    void setSelectedIndicatorColors(int... colors) {
        // Make sure that the custom colorizer is removed
        customTabColorizer = null;
        defaultColorizer.setIndicatorColors(colors);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // selectedPosition must be a valid child index whenever tabs exist, because its view's
        // edges are read without a null check.
        final int height = getHeight();
        final int tabCount = getChildCount();
        final SlidingTabLayout.TabColorizer tabColorizer = customTabColorizer != null
                ? customTabColorizer
                : defaultColorizer;

        if (tabCount > 0) {
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();

            // Blends only when there is a next tab and the offset is positive. Example: current
            // tab 0–100, next 100–220, offset 0.25 gives left = 0.25*100 + 0.75*0 = 25 and right =
            // 0.25*220 + 0.75*100 = 130.
            if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                left = (int) (positionOffset * nextTitle.getLeft() +
                        (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() +
                        (1.0f - positionOffset) * right);
            }

            selectedIndicatorPaint.setColor(0x00000000);
            canvas.drawRect(left, height - selectedIndicatorThickness, right,
                    height, selectedIndicatorPaint);
        }

        // Bottom border along the entire width
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);
    }

}

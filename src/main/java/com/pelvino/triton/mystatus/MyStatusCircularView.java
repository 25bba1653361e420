package com.pelvino.triton.mystatus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The ring drawn around a status picture: one arc per status update, with a small gap between
 * arcs, each in its own colour (for example grey once viewed). With no portions nothing is drawn.
 */
public class MyStatusCircularView extends View {

    // Gap between two portions, in degrees
    private static final float GAP_DEGREES = 6f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final List<Integer> portionColors = new ArrayList<>();
    private int portionsCount = 0;
    private int defaultColor = Color.LTGRAY;

    public MyStatusCircularView(Context context) {
        super(context);
        init();
    }

    public MyStatusCircularView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyStatusCircularView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /**
     * Portions added by a larger count take the colour last given to setPortionsColor.
     */
    public void setPortionsCount(int count) {
        portionsCount = Math.max(0, count);
        while (portionColors.size() < portionsCount) {
            portionColors.add(defaultColor);
        }
        while (portionColors.size() > portionsCount) {
            portionColors.remove(portionColors.size() - 1);
        }
        invalidate();
    }

    /**
     * Gives every portion the same colour.
     */
    public void setPortionsColor(int color) {
        defaultColor = color;
        for (int i = 0; i < portionColors.size(); i++) {
            portionColors.set(i, color);
        }
        invalidate();
    }

    /**
     * Colours one portion; an index outside the current count is ignored.
     */
    public void setPortionColor(int index, int color) {
        if (index < 0 || index >= portionColors.size()) {
            return;
        }
        portionColors.set(index, color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (portionsCount == 0) {
            return;
        }

        float inset = paint.getStrokeWidth() / 2f;
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        bounds.set(left + inset, top + inset, left + size - inset, top + size - inset);

        // A single portion is a closed ring. Otherwise each gets an equal share less the gap,
        // starting at twelve o'clock.
        float gap = portionsCount > 1 ? GAP_DEGREES : 0f;
        float sweep = 360f / portionsCount;
        for (int i = 0; i < portionsCount; i++) {
            paint.setColor(portionColors.get(i));
            canvas.drawArc(bounds, -90f + i * sweep + gap / 2f, sweep - gap, false, paint);
        }
    }
}

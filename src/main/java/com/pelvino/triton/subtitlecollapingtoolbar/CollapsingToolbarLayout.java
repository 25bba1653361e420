package com.pelvino.triton.subtitlecollapingtoolbar;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

/**
 * Material's collapsing toolbar layout with a subtitle. The layout draws the title itself; the
 * subtitle is shown by the Toolbar inside it, under the collapsed title. A subtitle set before
 * the Toolbar is attached is applied when the layout is laid out.
 */
public class CollapsingToolbarLayout extends com.google.android.material.appbar.CollapsingToolbarLayout {

    private CharSequence subtitle;

    public CollapsingToolbarLayout(Context context) {
        super(context);
    }

    public CollapsingToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CollapsingToolbarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * An empty subtitle removes it.
     */
    public void setSubtitle(CharSequence subtitle) {
        this.subtitle = subtitle;
        applySubtitle();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applySubtitle();
    }

    private void applySubtitle() {
        Toolbar toolbar = findToolbar();
        if (toolbar == null) {
            return;
        }
        CharSequence shown = TextUtils.isEmpty(subtitle) ? null : subtitle;
        if (!TextUtils.equals(toolbar.getSubtitle(), shown)) {
            toolbar.setSubtitle(shown);
        }
    }

    private Toolbar findToolbar() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof Toolbar) {
                return (Toolbar) child;
            }
        }
        return null;
    }
}

package com.pelvino.triton.apputils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.mursal.R;

/**
 * ViewPager whose swiping can be switched off from outside, and which switches it off by itself
 * while the image on the current page is zoomed in.
 */
public class CustomViewPager extends ViewPager
{
    /** framework vars ---------------------------------------------------------------*/

    private static final String TAG = "CustomViewPager";

    /** data vars ---------------------------------------------------------------*/

    private boolean pagingEnabled;
    private boolean pagingAllowed;
    private boolean statusFragment;

    /** base methods ---------------------------------------------------------------*/

    public CustomViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.pagingEnabled = true;
        this.pagingAllowed = true;
        this.statusFragment = false;
    }

    /**
     * Method to extend the onTouchEvent, refreshes the paging state from the current image's zoom state.
     * The refresh only occurs if paging is allowed from outside.
     * */
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
            // updatePagingState runs whenever paging is allowed from outside, so zooming back out
            // turns paging back on; setPagingEnabled(false) keeps it off.
            if (this.pagingAllowed)
            {
                updatePagingState();
            }

            if (this.pagingEnabled)
            {
                return super.onTouchEvent(ev);
            }

            return false;
        }

    /**
     * Method to extend the onInterceptTouchEvent, refreshes the paging state from the current image's zoom state.
     * The refresh only occurs if paging is allowed from outside.
     * */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
            if (this.pagingAllowed)
            {
                updatePagingState();
            }

            if (this.pagingEnabled)
            {
                return super.onInterceptTouchEvent(ev);
            }

            return false;
        }

    /**
     * Method to enable/disable paging of ViewPager pages
     * Looks up the TouchImageView of the current page and
     * checks to see if it is zoomed in or not. If the state is zoomed
     * we disable paging, otherwise we enable paging.
     * */
    private void updatePagingState()
    {
        if(statusFragment)
        {
            // Each page's root view must carry its position as its tag and must hold a
            // TouchImageView with this id, or the lookup chain fails on null.
            this.pagingEnabled = !((TouchImageView) findViewWithTag(getCurrentItem())
                    .findViewById(R.id.mprfIvTouchImageView)).isZoomed();
        }
        else
        {
            this.pagingEnabled = !((TouchImageView) findViewWithTag(getCurrentItem())
                    .findViewById(R.id.ivciTouchImageView)).isZoomed();
        }
    }

    /** public helpers ---------------------------------------------------------------*/

    public void setPagingEnabled(boolean pagingEnabled)
    {
        this.pagingAllowed = pagingEnabled;
        this.pagingEnabled = pagingEnabled;
    }

    /**
     * Selects which TouchImageView id updatePagingState looks up on the current page.
     */
    public void setStatusFragment(boolean statusFragment)
    {
        this.statusFragment = statusFragment;
    }
}

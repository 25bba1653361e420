/*
 * Turns touches on a RecyclerView into item click and long-press callbacks that carry the touched
 * child view and its adapter position. A GestureDetector is fed each intercepted event: when it
 * reports a single tap, onInterceptTouchEvent calls onItemClick, while its long-press callback
 * finds the child itself and calls onItemLongClick.
 */
package com.pelvino.triton.apputils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Helper class to handle RecyclerView item clicks and long presses
 */
public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener
{
    private ItemClickListener listener;
    private GestureDetector gestureDetector;

    public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ItemClickListener listener)
    {
        this.listener = listener;
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() //detects a long press on a recyclerView item
        {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true on the up event of a single tap is what makes the detector's
                // onTouchEvent return true for the click check below.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && listener != null)
                {
                    listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e)
    { //detects a single tap of a recyclerView item
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
            // The position can be RecyclerView.NO_POSITION if the child is being removed or the
            // adapter changed since the last layout.
            listener.onItemClick(child, rv.getChildAdapterPosition(child));
        }
        // Always false, so the RecyclerView keeps handling and scrolling with every event while
        // this listener only observes.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    /**
     * Interface to handle item click events from RecyclerView
     */
    public interface ItemClickListener
    {
        public void onItemClick(View view, int position);

        public void onItemLongClick(View view, int position);
    }
}

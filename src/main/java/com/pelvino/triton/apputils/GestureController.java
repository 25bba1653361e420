/*
 * Turns raw touch events into pinch, swipe and tap callbacks, each tagged with the target string
 * given at construction, which a subclass handles through three abstract methods. handleTouch
 * passes every event first to a scale detector and then to a gesture detector, and returns only
 * the gesture detector's result. Swipe distance and velocity thresholds are fixed once in the
 * constructor from the display width. A zoom level carries over from one pinch to the next.
 */
package com.pelvino.triton.apputils;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public abstract class GestureController {

	private final static String TAG = "z";
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;
	/**
	 * Running zoom that every onScale step multiplies into; it is clamped to the range 0.1 to 25.
	 */
	private float zoomLevel = 1.0f;
	private final float maxZoom = 25.0f;
	private int swipeVelocityThreshold;
	private int swipeDistanceThreshold;
	private String target;

	/**
	 * The context is cast to Activity, so it must be one. Both thresholds are a quarter of the
	 * display width; a 1080 px wide display gives 270 px of distance and 270 px/s of velocity.
	 */
	public GestureController(Context context, String controllerTarget) {
		Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
		int width = display.getWidth();  // Deprecated
		swipeVelocityThreshold = (int) (width * 0.25);
		swipeDistanceThreshold = swipeVelocityThreshold;

		gestureDetector = new GestureDetector(context, new GestureListener());
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		target = controllerTarget;
	}

	public abstract boolean onPinch(String target, float scaleFactor);

	public abstract boolean onSwipe(String target, String direction);

	public abstract boolean onTapGesture(String target, String tapType, MotionEvent e);

	public boolean handleTouch(MotionEvent event) {
		// The scale detector sees each event before the gesture detector, and its return value is
		// discarded.
		scaleDetector.onTouchEvent(event);
		return gestureDetector.onTouchEvent(event);
	}

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

		private PointF lastDelta = new PointF();

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return onTapGesture(target, "single", e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				if (e1 == null || e2 == null){
					return false;
				}
				lastDelta.x = e2.getX() - e1.getX();
				lastDelta.y = e2.getY() - e1.getY();
				// The axis is chosen by the larger absolute delta; equal deltas take the vertical
				// branch.
				if (Math.abs(lastDelta.y) < Math.abs(lastDelta.x)) {
					// horizontal swipe

					// deny horizontal fling if it drifts too far vertically
					if (swipeVelocityThreshold / 2 < Math.abs(lastDelta.y)) {
						return false;
					}

					if (Math.abs(lastDelta.x) > swipeDistanceThreshold && Math.abs(velocityX) > swipeVelocityThreshold) {
						if (lastDelta.x > 0) {
							onSwipe(target, "right");
						} else {
							onSwipe(target, "left");
						}
						return true;
					}
				} else {
					// vertical swipe

					if (Math.abs(lastDelta.y) > swipeDistanceThreshold && Math.abs(velocityY) > swipeVelocityThreshold) {
						// For vertical swipes the horizontal drift is checked only after the
						// distance and velocity tests pass.
						if (swipeVelocityThreshold / 2 < Math.abs(lastDelta.x)) {
							return false;
						}
						if (lastDelta.y > 0) {
							onSwipe(target, "bottom");
						} else {
							onSwipe(target, "top");
						}
						return true;
					}
				}
			} catch (Exception e) {
				// nothing
			}
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return onTapGesture(target, "double", e);
		}

	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			zoomLevel *= detector.getScaleFactor();
			zoomLevel = Math.max(0.1f, Math.min(zoomLevel, maxZoom));
			// The listener receives the zoom as a fraction of the maximum, in the range 0.004 to
			// 1; a zoom of 5 is reported as 0.2.
			onPinch(target, zoomLevel / maxZoom);
			return true;
		}
	}


}

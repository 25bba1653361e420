package com.pelvino.triton.whiteboard;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.pelvino.triton.ChatData.WhiteboardSession;

/**
 * WebView whose scrolling can be switched off. While scrolling is on, each over-scroll also saves
 * the position in the current session.
 */
public class WhiteboardWebView extends WebView {
	private static final String TAG = "WhiteboardWebView";
	
	private boolean scrollable = false;

	public WhiteboardWebView(Context context) {
		super(context);
	}

	public WhiteboardWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public WhiteboardWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public WhiteboardWebView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}
	
	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
			int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		
		// When not scrollable, super is not called, so the content does not move.
		if (scrollable) {
			// Remember the scroll position of the current session
			WhiteboardSession session = WhiteboardFragment.findSession(WhiteboardFragment.currentSessionId);
			
			// findSession's result is used without a null check, so a current session must exist
			// while scrollable is true.
			session.scrollX = scrollX;
			session.scrollY = scrollY;
			
			return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
		}
		else {
			return false;
		}
	}
	
	public void setScrollable (boolean value){
		scrollable = value;
	}

}

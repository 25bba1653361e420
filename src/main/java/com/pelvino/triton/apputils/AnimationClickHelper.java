/*
 * Plays a view animation or a ViewPropertyAnimator and turns its lifecycle callbacks into one
 * AnimationCallback that receives an event name ("start", "end", "repeat" or "cancel") and the
 * view. attachAnimation loads the animation once and sets the helper as the view's click listener,
 * so each click replays that same Animation. startAnimation and playAnimation play it at once.
 * attachPropertyAnimation only registers the helper as the animator's listener. In every case the
 * constructor sets the helper as the listener only when the callback is non-null, and otherwise
 * clears the listener.
 */
package com.pelvino.triton.apputils;

import android.animation.Animator;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.pelvino.triton.MainActivity;

public class AnimationClickHelper implements Animator.AnimatorListener, View.OnClickListener, Animation.AnimationListener {
	
	/**
	 * Each public constructor sets exactly one of animation and propertyAnimator, and play()
	 * starts whichever is non-null.
	 */
	private View view;
	private ViewPropertyAnimator propertyAnimator;
	private Animation animation;
	private AnimationCallback callback;
	
	
	/**
	 * With a null callback, setListener(null) removes any listener set earlier on this animator,
	 * so no events are reported.
	 */
	public AnimationClickHelper(final View view, final ViewPropertyAnimator propertyAnimator, final AnimationCallback callback) {
		this(view, callback);
		this.propertyAnimator = propertyAnimator;
		
		if(this.callback != null) {
			this.propertyAnimator.setListener(this);
		}
		else {
			this.propertyAnimator.setListener(null);
		}
	}
	
	/**
	 * With a null callback, any listener set earlier on this Animation is removed instead of
	 * replaced.
	 */
	public AnimationClickHelper(final View view, final Animation animation, final AnimationCallback callback) {
		this(view, callback);
		this.animation = animation;
		if(this.callback != null) {
			this.animation.setAnimationListener(this);
		}
		else {
			this.animation.setAnimationListener(null);
		}
	}
	
	
	
	/**
	 * Shared by both public constructors; it is called first, so callback is already set when they
	 * test it.
	 */
	private AnimationClickHelper(final View view, final AnimationCallback callback) {
		this.view = view;
		this.callback = callback;
	}
	
	
	
	private void play() {
		if(animation != null) {
			view.startAnimation(animation);
		}
		
		if(propertyAnimator != null) {
			propertyAnimator.start();
		}
	}
	
	
	/**
	 * The Animation instance is loaded once and reused, so every click restarts the same object on
	 * the view.
	 */
	public static void attachAnimation(final View view, final int animationId, final AnimationCallback callback) {
		Animation animation = AnimationUtils.loadAnimation(MainActivity.getInstance(), animationId);
		AnimationClickHelper clickHelper = new AnimationClickHelper(view, animation, callback);
		view.setOnClickListener(clickHelper);
	}
	
	/**
	 * Plays the loaded animation on the view once, right away, reporting its events to the
	 * callback.
	 */
	public static void startAnimation(final View view, final int animationId, final AnimationCallback callback) {
		Animation animation = AnimationUtils.loadAnimation(MainActivity.getInstance(), animationId);
		new AnimationClickHelper(view, animation, callback).play();
	}
	
	/**
	 * Attaches the callback to the property animator<br>
	 * For example, <br>
	 * ViewPropertyAnimator animator = view.animate().rotation(180f).setDuration(150);
	 * AnimationClickHelper.attachPropertyAnimation(view, animator, callback)
	 * @param view
	 * @param animator
	 * @param callback
	 */
	public static void attachPropertyAnimation(final View view, final ViewPropertyAnimator animator, final AnimationCallback callback) {
		// Only the listener is wired here; no click listener is set and nothing is started by this
		// call.
		new AnimationClickHelper(view, animator, callback);
	}
	
	/**
	 * event is one of "start", "end", "repeat" or "cancel"; "cancel" comes only from the property
	 * animator path, because Animation.AnimationListener has no cancel callback.
	 */
	public interface AnimationCallback {
		public void onAnimationEvent(final String event, final View view);
	}
	
	@Override
	public void onAnimationCancel(Animator animation) {
		if(callback != null) {
			callback.onAnimationEvent("cancel", view);
		}
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		if(callback != null) {
			callback.onAnimationEvent("end", view);
		}
	}
	
	/**
	 * The isReverse overloads report the same event names as the one-argument forms, so the
	 * callback does not see the direction.
	 */
	@Override
	public void onAnimationEnd(Animator animation, boolean isReverse) {
		if(callback != null) {
			callback.onAnimationEvent("end", view);
		}
	}
	

	/**
	 * Animation.AnimationListener path, used by the constructor that takes an Animation.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		if(callback != null) {
			callback.onAnimationEvent("end", view);
		}
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
		if(callback != null) {
			callback.onAnimationEvent("repeat", view);
		}
	}


	@Override
	public void onAnimationRepeat(Animation animation) {
		if(callback != null) {
			callback.onAnimationEvent("repeat", view);
		}
	}

	@Override
	public void onAnimationStart(Animator animation) {
		if(callback != null) {
			callback.onAnimationEvent("start", view);
		}
	}
	
	@Override
	public void onAnimationStart(Animator animation, boolean isReverse) {
		if(callback != null) {
			callback.onAnimationEvent("start", view);
		}
	}
	
	
	@Override
	public void onAnimationStart(Animation animation) {
		if(callback != null) {
			callback.onAnimationEvent("start", view);
		}
	}


	/**
	 * The helper is only registered as a click listener by attachAnimation, so a click replays the
	 * view animation.
	 */
	@Override
	public void onClick(View v) {
		play();
	}
	
	/**
	 * Same steps as startAnimation: load the resource, build a helper and play it at once.
	 */
	public static void playAnimation(final View view, final int aid, final AnimationCallback callback) {
		Animation animation = AnimationUtils.loadAnimation(MainActivity.getInstance(), aid);
		AnimationClickHelper clickHelper = new AnimationClickHelper(view, animation, callback);
		clickHelper.play();
	}
	
}

package com.valtavo.app.config;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class AnimationUtils {

	// true while no slide is running
	static boolean idle = true;
	static int defaultDuration = 400;
	
	public interface Callback {
		public void onDone();
	}
	
	/**
	 * Slides the view to translationY target over 500 ms. idle stays false until the
	 * animation ends, then the callback runs if it is non-null.
	 */
	static public void slideView(View view, int target, final Callback callback){
	    idle = false;
		view.animate()
	           .translationY(target)
	           .setDuration(500)
	           .setListener(new AnimatorListenerAdapter() {
	               @Override
	               public void onAnimationStart(Animator animation) {
	               }

	               @Override
	               public void onAnimationEnd(Animator animation) {
	            	   idle = true;
	            	   if(callback!=null)callback.onDone();
	               }
	           });
	}
}

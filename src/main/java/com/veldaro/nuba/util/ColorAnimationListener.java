/*
 * Animator listener that cross-fades a view's color when the animation it watches ends, but only
 * if the session's checked-in state flipped while that animation ran. The state is captured at
 * construction, so the listener must be built just before the animation starts.
 */
package com.veldaro.nuba.util;

import android.animation.Animator;
import android.app.Activity;
import android.view.View;

import com.veldaro.nuba.ApplicationSession;
import com.veldaro.nuba.R;

public class ColorAnimationListener implements Animator.AnimatorListener {
	
	private static final String TAG = "LN_" + ColorAnimationListener.class.getSimpleName();
	private final boolean initiallyCheckedIn;
	private final ApplicationSession session;
	private final Activity activity;
	private final View view;	

	public ColorAnimationListener(Activity act, View view, ApplicationSession session) {
		initiallyCheckedIn = session.isCheckedIn();
		this.session = session;
		this.activity = act;
		this.view = view;
	}
	
	
	@Override
	public void onAnimationCancel(Animator animation) {
	}

	@Override
	public void onAnimationEnd(Animator animation) {		
		boolean isStateChanged = initiallyCheckedIn != session.isCheckedIn();
		if (isStateChanged) {
			try	{
				// Animates from the old state's color to the new one: if the user is now checked
				// in, it goes from checkOut to checkIn, with a duration argument of 300.
				ViewInflater.animateColor(activity, view,
						session.isCheckedIn() ? R.color.checkOut : R.color.checkIn, 
								session.isCheckedIn() ? R.color.checkIn : R.color.checkOut, 
										null, 300);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onAnimationRepeat(Animator animation) {

	}

	@Override
	public void onAnimationStart(Animator animation) {

	}

}

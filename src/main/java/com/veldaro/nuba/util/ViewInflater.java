/*
 * Provides helpers for activity windows and views: inflating layouts, removing the title bar, and
 * painting the status bar and an optional top layout in the check-in or check-out colour, either
 * at once or through a colour animation. Every colour path ends in paint, which gives the bar and
 * the layout the same colour so they never differ. The overloads that take a resource id resolve
 * it through the activity's or window's resources first. The other helpers swap visible views,
 * post work to the main thread, find the activity behind a context and hide the soft keyboard.
 */
package com.veldaro.nuba.util;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import com.veldaro.nuba.ApplicationSession;
import com.veldaro.nuba.R;

/**
 * View helpers: inflating, and the green (checked in) or red (checked out) colour of the status
 * bar and of a screen's top layout.
 */
public class ViewInflater {

    public static View inflate(Context context, int layoutId, ViewGroup parent, boolean attach) {
        // When attach is true the inflater adds the new view to parent and returns parent instead
        // of the inflated view.
        return LayoutInflater.from(context).inflate(layoutId, parent, attach);
    }

    /**
     * Before setContentView: the screens draw their own header, so the window has no title bar.
     */
    public static void setupActivity(Activity activity) {
        // The window throws if a feature is requested after content has been added, so callers
        // must run this first.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public static void applyCheckinColor(Activity activity, boolean checkedIn) {
        // Only the status bar is coloured here; no top layout is passed on.
        applyStatusColor(activity, checkedIn ? R.color.checkIn : R.color.checkOut);
    }

    public static void applyStatusColor(Activity activity, int colorRes) {
        activity.getWindow().setStatusBarColor(activity.getResources().getColor(colorRes));
    }

    public static void applyStatusColor(Activity activity, View topLayout, int colorRes) {
        applyBarColor(activity.getWindow(), topLayout, colorRes);
    }

    /**
     * Fades the top layout and the status bar into the colour of the session's state.
     */
    public static void applyStatusColor(Activity activity, View topLayout, ApplicationSession session) {
        // The animation starts from the opposite state's colour. For a checked-in session it runs
        // from checkOut to checkIn over 300 ms, and the listener gets the same activity, layout
        // and session.
        animateColor(activity, topLayout, session.isCheckedIn() ? R.color.checkOut : R.color.checkIn,
                session.isCheckedIn() ? R.color.checkIn : R.color.checkOut,
                new ColorAnimationListener(activity, topLayout, session), 300);
    }

    public static void setupTopLayout(ApplicationSession session, Activity activity, View topLayout) {
        applyBarColor(activity.getWindow(), topLayout, session.isCheckedIn() ? R.color.checkIn : R.color.checkOut);
    }

    public static void applyBarColor(Window window, View topLayout, int colorRes) {
        // The colour is resolved through the window's own context, so this path needs no activity.
        paint(window, topLayout, window.getContext().getResources().getColor(colorRes));
    }

    public static void animateColor(final Activity activity, final View view, int fromColorRes, int toColorRes,
                                    Animator.AnimatorListener listener, int duration) {
        // ofArgb interpolates alpha, red, green and blue separately, so the frames between the two
        // colours stay true blends.
        ValueAnimator animator = ValueAnimator.ofArgb(activity.getResources().getColor(fromColorRes),
                activity.getResources().getColor(toColorRes));
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame repaints both the bar and the view, and a null view leaves only the
                // status bar changing.
                paint(activity.getWindow(), view, (Integer) animation.getAnimatedValue());
            }
        });
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    private static void paint(Window window, View topLayout, int color) {
        // A null top layout is allowed; the status bar is still painted.
        if (topLayout != null) {
            topLayout.setBackgroundColor(color);
        }
        window.setStatusBarColor(color);
    }

    /**
     * Hides the first view and fades the second in.
     */
    public static void switchViews(Context context, View from, View to) {
        from.setVisibility(View.GONE);
        to.setVisibility(View.VISIBLE);
        to.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
    }

    public static void runOnUiThread(Runnable runnable) {
        // A new main-looper handler is made on every call, and the runnable is always queued, even
        // from the main thread, so it runs after the current message finishes.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * The activity a view's context belongs to, or null.
     */
    public static Activity getActivity(Context context) {
        // Unwraps ContextWrapper layers until an Activity appears; a context that is no wrapper
        // ends the loop and gives null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Closes the soft keyboard before the screen is left.
     */
    public static void release(Activity activity) {
        // Without a focused view there is no window token to pass, so the keyboard is left as it
        // is.
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}

/*
 * Base dialog fragment that restyles its dialog window on every start as a full-screen, undimmed,
 * transparent window, with the top bar coloured from backgroundColor. The colour comes from the
 * arguments or, without them, from the saved state, through readArguments; subclasses override
 * readArguments and call super. It also offers a helper that removes the fragment, and a
 * class-wide rate limit used before new instances are shown.
 */
package com.veldaro.nuba;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentTransaction;

import com.veldaro.nuba.util.Logger;
import com.veldaro.nuba.util.ViewInflater;

public abstract class BaseFragment extends androidx.fragment.app.DialogFragment {

    /**
     * Filled from the "bc" entry; stays 0 when neither arguments nor saved state exist.
     */
    int backgroundColor;
    /**
     * Window animation style; 0 or a negative value keeps the dialog's default animation.
     */
    int windowAnim = 0;
    /**
     * Static, so one timestamp is shared by every subclass and every instance.
     */
    private static long lastNewInstanceTime;

    @Override
    public void onStart() {
        super.onStart();
        applyWindowStyle();
    }

    private void applyWindowStyle() {

        Window window = null;
        if(getDialog() != null){
            window = getDialog().getWindow();
        }

        // Nothing is styled while getDialog() or its window is null.
        if (window != null) {

            // Only a positive style id replaces the window's animations.
            if (windowAnim > 0) {
                window.getAttributes().windowAnimations = windowAnim;
            }
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            window.setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT,
                    android.view.WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // The view's topLayout is cast to RelativeLayout, so subclass layouts must make that
            // id a RelativeLayout.
            if(getView() != null)
                ViewInflater.applyBarColor(window, (RelativeLayout) getView().findViewById(R.id.topLayout), backgroundColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments outlive a recreation; the saved state is read only without them.
        if (getArguments() != null) {
            readArguments(getArguments());
        } else if (savedInstanceState != null) {
            readArguments(savedInstanceState);
        }
    }

    protected void readArguments(Bundle args) {

        if (args != null) {
            // The default is the colour resource id R.color.checkOut, not a colour value.
            backgroundColor = args.getInt("bc", R.color.checkOut);
        }
    }

    protected void commitFragment() {
        // Removal goes through the parent fragment manager with a plain commit.
        FragmentTransaction trans = this.getParentFragmentManager().beginTransaction();
        trans.remove(this);
        trans.commit();
    }

    /**
     * Synchronized on the class, since the timestamp is static. Example: an accepted call at t
     * stores t; a call at t+1500 has diff 1500 < 2000 and is rejected without moving the
     * timestamp, so a call at t+2100 is accepted again. The first call after class load compares
     * against 0 and passes.
     */
    synchronized static boolean isSpamming(String logger) {

        long currentTime = System.currentTimeMillis();
        long diff = currentTime - lastNewInstanceTime;

        if (diff < 2000) {
            Logger.log(logger, "checkSpam;too soon since last new instance - " + diff);
            return true;
        } else {
            Logger.log(logger, "checkSpam;all ok - " + diff);
            lastNewInstanceTime = currentTime;
            return false;
        }
    }
}

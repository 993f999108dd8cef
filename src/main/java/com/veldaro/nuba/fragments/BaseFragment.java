/*
 * Shared base for the tab fragments. It inflates the subclass's layout and registers itself on the
 * event bus from view creation until onDestroy. Once the host activity exists, it caches that
 * activity, its settings store, two 500 ms fade animations and the top layout. Presence-state
 * events, delivered on the main thread, recolour the top layout for checked-in or checked-out, and
 * setTextAnimated fades text in on request. Subclasses supply getLayoutId and read the cached
 * fields only after onActivityCreated has run.
 */
package com.veldaro.nuba.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.veldaro.nuba.ApplicationSession;
import com.veldaro.nuba.NubaMainTabActivity;
import com.veldaro.nuba.R;
import com.veldaro.nuba.android.event.EventBusHelper;
import com.veldaro.nuba.android.event.PresenceState;
import com.veldaro.nuba.android.model.CheckinStatus;
import com.veldaro.nuba.util.AppPreferences;
import com.veldaro.nuba.util.Logger;
import com.veldaro.nuba.util.ViewInflater;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseFragment extends Fragment {
    Animation fadeInAnimation;
    Animation fadeOutAnimation;
    RelativeLayout rootLayout;
    AppPreferences tabState;
    NubaMainTabActivity activity;

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // The host must be a NubaMainTabActivity, and every later member reads this field.
        activity = (NubaMainTabActivity) getActivity();
        Logger.log("LN_NubaFragment", "onActivityCreated;main null;" + (activity == null) + ";class: " + this.getClass().toString());
        tabState = activity.getSettingsStore();

        // Both fades use the application context and last 500 ms. Only the fade-in is used in this
        // class.
        fadeInAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), android.R.anim.fade_in);
        fadeInAnimation.setDuration(500);

        fadeOutAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), android.R.anim.fade_out);
        fadeOutAnimation.setDuration(500);

        // rootLayout stays null until this line, and onStatusUpdate checks for that because bus
        // events can arrive after onCreateView registers.
        rootLayout = (RelativeLayout) getView().findViewById(R.id.topLayout);
        ViewInflater.setupTopLayout(activity.getAppSession(), activity, rootLayout);
    }

    Context getAppContext() {
        return activity.getApplicationContext();
    }

    ApplicationSession getSession() {
        return activity.getAppSession();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStatusUpdate(PresenceState state) {
        CheckinStatus status = activity.getAppSession().getCurrentStatus();
        if (rootLayout != null) {
            // Uses the checkIn colour when the session says checked in, otherwise checkOut.
            rootLayout.setBackgroundColor(getResources().getColor(status.isCheckedIn() ? R.color.checkIn : R.color.checkOut));
        }
    }

    void setTextAnimated(int stringResId, TextView textView, boolean animated) {
        if (animated) {
            // The animation starts before the text changes, so the new text is the one that fades
            // in.
            textView.startAnimation(fadeInAnimation);
        }
        textView.setText(stringResId);
    }

    void setTextAnimated(String text, TextView textView, boolean animated) {
        if (animated) {
            textView.startAnimation(fadeInAnimation);
        }
        textView.setText(text);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registration happens here rather than in onActivityCreated, so events can reach the
        // fragment before its fields are cached.
        EventBusHelper.getInstance().register(this);
        return inflater.inflate(getLayoutId(), container, false);
    }

    abstract int getLayoutId();

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusHelper.getInstance().unregister(this);
    }
}

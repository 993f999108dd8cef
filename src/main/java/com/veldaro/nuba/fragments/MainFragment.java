/*
 * Drives the main screen, which shows whether the user is checked in or out at a location and lets
 * them toggle that, change location, open the note, or pick a space. Status changes arrive through
 * onStatusUpdate on the main thread. It chooses between the welcome layout and the main info
 * layout, then between the checked-in and checked-out views, and then refreshes the chronometer.
 * Location lists arrive through onReport, and picker results arrive through onItemsUpdated, which
 * sets the current location and asks the activity to check in. The timer is reset while paused or
 * hidden and updated again when visible.
 */
package com.veldaro.nuba.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldaro.nuba.NoteActivity;
import com.veldaro.nuba.R;
import com.veldaro.nuba.android.api.Refreshable;
import com.veldaro.nuba.android.api.ReportCallback;
import com.veldaro.nuba.android.event.PresenceState;
import com.veldaro.nuba.android.event.SelectionListener;
import com.veldaro.nuba.android.model.CheckinStatus;
import com.veldaro.nuba.android.model.LocationFix;
import com.veldaro.nuba.android.model.LocationsResponse;
import com.veldaro.nuba.android.model.Place;
import com.veldaro.nuba.util.CheckinTimer;
import com.veldaro.nuba.util.DialogUtil;
import com.veldaro.nuba.util.FormatUtils;
import com.veldaro.nuba.util.ViewInflater;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * main app screen list of locations and buttons to mark/unmark user's
 * attendance
 */
public class MainFragment extends BaseFragment implements Refreshable, ReportCallback, SelectionListener {

    private ImageView placeIcon;
    private LinearLayout noEarlierEventsLayout;
    private LinearLayout noteLayout;
    private LinearLayout locationLayout;
    private LinearLayout infoLayout;
    private LinearLayout buttonsLayout;
    private LinearLayout locationSelectTextMainLayout;
    /**
     * These two are looked up lazily in showWelcome. Until then they stay null, and showMainInfo
     * does nothing.
     */
    private LinearLayout mainInfoLayout = null;
    private LinearLayout mainWelcomeLayout = null;
    private TextView locationSelectText;
    private TextView locationText;
    private TextView timeWhenText;
    private TextView timeHeaderText;
    private TextView statusText;
    private TextView noteText;
    private TextView rightText;
    private Button checkInButton;
    private Button changeButton;
    private Chronometer timer;
    /**
     * Exists only if the layout has a chronometer. updateTimer and resetTimer skip it when null.
     */
    private CheckinTimer clock;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindViews();
        // refresh hides and clears every section before the first status is drawn.
        refresh();
        updateRightText();
        bindClickListeners();
        // A false flag draws the current state without fade animations and takes the status colour
        // from the check-in state.
        onStatusUpdate(new PresenceState(false, null));
    }

    @Override
    public void onPause() {
        super.onPause();
        resetTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reading the note here picks up edits made in NoteActivity, which onNoteClick starts.
        updateTimer();
        updateNote();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A hidden fragment stops its timer, and showing it again restores the timer from the
        // current status.
        if (!hidden) {
            updateTimer();
        } else {
            resetTimer();
        }
    }

    private void bindViews() {
        locationLayout = (LinearLayout) getView().findViewById(R.id.locationLayout);
        infoLayout = (LinearLayout) getView().findViewById(R.id.infoLayout);
        buttonsLayout = (LinearLayout) getView().findViewById(R.id.buttonsLayout);

        statusText = (TextView) getView().findViewById(R.id.status);
        locationText = (TextView) getView().findViewById(R.id.location);
        timeWhenText = (TextView) getView().findViewById(R.id.timeWhen);
        timeHeaderText = (TextView) getView().findViewById(R.id.timeHeader);

        timer = (Chronometer) getView().findViewById(R.id.time);
        if (timer != null) {
            clock = new CheckinTimer(timer, "HH:mm:ss");
        }

        noEarlierEventsLayout = (LinearLayout) getView().findViewById(
                R.id.noEarlierEventsLayout);
        noEarlierEventsLayout.setVisibility(View.GONE);

        noteText = (TextView) getView().findViewById(R.id.noteContents);

        locationSelectText = (TextView) getView().findViewById(R.id.locationSelectText);
        ImageView icon = (ImageView) getView().findViewById(R.id.spinnerIcon);
        icon.setImageResource(R.drawable.chooseplaceicon);
        checkInButton = (Button) getView().findViewById(R.id.checkInButton);
        changeButton = (Button) getView().findViewById(R.id.changeButton);

        noteLayout = (LinearLayout) getView().findViewById(R.id.noteLayout);
        locationSelectTextMainLayout = (LinearLayout) getView().findViewById(
                R.id.locationSelectTextMainLayout
        );
        locationSelectTextMainLayout.setVisibility(View.GONE);
        if (noteLayout != null) {
            noteLayout.setVisibility(View.GONE);
        }

        placeIcon = (ImageView) getView().findViewById(R.id.pl);

        rightText = (TextView) getView().findViewById(R.id.rightText);

        getSession().showCurrentLocation(locationSelectText);
    }

    /**
     * Shows the checked-out view: status, location name, last event, the work-period string in the
     * chronometer, and a check-in button. The location picker row replaces the note. With
     * isNewEvent the note fades out and the picker fades in. Visibility is set afterwards in
     * either case, so the end state is the same with or without animation.
     */
    private void showCheckedOut(boolean isNewEvent) {
        CheckinStatus checkin = activity.getAppSession().getCurrentStatus();

        locationLayout.setVisibility(View.VISIBLE);
        infoLayout.setVisibility(View.VISIBLE);
        buttonsLayout.setVisibility(View.VISIBLE);

        statusText
                .setText(getAppContext().getString(R.string.checkedOut));

        setTextAnimated(activity.getAppSession().getCurrentLocationName(), locationText, isNewEvent);
        showLastEvent(activity.getAppSession().getCurrentStatus());

        setTextAnimated(
                R.string.workperiodLength, timeHeaderText, isNewEvent
        );

        if (timer != null) {
            // Empty text when there is no status record.
            timer.setText(checkin != null ? checkin.getWorkPeriodString() : "");
        }
        timeHeaderText.setVisibility(View.VISIBLE);

        checkInButton.setText(getAppContext().getString(R.string.checkInAllCaps));
        checkInButton.setTextColor(getResources().getColor(R.color.checkIn));

        if (changeButton != null) {
            changeButton.setVisibility(View.GONE);
        }

        if (isNewEvent) {
            if (noteLayout != null) {
                noteLayout.startAnimation(fadeOutAnimation);
            }
            locationSelectTextMainLayout.startAnimation(fadeInAnimation);
        }
        locationSelectTextMainLayout.setVisibility(View.VISIBLE);
        if (noteLayout != null) {
            noteLayout.setVisibility(View.GONE);
        }

        placeIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * Mirror of showCheckedOut. It hides the time header, shows a check-out button, and swaps the
     * picker row for the note. The change button appears only with multiple locations, and the
     * place icon shows only while tracking is active.
     */
    private void showCheckedIn(boolean isNewEvent) {
        locationLayout.setVisibility(View.VISIBLE);
        infoLayout.setVisibility(View.VISIBLE);
        buttonsLayout.setVisibility(View.VISIBLE);

        statusText
                .setText(activity.getApplicationContext().getString(R.string.checkedIn));

        setTextAnimated(activity.getAppSession().getCurrentLocationName(), locationText, isNewEvent);

        showLastEvent(activity.getAppSession().getCurrentStatus());

        timeHeaderText.setVisibility(View.GONE);

        checkInButton.setText(getAppContext().getString(R.string.checkOutAllCaps));
        checkInButton.setTextColor(getResources().getColor(R.color.checkOut));

        updateChangeButton();
        updateNote();

        if (isNewEvent) {
            locationSelectTextMainLayout.startAnimation(fadeOutAnimation);
            if (noteLayout != null) {
                noteLayout.startAnimation(fadeInAnimation);
            }
        }
        locationSelectTextMainLayout.setVisibility(View.GONE);
        if (noteLayout != null) {
            noteLayout.setVisibility(View.VISIBLE);
        }

        placeIcon.setVisibility(getSession().isTrackingActive() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Runs on every checked-in draw and on each OK report while checked in. showCheckedOut hides
     * the button separately.
     */
    private void updateChangeButton() {
        if (changeButton != null) {
            changeButton.setVisibility(getSession().getSpaceManager().hasMultipleLocations() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the selected space's name, or hides the text when no space is selected.
     */
    private void updateRightText() {
        if (rightText != null) {
            if (getSession().getSpaceManager().getSelectedSpace() != null) {
                rightText.setText(getSession().getSpaceManager().getSelectedSpace().getName());
                rightText.setVisibility(View.VISIBLE);
            } else {
                rightText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Formats the status time with a date pattern and a time pattern. When there is no status or
     * the formatted string is null, the no-earlier-events layout is shown instead of the time
     * text.
     */
    private void showLastEvent(CheckinStatus checkin) {
        String timeWhenStr = null;
        if (checkin != null) {
            timeWhenStr = FormatUtils.formatRelativeDate(
                    getAppContext(),
                    checkin.getTime(),
                    "yyyy-MM-dd",
                    "HH:mm"
            );
        }

        if (timeWhenStr != null) {
            noEarlierEventsLayout.setVisibility(View.GONE);
            timeWhenText.setVisibility(View.VISIBLE);
            timeWhenText.setText(timeWhenStr);
        } else {
            noEarlierEventsLayout.setVisibility(View.VISIBLE);
            timeWhenText.setVisibility(View.GONE);
        }
    }

    /**
     * A null or empty note clears the text, so a previous note does not linger.
     */
    private void updateNote() {
        if (noteText != null) {
            if (activity.getAppSession().getNote() != null
                    && activity.getAppSession().getNote().length() > 0) {
                noteText.setText(activity.getAppSession().getNote());
            } else {
                noteText.setText("");
            }
        }
    }

    private void bindClickListeners() {
        checkInButton.setOnClickListener(v -> onCheckInClick(v));
        if (changeButton != null) {
            changeButton.setOnClickListener(v -> onChangeClick(v));
        }
        if (noteLayout != null) {
            noteLayout.setOnClickListener(v -> onNoteClick(v));
        }

        locationSelectText.setOnClickListener(v -> onLocationClick(v));
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true when the no-locations alert is shown consumes the release, so
                // the click listener does not also open the location picker. Other actions pass
                // through.
                return event.getAction() == MotionEvent.ACTION_UP && activity.warnIfNoLocations(null);
            }
        };
        locationSelectText.setOnTouchListener(touchListener);

        View.OnKeyListener keyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // A DPAD centre key press is consumed the same way when the no-locations alert is
                // shown.
                return keyCode == KeyEvent.KEYCODE_DPAD_CENTER && activity.warnIfNoLocations(null);
            }
        };
        locationSelectText.setOnKeyListener(keyListener);

        // Tapping the location row opens an info dialog for the session's current location.
        locationLayout.setOnClickListener(v -> onInfoClick(v));

        if (rightText != null) {
            rightText.setOnClickListener(v -> onRightTextClick(v));
        }
    }

    private void onCheckInClick(View v) {
        promptCheckIn();
    }

    private void onChangeClick(View v) {
        // Request code 1 marks a change of location. onItemsUpdated passes reqCode == 1 to
        // checkInWithLocation, and the plain location click uses 0.
        activity.showLocationSelect(this, 1, R.string.change);
    }

    private void onNoteClick(View v) {
        Intent i = new Intent(v.getContext(), NoteActivity.class);
        startActivity(i);
    }

    /**
     * Request code 0 is a plain selection. The picker title follows the current state: check out
     * when checked in, check in otherwise.
     */
    private void onLocationClick(View v) {
        activity
                .showLocationSelect(this, 0, getSession().isCheckedIn() ? R.string.checkOut : R.string.checkIn);
    }

    private void onInfoClick(View v) {
        DialogUtil.showLocationInfo(
                activity, activity.getAppSession(), activity.getHelper(),
                getSession().getCurrentLocation(), false
        );
    }

    private void onRightTextClick(View v) {
        // Does nothing unless a space is already selected.
        if (getSession().getSpaceManager().getSelectedSpace() != null) {
            activity.getAppSession().openSelectSpace(activity, null);
        }
    }

    private void promptCheckIn() {
        // Prompts can block only a check-in, meaning there is no check-in record or the user is
        // not checked in. Checking out always proceeds. The no-location-selected alert is tried only
        // if no no-locations alert was shown, and either alert skips the toggle.
        if (
                (activity.getAppSession().getCurrentStatus() == null || !activity
                        .getAppSession()
                        .isCheckedIn()) &&
                        (activity.warnIfNoLocations(null) || activity.warnIfNoLocationSelected(null))) {
            // skip
        } else {
            // A null fix and a false change flag, matching what onItemsUpdated passes for request
            // code 0.
            activity.checkInWithLocation(null, false);
        }
    }

    @Override
    public void onReport(LocationsResponse report) {
        // Reports that are not OK are ignored and leave the view unchanged.
        if (report.isOK()) {
            applyLocation(report.getLocations(), locationSelectText);
            if (getSession().isCheckedIn()) {
                updateChangeButton();
            }
            placeIcon.setVisibility(getSession().isTrackingActive() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Matches the status record's location id against the list. On a match it writes the name into
     * textView and makes that place the current location; with no match it clears the current
     * location. Example: locId 7 with place ids 3 and 7 picks the second, while ids 3 and 5 clear
     * the location.
     */
    private void applyLocation(List<Place> locations, TextView textView) {
        boolean applied = false;
        // Returns early, without touching the current location, for a null or empty list.
        if (locations == null || locations.size() <= 0)
            return;

        long curLocId = 0;
        if (
                activity.getAppSession().getCurrentStatus() != null && activity
                        .getAppSession()
                        .getCurrentStatus()
                        .getLocId() != null) {
            curLocId = activity.getAppSession().getCurrentStatus().getLocId();
        }
        // No status record or a null location id leaves curLocId at 0, so the method returns
        // before the list is searched.
        if (curLocId <= 0)
            return;

        for (final Place loc : locations) {
            if (loc.getId() == curLocId) {
                textView.setText(loc.getName());
                applied = true;
                getSession().setCurrentLocation(loc);
                break;
            }
        }
        if (!applied) {
            getSession().setCurrentLocation(null);
        }
    }

    @Override
    public void onItemsUpdated(int reqCode, List<Long> ids, LocationFix fix) {
        // Null or empty ids are logged with a size of 0 and ignored.
        if (ids == null || ids.size() <= 0) {
            Log.d("LN_MainFragment", (ids != null ? ids.size() : 0) + " maintab location selected but no location!");
            return;
        }

        Log.d("LN_MainFragment", ids.size() + " maintab location was selected! " + ids.get(0));
        // Only the first selected id is used. An id the space manager cannot find makes the call
        // do nothing.
        final Place loc = activity.getAppSession().getSpaceManager().findLocationById(ids.get(0));
        if (loc != null) {
            activity.getAppSession().setCurrentLocation(loc);
            // Request code 1 comes from the change button and marks the check-in as a change of
            // location.
            activity.checkInWithLocation(fix, reqCode == 1);
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStatusUpdate(PresenceState presence) {

        final CheckinStatus checkin = activity.getAppSession().getCurrentStatus();

        // Without a status record nothing is drawn. The initial call from onActivityCreated then
        // leaves the screen as refresh cleared it.
        if (checkin == null) {
            return;
        }

        // When the session reports no status time, the welcome layout and the location-select
        // prompt are shown instead.
        if (!getSession().hasNoStatusTime()) {
            showMainInfo();
            // The same flag chooses the status colour source and whether the checked-in or
            // checked-out view animates. A true flag colours from the session, and a false flag
            // colours from the check-in state.
            if (presence.getFlag()) {
                ViewInflater.applyStatusColor(getActivity(), rootLayout, getSession());
            } else {
                ViewInflater.applyStatusColor(
                        getActivity(),
                        rootLayout,
                        checkin.isCheckedIn() ? R.color.checkIn : R.color.checkOut
                );
            }

            if (checkin.isCheckedIn()) {
                showCheckedIn(presence.getFlag());
            } else {
                showCheckedOut(presence.getFlag());
            }
            updateTimer();
            applyLocation(getSession().getLocations(), locationSelectText);
            updateRightText();
        } else {
            showWelcome();
            locationSelectText.setText(R.string.locselect_prompt);
        }
    }

    private void showWelcome() {
        if (mainInfoLayout == null) {
            mainInfoLayout = (LinearLayout) getView().findViewById(R.id.mainInfo);
            mainWelcomeLayout = (LinearLayout) getView().findViewById(R.id.mainWelcome);
        }

        mainInfoLayout.setVisibility(View.GONE);
        locationSelectTextMainLayout.setVisibility(View.VISIBLE);

        mainWelcomeLayout.setVisibility(View.VISIBLE);

    }

    private void showMainInfo() {
        // isShown is false when the layout or any ancestor is not visible, so the swap also runs
        // after showWelcome hid the layout.
        if (mainInfoLayout != null && !mainInfoLayout.isShown()) {
            mainInfoLayout.setVisibility(View.VISIBLE);
            mainWelcomeLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void refresh() {
        // Any exception while clearing is logged rather than thrown, so a missing view cannot stop
        // onActivityCreated.
        try {

            locationLayout.setVisibility(View.GONE);
            infoLayout.setVisibility(View.GONE);
            if (rightText != null) {
                rightText.setText(null);
                rightText.setVisibility(View.GONE);
            }

            noEarlierEventsLayout.setVisibility(View.GONE);
            if (noteLayout != null) {
                noteLayout.setVisibility(View.GONE);
            }
            locationSelectTextMainLayout.setVisibility(View.GONE);

            buttonsLayout.setVisibility(View.GONE);

            statusText.setText(null);
            locationText.setText(null);
            timeHeaderText.setText(null);
            if (timer != null) {
                timer.setText(null);
            }
            locationSelectText.setText(null);

            resetTimer();
        } catch (Exception e) {
            Log.e("LN_MainFragment", "error clearing dara: " + e.toString());
        }
    }

    private void updateTimer() {
        // The chronometer is driven from the session's current status each time the screen becomes
        // visible or the status changes.
        if (clock != null)
            clock.updateFromStatus(getSession().getCurrentStatus());
    }

    private void resetTimer() {
        if (clock != null)
            clock.resetTimer();
    }

    @Override
    int getLayoutId() {
        return R.layout.main;
    }

}

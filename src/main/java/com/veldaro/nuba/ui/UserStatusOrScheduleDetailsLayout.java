/*
 * A detail card that shows either a user's check status or a schedule item, together with a map of
 * the position involved. showUserStatus and showSchedule each set one model field and clear the
 * other. That choice decides the right button's label and action (posting a call request or
 * opening directions) and which map update runs. The GoogleMap arrives asynchronously in
 * onMapReady, which replays whichever item was set earlier; later show calls update the map
 * directly. initViews must run first, since every other method uses the views it finds.
 */
package com.veldaro.nuba.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.veldaro.nuba.R;
import com.veldaro.nuba.android.event.EventBusHelper;
import com.veldaro.nuba.android.event.StringPair;
import com.veldaro.nuba.android.permission.PermissionUtils;
import com.veldaro.nuba.android.model.CheckType;
import com.veldaro.nuba.android.model.ScheduleItem;
import com.veldaro.nuba.android.model.UserStatus;
import com.veldaro.nuba.util.DialogUtil;
import com.veldaro.nuba.util.FormatUtils;
import com.veldaro.nuba.util.MapCameraUtil;

/**
 * View that shows a user status or a schedule item and its location.
 * It also includes a button that offers to call the user
 * or to show directions to the schedule item's location.
 * It also shows detailed info.
 */
public class UserStatusOrScheduleDetailsLayout extends LinearLayout implements OnMapReadyCallback {

    private static final String TAG = "LN_" + UserStatusOrScheduleDetailsLayout.class.getSimpleName();

    private Button leftButton;
    private Button rightButton;
    private ImageView actionIcon, locationInfoIcon;
    private ImageView statusIcon;
    private TextView userNameText, statusText, locationText, timeText, noteText, posDataMissingText;
    private ImageView noteIcon;
    private LinearLayout noteLayout;
    private LinearLayout mapLayout, noPositionLayout, locationLayout;

    /**
     * Null until onMapReady runs; until then both map updates do nothing and rely on onMapReady to
     * replay them.
     */
    private GoogleMap googleMap;
    private SupportMapFragment mapFragment;

    /**
     * After either show method runs, at most one of these two is non-null; onCallOrDirections and
     * onMapReady branch on which one it is.
     */
    private UserStatus userStatus;
    private ScheduleItem schedule;

    public UserStatusOrScheduleDetailsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initViews(androidx.fragment.app.FragmentActivity activity) {
        leftButton = findViewById(R.id.leftButton);
        rightButton = findViewById(R.id.rightButton);
        actionIcon = findViewById(R.id.actionIcon);
        locationInfoIcon = findViewById(R.id.locInfo);
        statusIcon = findViewById(R.id.statIcon);
        userNameText = findViewById(R.id.statsUser);
        statusText = findViewById(R.id.statsStatus);
        locationText = findViewById(R.id.statsLocation);
        timeText = findViewById(R.id.statsWhen);
        noteText = findViewById(R.id.statsNoteText);
        posDataMissingText = findViewById(R.id.posDataMissing);
        noteLayout = findViewById(R.id.noteLayout);
        noteIcon = findViewById(R.id.noteIcon);
        noPositionLayout = findViewById(R.id.statsDetailsNoPositionData);
        locationLayout = findViewById(R.id.locationLayout);

        mapLayout = findViewById(R.id.statsDetailsMapLayout);
        // The map fragment is looked up in the activity's fragment manager, not inside this
        // layout, so the host activity must contain a fragment with this id.
        mapFragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.statsDetailMap);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        PermissionUtils.enableMyLocation(getContext(),googleMap,false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        // Replays whichever item was shown before the map was ready; userStatus is checked first.
        if (userStatus != null) {
            updateUserMap(userStatus);
        } else if (schedule != null) {
            updateScheduleMap(schedule);
        }
    }

    public void setClickListeners(View.OnClickListener statsFragmentClickListener, final Activity activity) {
        // Only the left button takes the caller's listener; the right button and the action icon
        // share the call-or-directions behaviour.
        leftButton.setOnClickListener(statsFragmentClickListener);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCallOrDirections(activity);
            }
        });

        //allow clicking the icons as well
        actionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCallOrDirections(activity);
            }
        });

        //open a popup with the complete note text
        noteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows noteText's current text, which may be the no-note placeholder rather than
                // a real note.
                DialogUtil.showDialog(activity, R.string.header_note, noteText.getText().toString());
            }
        });
        noteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtil.showDialog(activity, R.string.header_note, noteText.getText().toString());
            }
        });
        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only schedule items have a location dialog; for a user status the tap does
                // nothing.
                if (schedule != null) {
                    DialogUtil.showLocationInfoDialog(activity, schedule.getLocation().getName(),
                            null, schedule.getLocation().getDescription());
                }
            }
        });
    }

    /**
     * With neither item set, the click does nothing.
     */
    private void onCallOrDirections(Activity activity) {
        if (userStatus != null) {
            callUser();
        } else if (schedule != null) {
            openDirections(activity);
        }
    }

    private void callUser() {
        // The name and number are posted on the event bus as a pair; no call is placed from this
        // view.
        EventBusHelper.getInstance().post(new StringPair(userStatus.getFullname(), userStatus.getMsisdn()));
    }

    private void openDirections(Activity activity) {
        // Locations without position data get an alert naming the location instead of directions.
        if (schedule.getLocation().isPosDataMissing()) {
            final String message = String.format(getResources().getString(R.string.directions_notALocationAlertText),
                    schedule.getLocation().getName());
            DialogUtil.showDialog(activity, R.string.header_directions, message);
        } else {
            MapCameraUtil.confirmAndOpenDirections(activity, schedule.getLocation().getLat(), schedule.getLocation().getLon(),
                    R.string.header_directions, String.format(getResources().getString(R.string.directions_confirmText),
                            schedule.getLocation().getName()));
        }
    }

    /**
     * A null userStatus still sets the user-mode labels and icons, but the text fields keep
     * whatever they showed before.
     */
    public void showUserStatus(UserStatus userStatus, final Context context, final String dateFormat,
                               final String timeFormat) {
        this.userStatus = userStatus;
        this.schedule = null;
        userNameText.setVisibility(View.VISIBLE);
        rightButton.setText(R.string.action_call);
        actionIcon.setImageResource(R.drawable.phone_w);
        statusText.setVisibility(View.VISIBLE);
        locationInfoIcon.setVisibility(View.GONE);
        statusIcon.setVisibility(View.VISIBLE);

        if (userStatus != null) {

            //common to both intransit and checked out/in
            userNameText.setText(userStatus.getFullname());
            locationText.setText(userStatus.getLocName());
            statusText.setText(userStatus.getRightStatusString(context));
            // Only CheckType.IN gets the checkIn colour; every other type uses checkOut.
            statusText.setTextColor(userStatus.getType() == CheckType.IN ?
                    context.getResources().getColor(R.color.checkIn) : context.getResources().getColor(R.color.checkOut));
            timeText.setText(FormatUtils.formatRelativeDate(context,userStatus.getTime(),
                    dateFormat,timeFormat));
            // The note row is hidden for check-ins and shown otherwise, with a placeholder when
            // there is no note.
            if (userStatus.isCheckedIn()) {
                noteLayout.setVisibility(View.GONE);
            } else {
                noteLayout.setVisibility(View.VISIBLE);
                noteText.setText(userStatus.hasNote() ? userStatus.getNote() :
                        context.getResources().getText(R.string.userStats_details_noNote));
            }
            statusIcon.setImageResource(userStatus.getRightDistIconResource());

            updateUserMap(userStatus);

        }
    }

    public void showSchedule(ScheduleItem schedule, final Context context, final String dateFormat,
                             final String timeFormat) {
        // In schedule mode the note row and location info icon are always shown, and the user
        // name, status and status icon are hidden.
        this.userStatus = null;
        this.schedule = schedule;
        userNameText.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);
        noteLayout.setVisibility(View.VISIBLE);
        locationInfoIcon.setVisibility(View.VISIBLE);
        statusIcon.setVisibility(View.GONE);
        rightButton.setText(R.string.header_directions);
        actionIcon.setImageResource(R.drawable.directions_noframe);

        // As with showUserStatus, a null schedule leaves the text fields and the map unchanged.
        if (schedule != null) {
            locationText.setText(schedule.getLocation().getName());
            timeText.setText(FormatUtils.formatRange(context, schedule.getInTime(),
                    schedule.getOutTime(), dateFormat, timeFormat));
            noteText.setText(schedule.hasNote() ? schedule.getNote() :
                    context.getResources().getText(R.string.userStats_details_noNote));

            updateScheduleMap(schedule);
        }
    }

    private void updateUserMap(UserStatus userStatus) {
        if (googleMap != null) {
            try {
                // Clears earlier markers first, so switching between items never leaves old pins
                // behind.
                googleMap.clear();

                androidx.fragment.app.FragmentManager fm = getOrInitFragmentManager();
                // If the fragment still has no manager after the retry, the update stops here and
                // the map stays cleared.
                if (fm == null) return;

                androidx.fragment.app.FragmentTransaction transaction = fm.beginTransaction();
                // Without a position, the map fragment is hidden and the no-position panel
                // explains why.
                if (userStatus.isPosDataMissing()) {
                    mapLayout.setVisibility(GONE);
                    posDataMissingText.setText(R.string.userStats_details_posDataMissing);
                    noPositionLayout.setVisibility(View.VISIBLE);
                    transaction.hide(mapFragment);
                } else {
                    String verb;
                    if (userStatus.getType() == CheckType.IN)
                        verb = getContext().getString(R.string.checkedIn);
                    else
                        verb = getContext().getString(R.string.checkedOut);

                    //show location only if this is checkin,as opposed to activity
                    if (!userStatus.isForActivity())
                        addMarker(userStatus.getLocName(), verb,
                                userStatus.getLocLat(), userStatus.getLocLon(), BitmapDescriptorFactory.HUE_VIOLET, false, false);

                    // Green for check-in and red for any other type, matching the status text
                    // colour chosen in showUserStatus.
                    float hue = (userStatus.getType() == CheckType.IN) ? BitmapDescriptorFactory.HUE_GREEN : BitmapDescriptorFactory.HUE_RED;
                    addMarker(userStatus.getFullname(), verb,
                            userStatus.getLat(), userStatus.getLon(), hue, true, true);

                    mapLayout.setVisibility(VISIBLE);
                    noPositionLayout.setVisibility(GONE);

                    transaction.show(mapFragment);
                }
                // commit throws IllegalStateException if the activity has already saved its state;
                // the empty catch below absorbs that along with any other failure.
                transaction.commit();
            } catch (Exception e) {
                // map updates are best effort
            }
        }

    }

    private void updateScheduleMap(ScheduleItem schedule) {
        if (googleMap != null) {
            try {
                googleMap.clear();

                androidx.fragment.app.FragmentManager fm = getOrInitFragmentManager();
                if (fm == null) return;

                androidx.fragment.app.FragmentTransaction transaction = fm.beginTransaction();
                // The no-position panel shows the map_isActivityText string here, unlike the user
                // case.
                if (schedule.getLocation().isPosDataMissing()) {
                    mapLayout.setVisibility(GONE);
                    posDataMissingText.setText(R.string.map_isActivityText);
                    noPositionLayout.setVisibility(View.VISIBLE);
                    transaction.hide(mapFragment);
                } else {
                    // A single violet pin with no snippet; it shows its info window and the camera
                    // zooms to it.
                    addMarker(schedule.getLocation().getName(),
                            null, schedule.getLocation().getLat(),
                            schedule.getLocation().getLon(), BitmapDescriptorFactory.HUE_VIOLET, true, true);

                    mapLayout.setVisibility(VISIBLE);
                    noPositionLayout.setVisibility(GONE);
                    transaction.show(mapFragment);
                }

                // Unlike updateUserMap, this commit is allowed after the activity has saved its
                // state, and failures are logged rather than ignored.
                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                Log.e(TAG, "updateMapData;" + e.toString());
            }
        }
    }

    /**
     * lat and lon are unboxed into LatLng. showInfo opens the marker's info window, and zoomIn
     * moves the camera to zoom level 13.
     */
    private void addMarker(String title, String snippet, Double lat, Double lon, float hue, boolean showInfo, boolean zoomIn) {
        LatLng latLng = new LatLng(lat, lon);
        Marker marker = googleMap.addMarker(new MarkerOptions()
                .title(title)
                .snippet(snippet)
                .position(latLng)
                .icon(BitmapDescriptorFactory.defaultMarker(hue)));

        if (showInfo) {
            marker.showInfoWindow();
        }
        if (zoomIn) {
            MapCameraUtil.moveTo(googleMap, latLng, 13.0f);
        }
    }

    /**
     * The map fragment may not be attached yet; retry once after a short delay.
     */
    private androidx.fragment.app.FragmentManager getOrInitFragmentManager() {
        // getFragmentManager returns null while the fragment is not attached. In that case this
        // sleeps 200 ms on the calling thread while holding this view's monitor, then asks once
        // more. If it is still null, or the sleep is interrupted, null is returned and the callers
        // skip the update.
        androidx.fragment.app.FragmentManager fm = mapFragment.getFragmentManager();
        if (fm == null) {
            try {
                synchronized (this) {
                    Thread.sleep(200);
                }
                fm = mapFragment.getFragmentManager();
            } catch (InterruptedException ex) {

            }
        }
        return fm;
    }


}

/*
 * Shows the user's saved places on a Google map and offers a form to create, edit and delete them,
 * on top of a SupportMapFragment whose root view also holds two overlaid layouts, a map bar and a
 * manage form, of which only one is shown at a time. setEditMode fills the form and drops a
 * draggable marker, saveLocation and deleteLocation hand the work to the activity's helper, and
 * the result comes back through onUpdated, onDeleted, onComplete or onReport, which update the
 * session's store, notify listeners and return to the map through clearForm. The selected place
 * lives in the ApplicationSession and drives the single reused location marker. Bus events of type
 * PresenceState arrive only between onCreateView and onDestroyView, and recolour the top bars.
 */
package com.veldaro.nuba.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.veldaro.nuba.ApplicationSession;
import com.veldaro.nuba.NubaMainTabActivity;
import com.veldaro.nuba.R;
import com.veldaro.nuba.SelectLocationFragment;
import com.veldaro.nuba.android.api.DeleteListener;
import com.veldaro.nuba.android.api.LocationCallback;
import com.veldaro.nuba.android.api.ReportCallback;
import com.veldaro.nuba.android.api.Refreshable;
import com.veldaro.nuba.android.api.UpdateListener;
import com.veldaro.nuba.android.event.EventBusHelper;
import com.veldaro.nuba.android.event.PresenceState;
import com.veldaro.nuba.android.event.SelectionListener;
import com.veldaro.nuba.android.model.CheckType;
import com.veldaro.nuba.android.model.CheckinStatus;
import com.veldaro.nuba.android.model.LocationFix;
import com.veldaro.nuba.android.model.LocationsResponse;
import com.veldaro.nuba.android.model.Place;
import com.veldaro.nuba.android.model.ResultCode;
import com.veldaro.nuba.android.permission.PermissionResultCallback;
import com.veldaro.nuba.android.permission.PermissionUtils;
import com.veldaro.nuba.util.DeviceChecks;
import com.veldaro.nuba.util.DialogUtil;
import com.veldaro.nuba.util.Logger;
import com.veldaro.nuba.util.MapCameraUtil;
import com.veldaro.nuba.util.ViewInflater;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import studio.carbonylgroup.textfieldboxes.TextFieldBoxes;

/**
 * This Fragment manages the "Location" tab.
 */
public class MapLocationFragment extends SupportMapFragment implements OnMapReadyCallback,
        Refreshable, UpdateListener, DeleteListener, ReportCallback, LocationCallback, SelectionListener,
        PermissionResultCallback {

    /**
     * Place open in the manage form: null means the form creates a new place, otherwise its id is
     * copied onto the saved Place; it is separate from the session's selected location.
     */
    private Place selectedLocation;
    /**
     * Together with selectedLng, this holds the coordinates saved with the form; setEditMode seeds
     * both from the start position and each drag of the position marker overwrites them.
     */
    private double selectedLat;
    private double selectedLng;
    /**
     * Id of the last place sent for reactivation, kept so onReactivateRetry can repeat the same
     * request after an error.
     */
    private long reactivatingId;
    /**
     * Single marker for the selected place, reused by updateMarker; refresh sets it to null after
     * clearing the map so a fresh marker is added next time.
     */
    private Marker locationMarker;
    /**
     * Draggable marker that exists only while the manage form is open; clearForm removes it.
     */
    private Marker positionMarker;
    private GoogleMap googleMap;

    private NubaMainTabActivity activity;
    private TextView locationSelectText;
    private TextView mapText;
    private TextView manageLocationMapText;
    private ImageView mapInfoIcon;
    private ImageView myLocationIcon;
    private ImageView directionsIcon;
    private Button newButton;
    private Button editButton;
    private Button deleteButton;
    private LinearLayout manageLayout;
    private LinearLayout mapLayout;
    private FrameLayout rootLayout;
    private RelativeLayout topLayout;
    private RelativeLayout manageTopLayout;
    private Button saveButton;
    private Button cancelButton;
    private EditText keyEdit;
    private EditText nameEdit, descEdit;

    private ApplicationSession getSession() {
        return activity.getAppSession();
    }

    private Context getAppContext() {
        return activity.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle bundle) {

        Logger.log("LN_MapFragment", "onCreateView;id;" + getId());
        // Registration here is paired with the unregister in onDestroyView(); onStatusUpdate
        // receives events only in between.
        EventBusHelper.getInstance().register(this);
        // The map's own view is a FrameLayout, so the two inflated layouts are stacked over the
        // map instead of replacing it.
        rootLayout = (FrameLayout) super.onCreateView(inflater, root, bundle);
        mapLayout = (LinearLayout) inflater.inflate(R.layout.map, root, false);
        manageLayout = (LinearLayout) inflater.inflate(R.layout.managelocation, root, false);
        // FrameLayout draws later children on top, so the map bar added second lies above the
        // hidden manage form.
        rootLayout.addView(manageLayout);
        rootLayout.addView(mapLayout);
        manageLayout.setVisibility(View.GONE);
        return rootLayout;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {

        super.onActivityCreated(bundle);

        Logger.log("LN_MapFragment", "onActivityCreated");

        setupMap();

        // Every session, helper and dialog call later in this class goes through this field, so
        // bindViews and bindListeners must run after it is set.
        activity = (NubaMainTabActivity) getActivity();
        bindViews();
        bindListeners(getActivity());

    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.log("LN_MapFragment", "onPause");
        // Both onPause and onStop switch off the my-location layer; onResume turns it back on
        // through refreshMap when the fragment is visible.
        stopLocationUpdates();
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.log("LN_MapFragment", "onStop");
        stopLocationUpdates();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.log("LN_MapFragment", "onDestroyView");
        EventBusHelper.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.log("LN_MapFragment", "onResume");

        // Re-applies the my-location layer and the default selection on return, since onPause
        // turned the layer off.
        refreshMap();

        if (!isHidden()) {
            updateButtons();
        }
    }

    private void setupMap() {
        // The first call asks for the map asynchronously and onMapReady finishes the setup; once a
        // map is held, the view is just refreshed.
        if (googleMap == null) {
            getMapAsync(this);
        } else {
            refreshMap();
        }
    }

    private void stopLocationUpdates() {
        PermissionUtils.enableMyLocation(getContext(), googleMap, false);
    }

    private void startLocationUpdates() {
        PermissionUtils.enableMyLocation(getContext(), googleMap, true);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is stored before the null check, so a null argument leaves googleMap null and
        // every later null guard skips map work.
        this.googleMap = googleMap;

        if (googleMap != null) {

            // The built-in my-location button and toolbar are off; centering and directions go
            // through the icons wired in bindListeners instead.
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            googleMap.getUiSettings().setMapToolbarEnabled(false);

            // Starts wide, at zoom 5 on the default centre, the same view refresh returns to,
            // until a place is selected.
            CameraUpdate initialZoom = CameraUpdateFactory.newLatLngZoom(
                    MapCameraUtil.DEFAULT_CENTER, 5f);
            googleMap.moveCamera(initialZoom);
            // Only the position marker from setEditMode is created draggable, so only its drags
            // reach this listener.
            googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDragStart(Marker marker) {

                }

                @Override
                public void onMarkerDrag(Marker marker) {

                }

                // Remember where the position marker was dropped
                @Override
                public void onMarkerDragEnd(Marker marker) {
                    selectedLat = marker.getPosition().latitude;
                    selectedLng = marker.getPosition().longitude;
                }
            });

            refreshMap();
        }
    }

    private void refreshMap() {
        if (googleMap != null) {
            // The my-location layer is on only while the tab is visible, and the default place is
            // shown only then, so a hidden tab does no marker or camera work.
            PermissionUtils.enableMyLocation(getContext(), googleMap, !isHidden());
            if (!isHidden()) {
                selectDefaultLocation();
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {

        super.onHiddenChanged(hidden);

        Logger.log("LN_MapFragment", "onHiddenChanged;hidden;" + hidden);

        // Tab switches show or hide this fragment instead of recreating it, so the map is
        // refreshed on each change.
        refreshMap();

    }

    private void bindViews() {

        // Both layouts reuse the ids leftButton, centerButton and rightButton, so each button is
        // looked up within its own layout rather than through getView().
        newButton = (Button) mapLayout.findViewById(R.id.leftButton);
        newButton.setText(R.string.locationCrud_new);
        mapLayout.findViewById(R.id.centerButton).setVisibility(View.INVISIBLE);

        editButton = (Button) mapLayout.findViewById(R.id.rightButton);
        editButton.setText(R.string.locationCrud_edit);
        mapLayout.findViewById(R.id.centerButton).setVisibility(View.GONE);

        // In the manage form the left, right and centre buttons become cancel, save and delete.
        cancelButton = (Button) manageLayout.findViewById(R.id.leftButton);
        cancelButton.setText(R.string.action_cancel);

        saveButton = (Button) manageLayout.findViewById(R.id.rightButton);
        saveButton.setText(R.string.action_save);

        deleteButton = (Button) manageLayout.findViewById(R.id.centerButton);
        deleteButton.setText(R.string.action_delete);

        myLocationIcon = (ImageView) getView().findViewById(R.id.me);
        directionsIcon = (ImageView) getView().findViewById(R.id.directions);
        mapInfoIcon = (ImageView) getView().findViewById(R.id.spinnerIcon);
        mapInfoIcon.setImageResource(R.drawable.mapinfo);

        locationSelectText = (TextView) getView().findViewById(R.id.locationSelectText);

        nameEdit = (EditText) getView().findViewById(R.id.locationName);
        // OR-ing the flags keeps the layout's input type while turning off suggestions; long-click
        // is disabled on all three fields.
        nameEdit.setInputType(nameEdit.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_VARIATION_FILTER);
        nameEdit.setLongClickable(false);

        keyEdit = (EditText) getView().findViewById(R.id.locationKey);
        keyEdit.setLongClickable(false);
        keyEdit.setInputType(keyEdit.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_VARIATION_FILTER);

        descEdit = (EditText) getView().findViewById(R.id.locationDesc);
        descEdit.setInputType(descEdit.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_VARIATION_FILTER);
        descEdit.setLongClickable(false);

        mapText = (TextView) getView().findViewById(R.id.mapText);
        mapText.setText(R.string.map_isActivityText);
        mapText.setVisibility(View.INVISIBLE);

        manageLocationMapText = (TextView) getView().findViewById(R.id.manageLocationMapText);
        manageLocationMapText.setText(R.string.map_isActivityText);
        manageLocationMapText.setVisibility(View.INVISIBLE);

        activity.getAppSession().showCurrentLocation(locationSelectText);

        topLayout = (RelativeLayout) mapLayout.findViewById(R.id.topLayout);
        // The top bar colour reflects the session's check-in state; onStatusUpdate repaints both
        // bars when that state changes.
        topLayout.setBackgroundColor(getResources().getColor(
                getSession().isCheckedIn() ? R.color.checkIn : R.color.checkOut));
        ViewInflater.setupTopLayout(activity.getAppSession(), activity, topLayout);


        manageTopLayout = (RelativeLayout) manageLayout.findViewById(R.id.topLayout);
        manageTopLayout.setBackgroundColor(getResources().getColor(
                getSession().isCheckedIn() ? R.color.checkIn : R.color.checkOut));

    }

    private void bindListeners(final Activity activity) {

        // Each listener forwards to a small handler method; the activity argument shadows the
        // field of the same name.
        myLocationIcon.setOnClickListener(view -> onMyLocationClick(view));
        directionsIcon.setOnClickListener(view -> onDirectionsClick(activity, view));
        newButton.setOnClickListener(view -> onNewLocationClick(view));
        cancelButton.setOnClickListener(view -> onCancelClick(view));
        editButton.setOnClickListener(view -> onEditLocationClick(view));
        saveButton.setOnClickListener(view -> onSaveClick(view));
        mapInfoIcon.setOnClickListener(view -> onKeywordClick(view));

        View.OnClickListener keywordInfoListener = (View view) -> showKeywordInfo(activity, view);

        final TextFieldBoxes codeBox =
                (TextFieldBoxes) getView().findViewById(R.id.codeBox);
        // The code box is optional in the layout; when present, its end icon opens the keyword
        // info dialog.
        if (codeBox != null) {
            AppCompatImageButton endIconImageButton = codeBox.getEndIconImageButton();
            endIconImageButton.setClickable(true);
            endIconImageButton.setOnClickListener(keywordInfoListener);
        }

        // A tap opens the location chooser with this fragment as callback, and the choice returns
        // through onItemsUpdated.
        locationSelectText.setOnClickListener(view -> onSelectLocationClick(view));
        View.OnTouchListener touchListener =
                (View view, MotionEvent me) -> onLocationTouch(view, me);
        // The touch and key listeners run the activity's no-locations warning; if that returns
        // true the event counts as consumed and the click listener does not fire.
        locationSelectText.setOnTouchListener(touchListener);

        View.OnKeyListener keyListener = (View view, int i, KeyEvent ke) -> onLocationKey(view, i, ke);
        locationSelectText.setOnKeyListener(keyListener);

        deleteButton.setOnClickListener(view -> onDeleteClick(activity, view));
    }

    private void onMyLocationClick(View v) {
        centerOnMyLocation();
    }

    private void onDirectionsClick(final Activity activity, View v) {
        openDirections(activity);
    }

    private void onNewLocationClick(View v) {
        setEditMode(false);
    }

    private void onCancelClick(View v) {
        clearForm();
    }

    private void onEditLocationClick(View v) {
        setEditMode(true);
    }

    private void onSaveClick(View v) {
        saveLocation();
    }

    private void onKeywordClick(View v) {
        // Passes the session's selected place, which may be null when none is selected.
        DialogUtil.showLocationInfo(activity, null, null, getSession().getSelectedLocation(), true);
    }

    private void showKeywordInfo(final Activity activity, View v) {
        // The keyword info popup is shown only when a place is selected; otherwise the tap does
        // nothing.
        if (getSession().getSelectedLocation() != null) {
            DialogUtil.showDialog(activity,
                    activity.getApplicationContext()
                            .getString(R.string.locationCrud_KeywordInfoPopupHeader),
                    activity.getApplicationContext()
                            .getString(R.string.locationCrud_KeywordInfoPopupText));
        }
    }

    private void onSelectLocationClick(View v) {
        // This fragment is the selection callback, and the session's selected group id limits the
        // chooser's choices.
        SelectLocationFragment.newInstance(
                this,
                "map",
                activity.getAppSession().isCheckedIn()
                        ? R.color.checkIn : R.color.checkOut,
                1,
                1,
                R.style.leftRightWindowAnimation,
                0,
                R.string.action_choose,
                R.string.locselect_mustChooseHeader,
                R.string.locselect_mustChooseText,
                0,
                0,
                activity.getAppSession().getSelectedGroupId(), null);
    }

    // Hands the release of a touch on the location select text to the activity.
    private boolean onLocationTouch(View v, MotionEvent e) {
        // Only the finger-up of a touch reaches the activity; other touch actions return false and
        // are left to normal handling.
        if (e.getAction() == MotionEvent.ACTION_UP) {
            return activity.warnIfNoLocations(null);
        }
        return false;
    }

    // Hands a D-pad center press on the location select text to the activity.
    private boolean onLocationKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            return activity.warnIfNoLocations(null);
        }
        return false;
    }

    private void onDeleteClick(final Activity activity, View v) {
        // Deletion runs only after the user confirms the prompt.
        DialogUtil.showConfirmation(activity, R.string.locationCrud_DeletePrompt,
                (View view) -> onDeleteConfirmed(view));
    }

    private void onDeleteConfirmed(View v) {
        deleteLocation();
    }

    private void centerOnMyLocation() {

        // Each guard returns early; a permission request with code 0 comes back through
        // onResult and retries this method.
        if (!PermissionUtils.requestLocationPermission(activity, this, 0)) {
            return;
        }

        // A false result ends the call; no retry path for this check is shown here.
        if (!DeviceChecks.checkLocationEnabled(getAppContext(), activity, 0, false)) {
            return;
        }

        // Moving to the device's position needs the map and its my-location layer on; the layer is
        // on only while the tab is visible.
        if (isMapReady()) {
            MapCameraUtil.moveToMyLocation(googleMap, 13);
            return;
        }

        // Reached when the map is missing or the my-location layer is off.
        DialogUtil.showDialog(activity,
                R.string.header_positioning,
                R.string.system_mylocationnotworking);

    }

    @Override
    public void onReport(LocationsResponse response) {
        // Only a successful response resets state: the session selection is cleared so
        // selectDefaultLocation falls back to the current or first place, then the form closes.
        if (response.isOK()) {
            getSession().setSelectedLocation(null);
            selectDefaultLocation();
            getSession().showCurrentLocation(locationSelectText);
            clearForm();
        }
    }

    /**
     * The MAIN thread mode delivers the event on the UI thread, so views can be changed directly
     * here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStatusUpdate(PresenceState state) {

        updateButtons();

        // A set flag clears the session selection; the next default selection then falls back to
        // the current location.
        if (state.getFlag()) {
            getSession().setSelectedLocation(null);
        }
        // Both top bars are recoloured, so the map bar and the manage form match the new check-in
        // state.
        topLayout.setBackgroundColor(getResources().getColor(
                getSession().isCheckedIn() ? R.color.checkIn : R.color.checkOut));
        manageTopLayout.setBackgroundColor(getResources().getColor(
                getSession().isCheckedIn() ? R.color.checkIn : R.color.checkOut));
    }

    /**
     * Shows or hides the new, edit and delete buttons according to the session.
     */
    private void updateButtons() {
        // New depends only on canAddLocation; edit and delete also need at least one stored
        // location, so with zero locations both stay invisible.
        newButton.setVisibility(activity.getAppSession().canAddLocation() ? View.VISIBLE : View.INVISIBLE);
        final boolean show = activity.getAppSession().canUploadLocation()
                && activity.getAppSession().getSpaceManager().hasLocations();
        editButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        deleteButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Shows the selected location, else the current one, else the first known one.
     */
    private void selectDefaultLocation() {
        Place place = getSession().getSelectedLocation();
        // Fallback order: session selection, then current location, then the first stored place;
        // with none of these, nothing changes on screen.
        if (place == null) {
            place = getSession().getCurrentLocation();
        }
        if (place == null && getSession().getSpaceManager().hasLocations()) {
            place = getSession().getLocations().get(0);
        }
        if (place != null) {
            showLocation(place);
        }
    }

    /**
     * Select the given Location and show a Marker on the map for it.
     */
    private void showLocation(Place place) {
        // Writing the place into the session makes it the default for later refreshes and for
        // openDirections.
        getSession().setSelectedLocation(place);
        locationSelectText.setText(place.getName());
        updateMarker(place);
    }

    private void updateMarker(Place place) {
        // A null status, or a status for another place, leaves the marker violet with no snippet.
        final CheckinStatus checkinStatus = activity.getAppSession().getCurrentStatus();
        if (place != null) {
            String status = null;
            float color = BitmapDescriptorFactory.HUE_VIOLET;
            // Example: status locId 12 with type IN and place id 12 gives a green marker and the
            // checked-in text; type OUT gives red and the checked-out text.
            if (checkinStatus != null && checkinStatus.getLocId() != null &&
                    checkinStatus.getLocId().equals(place.getId())) {
                status = checkinStatus.getType() == CheckType.IN
                        ? activity.getApplicationContext().getString(R.string.checkedIn)
                        : activity.getApplicationContext().getString(R.string.checkedOut);
                color = (checkinStatus.getType() == CheckType.IN
                        ? BitmapDescriptorFactory.HUE_GREEN
                        : BitmapDescriptorFactory.HUE_RED);
            }
            LatLng latLng;
            float zoom;
            // A place flagged as an activity has no map position, so the camera goes to the
            // default centre at zoom 5 and the marker is hidden; others use their own coordinates
            // at zoom 13.
            if (place.isActivity()) {
                latLng = MapCameraUtil.DEFAULT_CENTER;
                zoom = 5f;

            } else {
                latLng = new LatLng(place.getLat(), place.getLon());
                zoom = 13f;
            }
            // One marker is reused across selections; after refresh drops the reference, a new one
            // is created here.
            if (locationMarker == null) {
                locationMarker = googleMap.addMarker(new MarkerOptions()
                        .title(place.getName())
                        .snippet(status)
                        .position(latLng)
                        .icon(BitmapDescriptorFactory.defaultMarker(color)));
            } else {
                locationMarker.setTitle(place.getName());
                locationMarker.setSnippet(status);
                locationMarker.setPosition(latLng);
                locationMarker.setIcon(BitmapDescriptorFactory.defaultMarker(color));
            }
            if (place.isActivity()) {
                locationMarker.setVisible(false);
            } else {
                locationMarker.setVisible(true);
                // The info window shows the title and, when set, the check-in snippet.
                locationMarker.showInfoWindow();
            }
            // The camera follows the marker's position, which was just set to the place's
            // coordinates or the default centre.
            CameraUpdate displayUpdate = CameraUpdateFactory.newLatLngZoom(
                    locationMarker.getPosition(), zoom);
            googleMap.moveCamera(displayUpdate);
        }
        // Runs even when place is null, hiding the activity text in that case.
        setActivityText(place, mapText);
    }

    @Override
    public void onResult(int requestCode) {
        // After any permission result, the my-location layer is set to match visibility before the
        // retried action.
        PermissionUtils.enableMyLocation(getContext(), googleMap, !isHidden());

        // Request codes map back to their callers: 0 retries centerOnMyLocation, 1 reopens the new
        // form and 2 the edit form, since 2 <= 1 is false.
        if (requestCode > 0) {
            setEditMode(requestCode <= 1 ? false : true);
        } else {
            centerOnMyLocation();
        }

    }

    /**
     * Toggle the "management mode" of adding/editing/deleting a Location
     *
     * @param isEdit true if we intend to edit the selectedLocation
     */
    private void setEditMode(boolean isEdit) {

        // Stops until permission is granted; the request codes 2 for edit and 1 for new let
        // onResult reopen the right form.
        if (!PermissionUtils.requestLocationPermission(activity, this, isEdit ? 2 : 1)) {
            return;
        }

        // Stays null for a new place; in edit mode it must be the session's selected place, or the
        // no-locations dialog ends the call.
        Place place = null;
        if (isEdit) {
            place = getSession().getSelectedLocation();
            if (place == null) {
                DialogUtil.showDialog(activity,
                        R.string.noLocationsAlertHeader,
                        R.string.locationCrud_NoLocationsText);
                return;
            }
        }

        // if we're editing an existing Location.
        LatLng latLng;
        if (place != null) {
            nameEdit.setText(place.getName());
            keyEdit.setText(place.getKeyword());
            // A null description shows as an empty field, so saveLocation reads an empty string
            // rather than null.
            descEdit.setText(place.getDescription() != null
                    ? place.getDescription() : "");
            // Delete is offered only when an existing place is edited, overriding the visibility
            // updateButtons set.
            deleteButton.setVisibility(View.VISIBLE);

            latLng = new LatLng(place.getLat(), place.getLon());
            MapCameraUtil.moveToPlace(googleMap, place, 13f);

            // a new Location
        } else {
            deleteButton.setVisibility(View.INVISIBLE);
            nameEdit.setText("");
            keyEdit.setText("");
            descEdit.setText("");

            // center the map on the device's location, if it is known
            latLng = MapCameraUtil.moveToMyLocation(googleMap,
                    13);

            // With no known device position the form starts at the default centre, zoom 5; if
            // DeviceChecks reports location as enabled, the positioning dialog also appears.
            if (latLng == null) {
                latLng = MapCameraUtil.DEFAULT_CENTER;
                MapCameraUtil.moveTo(googleMap, latLng, 5f);

                if (DeviceChecks.checkLocationEnabled(getAppContext(), activity, 0, false)) {
                    DialogUtil.showDialog(activity,
                            R.string.header_positioning,
                            R.string.system_mylocationnotworking);
                }
            }

        }

        // From here on, saveLocation and deleteLocation act on this value rather than on the
        // session's selection.
        selectedLocation = place;

        // hide the location marker
        if (locationMarker != null) {
            // Hiding the location marker leaves only the draggable position marker on the map
            // while the form is open.
            locationMarker.setVisible(false);
        }

        // place the draggable position marker
        positionMarker = googleMap.addMarker(new MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory.defaultMarker(30f))
                .draggable(true)
        );
        // Seeds the saved coordinates, so saving without a drag uses the start position.
        selectedLat = latLng.latitude;
        selectedLng = latLng.longitude;

        setActivityText(selectedLocation, manageLocationMapText);

        // Brings in the manage form and hides the tab bar; clearForm does the reverse.
        ViewInflater.switchViews(rootLayout.getContext(), mapLayout, manageLayout);
        activity.hideTabWidget();
    }

    private void clearForm() {
        nameEdit.setText("");
        keyEdit.setText("");
        descEdit.setText("");

        // Turns the my-location layer back on regardless of whether the tab is visible.
        startLocationUpdates();

        // The marker reference is not cleared, so later calls call remove on the same marker
        // again.
        if (positionMarker != null) positionMarker.remove();

        hideKeyboard(getActivity());

        // Reselecting the default makes the location marker visible again for a normal place,
        // undoing the hide done in setEditMode.
        selectDefaultLocation();

        ViewInflater.switchViews(rootLayout.getContext(), manageLayout, mapLayout);
        activity.showTabWidget();
    }

    private void hideKeyboard(Activity act) {
        // Only a focused view's window token can close the soft keyboard, so nothing happens when
        // no view has focus.
        InputMethodManager inputManager = (InputMethodManager) act
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = act.getCurrentFocus();
        if (focus != null) {
            inputManager.hideSoftInputFromWindow(focus
                    .getWindowToken(), 0);
        }
    }

    private void saveLocation() {
        // Validate first
        if (nameEdit.getText() == null || nameEdit.getText().length() < 1) {
            DialogUtil.showDialog(activity,
                    R.string.locationCrud_MissingFieldHeader,
                    String.format(getResources().getString(
                            R.string.locationCrud_MissingField),
                            getResources().getString(R.string.label_name)));
            return;
        }

        // Example: an empty keyword shows the missing-field dialog with the keyword label filled
        // into the format string; the description may stay empty.
        if (keyEdit.getText() == null || keyEdit.getText().length() < 1) {
            DialogUtil
                    .showDialog(activity,
                            R.string.locationCrud_MissingFieldHeader,
                            String.format(
                                    getResources().getString(R.string.locationCrud_MissingField),
                                    getResources().getString(R.string.label_keyword)));
            return;
        }

        // Coordinates come from selectedLat and selectedLng, that is, the start position or the
        // last drag end of the position marker.
        Place place = new Place(nameEdit.getText().toString(),
                keyEdit.getText().toString(),
                descEdit.getText().toString(),
                selectedLat,
                selectedLng);
        // either we're creating a new Location or updating an existing one.
        // If there is no selectedLocation, we must be creating a new one.
        if (selectedLocation != null) {
            place.setId(selectedLocation.getId());
        }
        // This fragment is passed as the listener, so the outcome arrives in onUpdated.
        activity.getHelper().saveLocation(place, this);
    }

    /**
     * Delete the selectedLocation.
     */
    private void deleteLocation() {
        // Deletes the place open in the form, and the outcome arrives in onDeleted.
        activity.getHelper().deleteLocation(selectedLocation, this);
    }

    /**
     * Load a single Location by its id.
     */
    private void loadLocation(long id) {
        // The id is stored before the request so a retry after failure repeats the same id.
        reactivatingId = id;
        activity.getHelper().reactivateLocation(id, this);
    }

    @Override
    public void onUpdated(Place place) {

        // On success the store is updated first, so listeners and showLocation see the saved
        // place.
        if (place.getResponseCode() == ResultCode.OK) {
            // Update the location in the data store.
            activity.getAppSession().getSpaceManager().upsertLocation(place);
            activity.notifyLocationListeners(new LocationsResponse(
                    activity.getAppSession().getLocations()));
            clearForm();
            // clearForm selects the old default first, then showLocation replaces it with the
            // saved place.
            showLocation(place);

        } else { // error
            // The error dialog offers a retry of the save and a second action that treats the
            // response message as an id to reactivate.
            activity.getHelper().showErrorDialog(place.getResponseCode(),
                    place.getResponseMessage(),
                    -1,
                    (view) -> onSaveRetry(view),
                    (view) -> retryLoadLocation(place, view),
                    false);
        }

        Logger.log("LN_MapFragment",
                "createOrUpdateLocationFinished;responsecode: " + place.getResponseCode());
    }

    private void onSaveRetry(View view) {
        saveLocation();
    }

    private void retryLoadLocation(Place place, View view) {
        long locationId = -1;
        try {
            // Example: a response message of "42" reactivates place 42; text that is not a number,
            // such as "abc", shows the unexpected-error dialog with the message instead.
            locationId = Long.parseLong(place.getResponseMessage());
        } catch (NumberFormatException nfe) {
            DialogUtil.showDialog(activity,
                    R.string.header_unexpectederror,
                    String.format(
                            activity.getApplicationContext()
                                    .getString(R.string.error_unknownWithDetails),
                            "responseMessage: " + place.getResponseMessage()));
            return;
        }
        loadLocation(locationId);
    }

    @Override
    public void onDeleted(Place place) {

        // On success the place leaves the store before listeners are told, and clearForm then
        // picks a new default from what remains.
        if (place.getResponseCode() == ResultCode.OK) {
            // Remove the location from the data store.
            activity.getAppSession().getSpaceManager().removeLocation(place);
            activity.notifyLocationListeners(new LocationsResponse(
                    activity.getAppSession().getLocations()));

            clearForm();
        } else { // error
            // Only a retry action is given; the second action is null.
            activity.getHelper().showErrorDialog(place.getResponseCode(),
                    place.getResponseMessage(),
                    -1,
                    (view) -> onDeleteRetry(view),
                    null,
                    false);
        }

        Logger.log("LN_MapFragment",
                "deleteLocationFinished;responsecode: " + place.getResponseCode());
    }

    private void onDeleteRetry(View view) {
        deleteLocation();
    }

    @Override
    public void onComplete(Place place) {
        // Same store and notify steps as onUpdated, but the place is shown first and clearForm
        // then reselects it, since it is now the session's selection.
        if (place.getResponseCode() == ResultCode.OK) {
            // Update the location in the data store.
            activity.getAppSession().getSpaceManager().upsertLocation(place);
            activity.notifyLocationListeners(new LocationsResponse(
                    activity.getAppSession().getLocations()));
            showLocation(place);
            clearForm();
        } else { // error
            activity.getHelper().showErrorDialog(place.getResponseCode(),
                    place.getResponseMessage(),
                    -1,
                    (view) -> onReactivateRetry(view),
                    null,
                    false);
        }

        Logger.log("LN_MapFragment",
                "reactivateLocationFinished;responsecode: " + place.getResponseCode());
    }

    private void onReactivateRetry(View view) {
        // Uses the stored id, as the failed Place may not carry it.
        loadLocation(reactivatingId);
    }

    private void setActivityText(Place place, TextView locationText) {
        // A null place or a normal place clears and hides the text; only an activity place shows
        // the message.
        if (place != null && place.isActivity()) {
            locationText.setText(R.string.map_isActivityText);
            locationText.setVisibility(View.VISIBLE);
        } else {
            locationText.setText("");
            locationText.setVisibility(View.GONE);
        }
    }

    private void openDirections(final Activity activity) {
        Place place = getSession().getSelectedLocation();
        // Directions need a selected place with coordinates; no selection or an activity place
        // stops with an explanatory dialog.
        if (place == null) {
            DialogUtil.showDialog(this.activity,
                    R.string.header_directions,
                    R.string.directions_noLocationSelectedAlertText);
            return;
        }
        if (place.isActivity()) {
            DialogUtil.showDialog(this.activity,
                    R.string.header_directions,
                    String.format(
                            getResources().getString(R.string.directions_notALocationAlertText),
                            place.getName()));
            return;
        }
        // The confirmation dialog uses the activity passed in, and the place name is filled into
        // the confirm text.
        MapCameraUtil.confirmAndOpenDirections(activity,
                place.getLat(),
                place.getLon(),
                R.string.header_directions,
                String.format(
                        getResources().getString(R.string.directions_confirmText),
                        place.getName()));
    }

    /**
     * Selects and shows the first of the chosen locations, if any.
     */
    @Override
    public void onItemsUpdated(int requestCode, List<Long> selectedLocationIds,
                                            LocationFix fix) {
        // Only the first chosen id is used; for ids [7, 9] place 7 is looked up and 9 is ignored.
        if (selectedLocationIds != null && selectedLocationIds.size() > 0) {
            Log.d("LN_MapFragment",
                    selectedLocationIds.size() + " maptab location was selected! "
                            + selectedLocationIds.get(0));
            Place place = activity.getAppSession().getSpaceManager().findLocationById(
                    selectedLocationIds.get(0));
            // An id with no stored place changes nothing.
            if (place != null) {
                activity.getAppSession().setSelectedLocation(place);
                showLocation(place);
            }
        } else {
            Log.d("LN_MapFragment",
                    (selectedLocationIds == null ? 0 : selectedLocationIds.size())
                            + " maptab location selected but no location!");
        }
    }

    private boolean isMapReady() {
        // True only when a map exists and its my-location layer is on, which centerOnMyLocation
        // needs before moving to the device position.
        return googleMap != null && googleMap.isMyLocationEnabled();
    }

    @Override
    public void refresh() {
        // Marker references are dropped because clear removes every marker from the map;
        // updateMarker then adds a fresh location marker.
        locationMarker = null;
        positionMarker =null;
        if (googleMap != null) {
            googleMap.clear();
            CameraUpdate changeMap = CameraUpdateFactory.newLatLngZoom(
                    MapCameraUtil.DEFAULT_CENTER, 5f);
            googleMap.moveCamera(changeMap);
        }

        // Resets the form state to nothing selected: zero coordinates, no edited place and an
        // empty selection text.
        selectedLat = 0;
        selectedLng = 0;
        selectedLocation = null;
        locationSelectText.setText(null);
    }

}

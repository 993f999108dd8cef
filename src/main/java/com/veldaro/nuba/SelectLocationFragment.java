/*
 * Dialog fragment that lets the user pick between minSelections and maxSelections locations from
 * the session's location list, and hands the chosen ids, the pickType and the last position fix
 * back to its target fragment as a SelectionListener. newInstance packs every setting into the
 * arguments bundle, which readArguments unpacks during BaseFragment.onCreate. onViewCreated then
 * builds the views, wires the listeners, fills the group spinner and applies the group filter. The
 * centre button toggles between the list filtered by group through the spinner and the five
 * nearest locations to a fix from a PositioningTask, which reports back through the
 * PositioningCallback methods; showingNearest records which of the two modes is on.
 */
package com.veldaro.nuba;

import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldaro.nuba.android.event.SelectionListener;
import com.veldaro.nuba.android.location.PositioningCallback;
import com.veldaro.nuba.android.model.LocationFix;
import com.veldaro.nuba.android.model.LocationGroup;
import com.veldaro.nuba.ui.ItemDetailsLongClickListener;
import com.veldaro.nuba.ui.LocationFilterAdapter;
import com.veldaro.nuba.ui.LocationSelectionObserver;
import com.veldaro.nuba.util.DialogUtil;
import com.veldaro.nuba.util.Logger;
import com.veldaro.nuba.util.MapCameraUtil;
import com.veldaro.nuba.util.ViewInflater;

import java.util.ArrayList;
import java.util.List;

public class SelectLocationFragment extends BaseFragment implements PositioningCallback {


    // fields passed by bundle
    private Long initialGroupId;
    private int headerRes;
    private int fewMessageRes;
    private int manyMessageRes;
    private int descriptionRes;
    private int buttonTextRes;

    /**
     * Both bounds are inclusive; the defaults of 1 are replaced by the "mins" and "maxs" entries.
     */
    private int minSelections = 1;
    private int maxSelections = 1;
    /**
     * Location ids pre-checked in the list; null when none were passed.
     */
    private long[] initialSelection;

    /**
     * Passed back unchanged with the result so the target can tell which pick this was.
     */
    private int pickType;

    // ui elements
    private Button rightButton;
    private Button centerButton;
    private Button leftButton;
    private ListView locationsList;
    private Spinner filterSpinner;
    private LinearLayout groupSpinnerLayout;

    private ApplicationSession appSession;
    private LocationFilterAdapter locationAdapter;
    /**
     * Last fix from positioning; sent with the result, and set to null by a failed fix or by
     * commitFragment.
     */
    private LocationFix nearestLocation;
    /**
     * False shows the list filtered by group, true shows the nearest locations.
     */
    private boolean showingNearest = false;

    /**
     * Returns without showing anything when isSpamming rejects the call (less than 2000 ms since
     * the last accepted one), and the caller gets no signal of this. The bundle keys must match
     * those read in readArguments.
     */
    public static void newInstance(androidx.fragment.app.Fragment target, String tag,
                                   int backgroundColor, int minSelections,
                                   int maxSelections, int windowAnim, int descriptionRes, int buttonTextRes,
                                   int headerRes, int fewMessageRes, int manyMessageRes, int pickType,
                                   Long initialGroup, long... initialSelection) {

        if (isSpamming("LN_SelectLocationFragment")) {
            return;
        }

        Logger.log("CYCLE/LN_SelectLocationFragment", "newInstance;initialLocations;"
                + ((initialSelection != null) ? "" + initialSelection.length : "null")
                + ";barColor;"
                + backgroundColor
                + ";maxSelections;"
                + maxSelections
                + ";winAnimStyle;" + windowAnim);

        SelectLocationFragment slfrag = new SelectLocationFragment();
        // The target is the only path for the result: onRightClicked reads it back through
        // getTargetFragment().
        slfrag.setTargetFragment(target, 0);

        Bundle args = new Bundle(2);
        args.putLongArray("isel", initialSelection);
        args.putInt("bc", backgroundColor);
        args.putInt("mins", minSelections);
        args.putInt("maxs", maxSelections);
        args.putInt("wa", windowAnim);
        args.putInt("header", headerRes);
        args.putInt("fewmess", fewMessageRes);
        args.putInt("desc", descriptionRes);
        args.putInt("manymess", manyMessageRes);
        args.putInt("ibti", buttonTextRes);
        // The key is left out for a null group, which readArguments turns back into null.
        if(initialGroup != null)
            args.putLong("iGrp", initialGroup);
        args.putInt("ptype", pickType);
        slfrag.setArguments(args);
        // Shown through the target's parent fragment manager under the given tag.
        slfrag.show(target.getParentFragmentManager(), tag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // appSession stays null when getActivity() is null; later code uses it unchecked, so
        // getActivity() must be non-null here.
        appSession = getActivity() != null ? (ApplicationSession) getActivity().getApplicationContext() : null;
        Logger.log("CYCLE/LN_SelectLocationFragment", "onCreate;appSession;" + appSession);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void readArguments(Bundle args) {

        // The super call reads "bc"; the remaining keys use the same defaults as the fields,
        // except "ptype", which falls back to 0.
        super.readArguments(args);
        initialSelection = args.getLongArray("isel");
        minSelections = args.getInt("mins", 1);
        maxSelections = args.getInt("maxs", 1);
        windowAnim = args.getInt("wa", 0);
        descriptionRes = args.getInt("desc", 0);
        headerRes = args.getInt("header", 0);
        buttonTextRes = args.getInt("ibti", 0);
        fewMessageRes = args.getInt("fewmess", 0);
        manyMessageRes = args.getInt("manymess", 0);
        // With no iGrp entry this stays null, so the spinner keeps its selection.
        initialGroupId = args.containsKey("iGrp") ? args.getLong("iGrp") : null;
        pickType = args.getInt("ptype", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log("CYCLE/LN_SelectLocationFragment", "onCreateView");
        return inflater.inflate(R.layout.select_from_list_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.log("CYCLE/LN_SelectLocationFragment", "onViewCreated ;targetFragment;" + getTargetFragment());

        initViews();
        setupListeners();

        // The spinner adapter is set only in this case, and refreshGroupFilter touches the spinner
        // only in the same case.
        if (appSession.hasMultipleGroups()) {
            ArrayAdapter<LocationGroup> jobAdapter = new ArrayAdapter<>(appSession, android.R.layout.simple_spinner_item, appSession.getGroups());
            jobAdapter.setDropDownViewResource(R.layout.select_from_list_row_layout);
            filterSpinner.setAdapter(jobAdapter);
        }
        refreshGroupFilter();
    }

    private void initViews() {

        View dialog = getView();
        if (dialog == null)
            return;

        rightButton = (Button) dialog.findViewById(R.id.rightButton);
        leftButton = (Button) dialog.findViewById(R.id.leftButton);
        centerButton = (Button) dialog.findViewById(R.id.centerButton);

        // The layout's button ids are shared by the left, centre and right buttons here.
        rightButton.setText(buttonTextRes);
        updateCenterButtonText();
        /**
         * This is used to get nearest locations
         */
        centerButton.setOnClickListener(v -> onCenterClicked(v));

        locationsList = (ListView) dialog.findViewById(R.id.locationsList);

        // Multiple choice is turned on only above one selection; otherwise the list keeps its
        // existing choice mode.
        if (maxSelections > 1) {
            locationsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }

        TextView pagedesc = (TextView) dialog.findViewById(R.id.pagedesctext);
        // A description id of 0 hides the whole description block.
        if (descriptionRes > 0) {
            pagedesc.setText(descriptionRes);
        } else {
            dialog.findViewById(R.id.pagedesc).setVisibility(View.GONE);
        }

        ImageView filterIcon = (ImageView) dialog.findViewById(R.id.spinnerIcon);
        filterIcon.setImageResource(R.drawable.filter_icon);
        // enable filtering by locationGroup
        filterSpinner = dialog.findViewById(R.id.spinner);
        filterSpinner.setPromptId(R.string.locselect_groups_filterPrompt);
        groupSpinnerLayout = dialog.findViewById(R.id.groupSpinner);

        if (appSession != null) {

            // The row layout depends on whether the user is checked in.
            locationAdapter =
                    new LocationFilterAdapter(appSession, appSession,
                            appSession.isCheckedIn() ? R.layout.select_from_list_checkedin_row_layout
                                    : R.layout.select_from_list_row_layout);
            locationsList.setAdapter(locationAdapter);

            if (initialSelection != null) {
                // The observer is given the adapter, the list and the initial ids, and is called
                // whenever the adapter's data changes.
                locationAdapter.registerDataSetObserver(
                        new LocationSelectionObserver(locationAdapter, locationsList, initialSelection));
            }

            locationsList.setLongClickable(true);
            locationsList.setOnItemLongClickListener(new ItemDetailsLongClickListener(getActivity()));
        }
    }

    private void onCenterClicked(View view) {
        onLocationButtonClicked();
    }

    private void setupListeners() {

        leftButton.setOnClickListener(v -> onLeftClicked(v));

        locationsList.setOnItemClickListener((parent, view, position, id) -> onItemClicked(parent, view, position, id));

        rightButton.setOnClickListener(v -> onRightClicked(v));

        /**
         * Used to filter list by job
         */
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A group with a negative id means no filter; any other group filters by its name,
                // and the choice is stored in the session for onLocationButtonClicked to reuse.
                LocationGroup group = (LocationGroup) adapterView.getItemAtPosition(i);
                appSession.selectGroup(group);
                locationAdapter.getFilter().filter(group.getId() < 0L ? null : group.getName());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                locationAdapter.getFilter().filter(null);
            }
        });
    }

    private void onLeftClicked(View view) {
        commitFragment();
    }

    private void onItemClicked(AdapterView parent, View view, int position, long id) {

        // Example: with maxSelections 2 and two rows checked, a third tap makes the count 3, so
        // the dialog is shown and that row is unchecked again.
        int checkedItems = locationsList.getCheckedItemCount();
        Logger.log("LN_SelectLocationFragment", "onItemClicked;noItems;" + checkedItems + ";maxItems;" + maxSelections);
        if (checkedItems > maxSelections) {
            DialogUtil.showDialog(getActivity(), headerRes,
                    String.format(getContext().getResources().getString(manyMessageRes), maxSelections));
            locationsList.setItemChecked(position, false);
        }
    }

    private void onRightClicked(View view) {

        int checkedItems = locationsList.getCheckedItemCount();
        // Example: with bounds 1 and 3, zero checked rows show the too-few message and four show
        // the too-many message; the dialog stays open in both cases.
        if (checkedItems < minSelections) {
            DialogUtil.showDialog(getActivity(), headerRes, String.format(getContext().getResources().getString(fewMessageRes), minSelections));
        } else if (checkedItems > maxSelections) {
            DialogUtil.showDialog(getActivity(), headerRes, String.format(getContext().getResources().getString(manyMessageRes), maxSelections));
        } else {
            // The checked-position array can also hold positions whose value is false, so valueAt
            // is tested below.
            SparseBooleanArray checkedPositions = locationsList.getCheckedItemPositions();
            List<Long> selected = new ArrayList<Long>();

            for (int i = 0; i < checkedPositions.size(); i++) {

                int pos = checkedPositions.keyAt(i);
                com.veldaro.nuba.android.model.Place location = locationAdapter.getLocation(pos);

                // Positions for which the adapter returns no location are skipped silently.
                if (location != null) {

                    if (checkedPositions.valueAt(i)) {
                        Logger.log("LN_SelectLocationFragment", "adding location " + location.getId()
                                + " to selection list.");
                        selected.add(location.getId());
                    } else {
                        Logger.log("LN_SelectLocationFragment", "skipping location " + location.getId()
                                + " since it was not checked.");
                    }
                }
            }

            try {
                // A target that is not a SelectionListener throws ClassCastException, which is
                // only logged; the dialog is removed either way.
                SelectionListener targetFragment = (SelectionListener) getTargetFragment();
                if (targetFragment != null) {
                    targetFragment.onItemsUpdated(pickType, selected, nearestLocation);
                }
            } catch (Exception e) {

                Log.d("LN_SelectLocationFragment",
                        "Target fragment must be a LocationsSelectListener: " + e.toString());
            }
            commitFragment();
        }
    }

    private void onLocationButtonClicked() {

        // Choices are cleared in both modes, since the rows change under them.
        clearSelection();

        if (!showingNearest) {
            // The task reports to this fragment through onPositioningResult or onPositioningError.
            com.veldaro.nuba.util.PositioningTask locationTask =
                    new com.veldaro.nuba.util.PositioningTask("LN_SelectLocationFragment",
                            R.string.progress_nearestLocationHeader, getActivity(), appSession.locationTracker, this);
            locationTask.start();
            // when done, positioning updates go to this.
        } else {
            // filter by the selected group
            locationAdapter.getFilter()
                    .filter(appSession.getSelectedGroup()!= null && appSession.getSelectedGroup().getId() >= 0L
                            ? appSession.getSelectedGroup().getName() : null);
            // The spinner goes back to the group in use, not to the one the dialog opened with.
            initialGroupId = appSession.getSelectedGroupId();
            refreshGroupFilter();
            showingNearest = false;
            updateCenterButtonText();
        }
    }

    private void clearSelection() {
        locationsList.clearChoices();
    }

    private void refreshGroupFilter() {

        // Without several groups the group spinner is hidden and the list shows all of getLocations()
        // unfiltered.
        if (appSession.hasMultipleGroups()) {
            groupSpinnerLayout.setVisibility(View.VISIBLE);
            selectGroup(initialGroupId, filterSpinner);
        } else {
            groupSpinnerLayout.setVisibility(View.GONE);
            // Reloading the full list also undoes a nearest-locations list.
            locationAdapter.setLocations(appSession.getLocations());
            locationAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPositioningResult(LocationFix result) {

        // Dismisses the progress dialog before any result dialog is shown.
        DialogUtil.dismissDialog();

        // Stored before the null check, so a failed fix also clears any earlier one.
        nearestLocation = result;

        if (result == null) {

            DialogUtil.showDialog(getActivity(), R.string.progress_nearestLocationHeader,
                    R.string.error_positioning_unsuccessful);
        } else {
            // Posted through ViewInflater.runOnUiThread because showNearestLocations changes
            // views.
            ViewInflater.runOnUiThread(() -> showNearestLocations(result));
        }
    }

    private void showNearestLocations(LocationFix location) {

        groupSpinnerLayout.setVisibility(View.GONE);
        // Asks findNearest for at most 5 places from the session's full location list.
        List<com.veldaro.nuba.android.model.Place> nearest =
                MapCameraUtil.findNearest(appSession.getLocations(), location, 5);

        locationAdapter.setLocations(nearest);
        locationAdapter.notifyDataSetChanged();
        // The first row of the nearest list is pre-checked.
        locationsList.setItemChecked(0, true);

        showingNearest = true;
        updateCenterButtonText();
    }

    @Override
    public void onPositioningError(String errorResult) {

        DialogUtil.showDialog(getActivity(), getString(R.string.action_nearestLocation),
                errorResult);
    }

    private void selectGroup(Long groupId, Spinner filter) {

        // Null leaves the spinner's current selection in place.
        if (groupId == null) {
            return;
        }

        // Linear scan; the first group with a matching id is selected, and no match leaves the
        // selection unchanged.
        ArrayAdapter<LocationGroup> theAdapter = (ArrayAdapter<LocationGroup>) filter.getAdapter();
        if (theAdapter.getCount() > 0) {

            for (int i = 0; i < theAdapter.getCount(); i++) {
                LocationGroup item = theAdapter.getItem(i);
                if (groupId == item.getId()) {
                    filter.setSelection(i);
                    return;
                }
            }
        }
    }

    @Override
    protected void commitFragment() {

        // The fix is dropped before the dialog is removed, so it is not reused.
        nearestLocation = null;
        super.commitFragment();
    }

    private void updateCenterButtonText() {
        // The label names the mode a tap would switch to.
        centerButton.setText(showingNearest ? R.string.action_allLocations : R.string.action_nearestLocation);
    }

}

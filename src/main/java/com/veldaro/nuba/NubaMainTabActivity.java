/*
 * Hosts the main tabbed screen, after checking that Play services, stored credentials and the
 * current-user check all pass; when one fails it opens another activity and stops. Each resume
 * builds or updates the fragment-backed tabs, then handles at most one request carried on the
 * intent, tried in a fixed order: reminder or event, stats notification, action, tab extra. When
 * none applies it shows the what's-new screen once, or else applies a chosen space and makes sure
 * the user is logged in. Check-in and check-out requests all pass through onSync, where
 * pendingCheckEvent marks one event in progress until onFinished clears it from the result
 * callbacks. Location reports go out to tab fragments that implement ReportCallback, and refreshes
 * go to those that implement Refreshable.
 */
package com.veldaro.nuba;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;

import androidx.fragment.app.FragmentTransaction;

import com.veldaro.nuba.android.api.EventCallback;
import com.veldaro.nuba.android.api.EventTaskParams;
import com.veldaro.nuba.android.api.Refreshable;
import com.veldaro.nuba.android.api.ReportCallback;
import com.veldaro.nuba.android.api.SyncListener;
import com.veldaro.nuba.android.api.TaskListener;
import com.veldaro.nuba.android.event.EventBusHelper;
import com.veldaro.nuba.android.event.EventMarker;
import com.veldaro.nuba.android.event.ReloadRequestEvent;
import com.veldaro.nuba.android.event.TabType;
import com.veldaro.nuba.android.location.PositioningResultHandler;
import com.veldaro.nuba.android.model.CheckType;
import com.veldaro.nuba.android.model.CheckinStatus;
import com.veldaro.nuba.android.model.EventSource;
import com.veldaro.nuba.android.model.LocationFix;
import com.veldaro.nuba.android.model.LocationsResponse;
import com.veldaro.nuba.android.model.ResponseCode;
import com.veldaro.nuba.android.model.RestResponse;
import com.veldaro.nuba.android.notification.NotificationHandler;
import com.veldaro.nuba.android.notification.NotificationType;
import com.veldaro.nuba.android.permission.PermissionUtils;
import com.veldaro.nuba.fragments.HelpFragment;
import com.veldaro.nuba.fragments.MainFragment;
import com.veldaro.nuba.fragments.MapLocationFragment;
import com.veldaro.nuba.fragments.MissingServicesFragment;
import com.veldaro.nuba.fragments.SettingsFragment;
import com.veldaro.nuba.fragments.StatsFragment;
import com.veldaro.nuba.util.DeviceChecks;
import com.veldaro.nuba.util.DialogUtil;
import com.veldaro.nuba.util.ErrorDialogs;
import com.veldaro.nuba.util.IntentHandler;
import com.veldaro.nuba.util.Logger;
import com.veldaro.nuba.util.ViewInflater;

import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The activity implements the listener interfaces itself, so it passes itself as the callback to
 * actionHandler.ensureLoggedIn, performEvent and startAutoLogin.
 */
public class NubaMainTabActivity extends BaseActivity implements TabHost.OnTabChangeListener, SyncListener, EventCallback<CheckinStatus>, ReportCallback, TaskListener<CheckinStatus> {

    /**
     * Keyed by tab tag ("home", "map", "stats", "settings", "help"). A non-empty map means the
     * tabs are already built, so setupTabs then only revisits the map tab.
     */
    private final HashMap<String, TabInfo> tabInfoMap = new HashMap<String, TabInfo>();
    /**
     * Holds the TabInfo whose fragment is shown, compared by identity in onTabChanged. It is null
     * before the first tab change and after a change to a tag that has no TabInfo.
     */
    private TabInfo currentTab = null;
    private final IntentHandler intentHandler = new IntentHandler();
    /**
     * Set while the no-locations dialog is open, so repeated reports don't stack dialogs. The
     * dialog's click handler resets it.
     */
    private boolean noLocationsDialogShown = false;
    /**
     * Filled by handleStatsIntent from the "aid" extra, which defaults to 0, and exposed through
     * the getters below.
     */
    private Long activityId = null;
    private NotificationType notificationType = null;
    /**
     * Non-null from the moment onSync accepts an event until onFinished runs. While it is set,
     * onSync ignores any new event.
     */
    private EventTaskParams pendingCheckEvent = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appSession.restoreState(savedInstanceState);

        try {

            // On failure the content view is never set, because checkPrerequisites has already
            // started another activity.
            if (!checkPrerequisites()) {
                return;
            }

            setContentView(R.layout.nubatabs);

        } catch (Exception e) {
            // Any exception from the checks or from inflating the layout is logged and shown as a
            // generic error dialog. The activity stays open.
            Log.e("LN_mainTab", "=== [Unknown Exception occurred: " + e + "] ===");
            e.printStackTrace();
            DialogUtil.showDialog(NubaMainTabActivity.this, 0, R.string.error_unknown);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the app session state is written here. onCreate and onRestoreInstanceState read it
        // back.
        appSession.saveState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        appSession.restoreState(savedInstanceState);
    }

    /**
     * The checks run in order and the first to fail decides the target: no Play services opens
     * HandleMissingPlayServicesActivity, no stored credentials opens LoginActivity, and failing
     * isCurrentUser opens TermsActivity. It returns true only when all three pass.
     */
    private boolean checkPrerequisites() {

        if (!DeviceChecks.isPlayServicesAvailable(getApplicationContext())) {
            Logger.log("LN_mainTab", "checkIfWeShouldBeHere; no googleplayservices - back to handlemissingservices!");

            navigateTo(false, false, 0, null, HandleMissingPlayServicesActivity.class, false);

            return false;

        } else {
            if (!ApplicationSession.userPrefs.hasCredentials()) {

                navigateTo(true, false, 0, null, LoginActivity.class, false);

                return false;
            } else {
                if (!isCurrentUser()) {
                    navigateTo(false, false, 0, null, TermsActivity.class, false);
                    return false;
                }

            }
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // rigorously re-check startup requirements.
        if (!checkPrerequisites()) {
            return;
        }

        // A note still being edited goes to NoteActivity before any tab is built.
        if (appSession.isEditingNotes()) {
            Intent intent = new Intent(getApplicationContext(), NoteActivity.class);
            startActivity(intent);
            return;
        }

        setupTabs();

        // The status color follows the check-in state. A null session gives the checked-out color.
        int colorId = (null != getAppSession() && getAppSession().isCheckedIn()) ? R.color.checkIn : R.color.checkOut;
        ViewInflater.applyStatusColor(this, colorId);

        // close any loading indicator from appsession that may not have been closed (network timeout, app resumed, etc.):
        DialogUtil.dismissDialog();

        // sync the push token with the server (uploaded only when logged in and changed).
        NotificationHandler.syncPushToken("mainTab;onResume", getAppSession());

        // handle reminder or event intents. returns true only if there was a reminder or event that needs processing.
        if (handleReminderIntent()) {
            selectTab("home");
        } else if (handleStatsIntent()) {
        } else if (handleActionIntent()) {
            // cleared, so resuming again does not repeat the action
            getIntent().setAction(null);
        } else if (handleTabExtra()) {
        } else {
            // show whats new screen once.
            if (!ApplicationSession.userPrefs.hasSeenWhatsNew()) {
                ApplicationSession.userPrefs.markWhatsNewSeen();
                startActivity(new Intent(getApplicationContext(), WhatsNewActivity.class));
            } else {
                handleSelectedLocationIntent();
                // Results of the login check come back to this activity's callbacks.
                actionHandler.ensureLoggedIn(this, this, this);
            }
        }
    }

    /**
     * The intent goes to intentHandler first, together with the current pending event. Only when
     * that returns false does an "rtype" extra get read, as a CheckType name. Example: rtype "IN",
     * lid 42 and no source give EventTaskParams(IN, 42, null, REMINDER, modes), which is passed to
     * onSync, and true is returned.
     */
    private boolean handleReminderIntent() {

        Intent intent = getIntent();
        boolean weHasAction = intentHandler.handleIntent(this, intent, pendingCheckEvent);

        // not yet handled. check if intent was for a specific reminder or event.
        if (!weHasAction) {
            String rType = intent.getStringExtra("rtype");

            if (rType != null) {
                // The extra is removed before it is parsed, so a later resume cannot run the same
                // reminder twice, even when parsing fails.
                intent.removeExtra("rtype");
                EventSource source = null;

                try {
                    source = EventSource.valueOf(intent.getStringExtra("source"));
                } catch (IllegalArgumentException | NullPointerException e) {
                    // unknown or missing source; the reminder source is used instead.
                }

                try {
                    CheckType type = CheckType.valueOf(rType);
                    // A missing "lid" extra gives -1.
                    long lid = intent.getLongExtra("lid", -1);

                    intent.removeExtra("lid");

                    EventTaskParams params = new EventTaskParams(type, lid, null, (null == source) ? EventSource.REMINDER : source, appSession.getGeofenceModes());
                    onSync(null, params);
                    weHasAction = true;

                } catch (IllegalArgumentException e) {
                    // An unknown check type is only logged. The method returns false so the chain
                    // goes on, and "lid" is left on the intent.
                    Log.e("LN_mainTab", "Error processing reminder action;" + e.toString());
                }
            }
        }
        return weHasAction;
    }

    /**
     * A positive "as" extra is a notification code. It sets notificationType and activityId and
     * opens the stats tab. Zero or a missing extra returns false. Both extras are removed so the
     * next resume doesn't handle them again.
     */
    private boolean handleStatsIntent() {
        Intent intent = getIntent();

        int _notificationType = intent.getIntExtra("as", 0);

        if (_notificationType > 0) {
            notificationType = NotificationType.fromCode(_notificationType);
            activityId = intent.getLongExtra("aid", 0L);//get the Id

            intent.removeExtra("as");//remove the unnecessary data from intent
            intent.removeExtra("aid");

            selectTab("stats");
            return true;
        }
        return false;
    }

    /**
     * The "atab" extra is used as a tab tag without checking. For a tag with no TabInfo,
     * onTabChanged hides the current fragment and leaves currentTab null.
     */
    private boolean handleTabExtra() {
        Intent intent = getIntent();
        String action = intent.getStringExtra("atab");

        if (action != null) {
            intent.removeExtra("atab");
            selectTab(action);
            return true;
        }
        return false;
    }

    /**
     * An unknown or missing action returns false so the chain goes on and is left on the intent;
     * onResume clears a handled one.
     */
    private boolean handleActionIntent() {
        Intent intent = getIntent();

        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case "note":
                    selectTab("home");
                    startActivity(new Intent(this, NoteActivity.class));
                    return true;
                case "stats":
                    selectTab("stats");
                    return true;
                case "inSelect":
                    openCheckInTab(TabType.MAINTAB);
                    return true;
                case "change":
                    openCheckInTab(TabType.MAINTAB_FOR_CHANGE);
                    return true;
            }
        }
        return false;
    }

    /**
     * MAINTAB_FOR_CHANGE gives mode 1 and the change title, and any other type gives mode 0 and
     * the check-in title. Home is selected first so that currentTab.fragment is the home fragment,
     * which becomes the target.
     */
    private void openCheckInTab(TabType type) {
        selectTab("home");
        showLocationSelect(currentTab.fragment,
                (type == TabType.MAINTAB_FOR_CHANGE) ? 1 : 0,
                (type == TabType.MAINTAB_FOR_CHANGE) ? R.string.change : R.string.checkIn);
    }

    /**
     * The header color follows the check-in state. The last argument is the current location's id,
     * or 0 when no location is set.
     */
    public void showLocationSelect(androidx.fragment.app.Fragment targetFragment, int mode, int titleId) {
        SelectLocationFragment.newInstance(targetFragment,
                "main",
                getAppSession().isCheckedIn() ? R.color.checkIn : R.color.checkOut,
                1,
                1,
                R.style.leftRightWindowAnimation,
                0,
                titleId,
                R.string.locselect_mustChooseHeader,
                R.string.locselect_mustChooseText,
                0,
                mode,
                getAppSession().getSelectedGroupId(),
                (getAppSession().getCurrentLocation() != null) ? getAppSession().getCurrentLocation().getId() : 0L);

    }

    /**
     * "iselS" carries the space id that SelectSpaceActivity put there. A positive id becomes the
     * stored space id, resets the session and refreshes the refreshable tabs. A null intent or a
     * missing extra counts as 0 and does nothing.
     */
    private void handleSelectedLocationIntent() {
        Intent intent = getIntent();

        long selectedLid = intent == null ? 0 : intent.getLongExtra("iselS", 0);

        if (selectedLid > 0) {
            intent.removeExtra("iselS");

            if (selectedLid > 0) {
                ApplicationSession.userPrefs.setSpaceId(selectedLid);
                appSession.resetSession(false);
                refreshListTabs();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause(); 
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, getIntent would keep returning the intent that first started the activity,
        // and the handlers in onResume would never see the new extras.
        setIntent(intent);
    }

    // The activity is about to become visible to user
    @Override 
    public void onStart() {

        // The subscription spans onStart to onStop, so the @Subscribe methods run only while the
        // activity is started.
        EventBusHelper.getInstance().register(this);

        super.onStart();
    }

    @Override 
    public void onStop() {
        EventBusHelper.getInstance().unregister(this);

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // make sure the progressdialog and its objects dont get leaked.
        DialogUtil.dismissDialog();
        super.onDestroy();
    }

    /***********************************************************
     *                                                         *
     * TABS                                                    *
     *                                                         *
     ***********************************************************/
    // Manages the state of each tab.
    private class TabInfo {
        private final String tag;
        /**
         * Stays null until onTabChanged first shows the tab, unless addTab finds a fragment with
         * the same tag. replaceMapTab sets it back to null.
         */
        private androidx.fragment.app.Fragment fragment;
        /**
         * Not final because replaceMapTab swaps the map tab between two fragment classes.
         */
        private Class tabClass;

        // tab specifc window soft input mode.
        private final int softInputMode;

        TabInfo(String tag, Class clazz, int mode) {
            this.tag = tag;
            this.tabClass = clazz;
            this.softInputMode = mode;
        }

    }

    // Supplies empty tab content; the actual content is a fragment.
    class DummyTabContentFactory implements TabHost.TabContentFactory {
        private final Context context;

        DummyTabContentFactory(Context context) {
            this.context = context;
        }

        @Override
        public View createTabContent(String tag) {
            // A zero-size placeholder. onTabChanged puts the real fragment into
            // R.id.realtabcontent.
            View v = new View(context);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    /**
     * The first call adds the tabs in the order home, map, stats, settings, help. Every later call
     * only re-checks which class the map tab should use.
     */
    private TabHost setupTabs() {

        TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);

        // tab state exists already, just add the map tab if it's necessary.
        if (tabInfoMap.size() > 0) {
            addMapTab(tabHost);
        } else {
            tabHost.setup(); // must be called before tab content is added.

            tabHost.getTabWidget().setDividerDrawable(null);
            tabHost.getTabWidget().setBackgroundColor(Color.WHITE);

            // home tab
            addTab(this, tabHost, "home", R.drawable.tab_main, MainFragment.class,
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            // map tab
            addMapTab(tabHost);

            // trends tab
            addTab(this, tabHost, "stats", R.drawable.tab_stats, StatsFragment.class,
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            // settings tab
            addTab(this, tabHost, "settings", R.drawable.tab_settings, SettingsFragment.class,
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            // help tab
            addTab(this, tabHost, "help", R.drawable.tab_help, HelpFragment.class,
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            // The listener is set only after every tab is added, so adding tabs doesn't trigger
            // fragment transactions.
            tabHost.setOnTabChangedListener(this);

            // select proper tab.
            String tabName = appSession.getSelectedTab() != null ? appSession.getSelectedTab() : "home";
            // onTabChanged is called directly because TabHost doesn't notify its listener when the
            // requested tab is already current, such as home right after setup.
            onTabChanged(tabName);
            tabHost.setCurrentTabByTag(tabName);
        }
        return tabHost;
    }

    /**
     * On small screens no map tab is ever added. Otherwise a supported device gets
     * MapLocationFragment and an unsupported one gets MissingServicesFragment.
     */
    private void addMapTab(TabHost tabHost) {

        // dont show the map tab on small screens.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
            return;

        TabInfo tabInfo = tabInfoMap.get("map");
        if (DeviceChecks.isDeviceSupported(
                getApplicationContext(),
                (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE),
                getPackageManager())) {
            replaceMapTab(tabHost, tabInfo, MapLocationFragment.class);
        } else {
            replaceMapTab(tabHost, tabInfo, MissingServicesFragment.class);
        }

    }

    /**
     * If no map tab exists, it is added. If it exists with the same class, nothing changes. If the
     * class differs, the screen first moves to home when map was showing, the old fragment is
     * removed, and the fragment is set to null so the next onTabChanged creates the new class.
     */
    private void replaceMapTab(TabHost tabHost, TabInfo tabInfo, Class tClass) {
        if (tabInfo != null) {
            if (tabInfo.tabClass != tClass) {
                if (currentTab == tabInfo) {
                    this.onTabChanged("home");
                    tabHost.setCurrentTabByTag("home");
                }
                if (null != tabInfo.fragment) {
                    FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
                    fm.remove(tabInfo.fragment);
                    fm.commit();
                }
                tabInfo.tabClass = tClass;
                tabInfo.fragment = null;
            }
        } else {
            addTab(this, tabHost, "map", R.drawable.tab_map, tClass,
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    private void addTab(NubaMainTabActivity activity, TabHost tabHost, String tag, int tabIconId, Class tClass, int softInputMode) {
        // Attach a Tab view factory to the spec
        TabInfo tabInfo = new TabInfo(tag, tClass, softInputMode);
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);

        // The indicator is the tab_indicator layout with this tab's icon.
        View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, tabHost.getTabWidget(), false);
        ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon);
        icon.setImageResource(tabIconId);
        tabSpec.setIndicator(tabIndicator);
        tabSpec.setContent(activity.new DummyTabContentFactory(activity));
        // Lookup by tag matches the tag onTabChanged passes when it adds a fragment.
        String tabTag = tabSpec.getTag();
        // Check to see if we already have a fragment for this tab, probably
        // from a previously saved state. If so, deactivate it, because our
        // initial state is that a tab isn't shown.
        tabInfo.fragment = activity.getSupportFragmentManager().findFragmentByTag(tabTag);

        if (tabInfo.fragment != null && !tabInfo.fragment.isDetached()) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.detach(tabInfo.fragment);
            ft.commit();
            // Running the pending transaction now makes the detach take effect before the tab is
            // added and shown.
            activity.getSupportFragmentManager().executePendingTransactions();
        }
        tabHost.addTab(tabSpec);
        tabInfoMap.put(tabInfo.tag, tabInfo);
    }

    @Override
    public void onTabChanged(String tag) {
        // No fragment transactions run once the activity is finishing.
        if (isFinishing()) {
            return;
        }

        TabInfo newTab = tabInfoMap.get(tag);

        // Choosing the tab that is already current does nothing.
        if (currentTab != newTab) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (currentTab != null && currentTab.fragment != null) {
                ft.hide(currentTab.fragment);
            }
            if (newTab != null) {
                if (newTab.fragment == null) {
                    // A new fragment is added under the tab's tag, which is how addTab finds it
                    // after the activity is recreated.
                    newTab.fragment = androidx.fragment.app.Fragment.instantiate(this, newTab.tabClass.getName());
                    ft.add(R.id.realtabcontent, newTab.fragment, newTab.tag);
                } else {
                    ft.show(newTab.fragment);
                }
                // Each tab sets its own soft input mode when it is shown.
                getWindow().setSoftInputMode(newTab.softInputMode);
            }
            appSession.setSelectedTab(tag);
            currentTab = newTab;
            // commitAllowingStateLoss doesn't throw if the state has already been saved.
            // executePendingTransactions then applies the change right away, so callers see the
            // fragment in place.
            ft.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    /***********************************************************
     *                                                         *
     * HANDLE RESPONSES                                        *
     *                                                         *
     ***********************************************************/

    /**
     * This listens for general job/jobsite/user data syncs.
     */
    @Override
    public void onSuccess(ResponseCode responseCode, CheckinStatus checkinStatus, String msg) {
        // Storing the status and clearing the pending event come first. The progress dialog stays
        // open only when startSessionOperation returns true.
        appSession.setStatus(checkinStatus);
        onFinished();

        if (!actionHandler.startSessionOperation(this)) {
            DialogUtil.dismissDialog();
        }
    }

    @Override
    public void onError(ResponseCode responseCode, String msg, RestResponse response) {
        // The retry button runs the login check again, with this activity as the listener.
        ErrorDialogs.showErrorDialog(this, responseCode, null, 0, msg, getApplicationContext().getString(R.string.action_retry),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        actionHandler.ensureLoggedIn(NubaMainTabActivity.this, NubaMainTabActivity.this, NubaMainTabActivity.this);
                    }
                }, null, null);
        onFinished();
    }

    /**
     * This listens for checkin and checkout events.
     */
    @Override
    public void onSuccess(ResponseCode responseCode, CheckinStatus status, String msg, EventTaskParams params) {
        Logger.log("LN_mainTab", "event;success: " + status);

        // Stores the new check-in status in the session and saves it.
        appSession.setStatusAndSave(status, true);
        onFinished();

        // display popup if server returned a message.
        if (!status.getResponseMessage().equals("ok")) {
            DialogUtil.showDialog(this, getString((params.getType() == CheckType.IN) ? R.string.checkIn : R.string.checkOut),
                    status.getResponseMessage());
        }
    }

    @Override
    public void onError(ResponseCode responseCode, String message, RestResponse response, final EventTaskParams params) {

        // HANDLED responses show no dialog, but still reach onFinished below.
        if (responseCode != ResponseCode.HANDLED) {

            // show alert if note is missing:
            if (response != null && response.getCode() == ResponseCode.MISSING_NOTE) {
                DialogUtil.showDialog(
                        this,
                        R.string.note,
                        getApplicationContext().getString(R.string.error_missing_note),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DialogUtil.dismissDialog();
                                Intent intent = new Intent(v.getContext(), NoteActivity.class);
                                startActivity(intent);
                            }
                        }, getApplicationContext().getString(R.string.action_write),
                        null,
                        getApplicationContext().getString(R.string.action_close)

                );
            }

            // position policy changed on server.
            else if (response != null && response.getCode() == ResponseCode.NO_POSITION && appSession.isPositionPolicyOn() && !params.isRestarted()) {
                Logger.log("LN_mainTab", "pospolicy had changed on server, changing and trying again.");

                // With the policy off, the retry in onSync has a null location and no policy, so
                // it starts positioning instead of sending the event directly.
                appSession.setPositionPolicy(false);

                // mark this event as having already posted the error.
                params.setRestarted(true);
                // The pending event must be cleared before the retry, otherwise onSync would treat
                // this event as still in progress and do nothing. Setting restarted first means
                // a second NO_POSITION for the same params goes to the error dialog instead of
                // looping.
                pendingCheckEvent = null;

                // try again. The retry now holds the pending event, so onFinished below must not
                // clear it.
                onSync(null, params);
                return;

            } else {
                // The retry sends the same params again, so a params marked restarted also skips
                // the click throttle in onSync.
                ErrorDialogs.showErrorDialog(this, responseCode, response, 0, message, getApplicationContext().getString(R.string.action_retry),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onSync(null, params);
                            }
                        }, getApplicationContext().getString(R.string.action_close), null);
            }
        }
        onFinished();
    }

    @Override
    public void onFinished() {
        // Synchronized on the same monitor as onSync, so clearing the event can't interleave with
        // onSync's check and set.
        synchronized (this) {
            pendingCheckEvent = null;
        }
    }

    /***********************************************************
     *                                                         *
     * REPORTS/MAPS                                            *
     *                                                         *
     ***********************************************************/

    @Override
    public void onReport(LocationsResponse response) {
        // For a successful report, the locations, groups and filtered set are stored together with
        // the current status's lastlu value. For a failed one, an error is shown whose retry runs
        // the login check again.
        if (response.isOK()) {
            appSession.getSpaceManager().setLocations(response.getLocations(), response.getGroups(), response.getFiltered(),
                    appSession.getCurrentStatus().getLastlu());

            // update map and location select list.
            notifyLocationListeners(response);

            // notify user if no visible locations yet, unless the dialog was already shown.
            if (!noLocationsDialogShown) {
                // warnIfNoLocations returns true only when it shows its dialog. Example: two empty
                // reports in a row give one dialog, and the next one can appear only after the
                // user clicks.
                noLocationsDialogShown = warnIfNoLocations(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        noLocationsDialogShown = false;
                    }
                });
            }

        } else {
            actionHandler.showResponseError(response.getResponseCode(), response.getResponseMessage(), 0, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionHandler.ensureLoggedIn(NubaMainTabActivity.this, NubaMainTabActivity.this, NubaMainTabActivity.this);
                }
            }, true);
        }
    }

    public void notifyLocationListeners(LocationsResponse response) {
        // Tabs whose fragment was never created hold null, which fails instanceof and is skipped.
        for (TabInfo info : tabInfoMap.values()) {
            if (info.fragment instanceof ReportCallback) {
                ((ReportCallback) info.fragment).onReport(response);
            }
        }
    }

    public void checkInWithLocation(LocationFix location, boolean editMode) {
        // A check-in chosen from the UI builds its event from the session, with source DEFAULT.
        EventTaskParams params = appSession.createClockEvent(editMode, EventSource.DEFAULT, null);
        onSync(location, params);
    }

    /**
     * The gates run in order: an event already pending, the click throttle (skipped for a
     * restarted event), location permission when the position policy is off, and location being
     * enabled. Only when all pass is the event stored as pending, so an early return leaves
     * nothing for onFinished to clear.
     */
    @Override
    public synchronized void onSync(LocationFix location, EventTaskParams params) {
        if (pendingCheckEvent != null) {
            Logger.log("LN_mainTab", "Event already in progress. Do nothing.");
            return;
        }

        // dont allow another click/tap if info and status request is already underway; the retry
        // after a changed position policy is no tap.
        if (!params.isRestarted() && !appSession.tryAcquireClick()) {
            Logger.log("LN_mainTab", "Too soon for another checkin/out. Do nothing.");
            return;
        }

        // if location permission was denied previously, ask again.
        if (!getAppSession().isPositionPolicyOn() && !PermissionUtils.hasLocationPermission(getApplicationContext())) {
            PermissionUtils.requestLocationPermission(this, null, 0);
            return;
        }

        // return if location/gps wasn't enabled or granted.
        if (!DeviceChecks.checkLocationEnabled(getBaseContext(), this, 0, appSession.isPositionPolicyOn())) {
            return;
        }

        // store current event parameters, pending DB write.
        pendingCheckEvent = params;

        DialogUtil.showEventProgress(NubaMainTabActivity.this, params.getType(), ((location != null) || getAppSession().isPositionPolicyOn()));

        if (location != null || getAppSession().isPositionPolicyOn()) {
            // With a known location, or the position policy on, the event is sent right away.
            // Otherwise the location tracker first gets a fix for it.
            getHelper().performEvent(this, getBaseContext(), params, location, this);
        } else {
            appSession.locationTracker.startPositioning(new PositioningResultHandler(this, this, getBaseContext(), this, getAppSession(), params), getApplicationContext());
        }
   }

    public void refreshListTabs() {
        // Only tabs with a fragment that implements Refreshable are refreshed.
        for (TabInfo info : tabInfoMap.values()) {

            if (info.fragment instanceof Refreshable) {
                ((Refreshable) info.fragment).refresh();
            }
        }
    }

    /***********************************************************
     *                                                         *
     * ALERTS / WARNING DIALOGS                                *
     *                                                         *
     ***********************************************************/

    public boolean warnIfNoLocations(View.OnClickListener clickHandler) {
        // Returns true only when there are no locations, after showing the dialog with the given
        // click handler.
        if (!appSession.getSpaceManager().hasLocations()) {
            // notify user that there are no locations, so theres nothing to do.
            DialogUtil.showDialog(NubaMainTabActivity.this, R.string.noLocationsAlertHeader, getString(R.string.noLocationsAlertText), clickHandler);
            return true;
        }
        return false;
    }

    public boolean warnIfNoLocationSelected(View.OnClickListener clickHandler) {
        // Returns true when no current location is set, after showing the dialog.
        if (appSession.getCurrentLocation() == null) {
            DialogUtil.showDialog(NubaMainTabActivity.this, R.string.noLocationSelectedAlertHeader, getString(R.string.noLocationSelectedAlertText), clickHandler);
            return true;
        }
        return false;
    }

    /***********************************************************
     *                                                         *
     * NAVIGATION                                              *
     *                                                         *
     ***********************************************************/
    public void selectTab(String tag) {
        // onTabChanged is called directly so currentTab is updated right away, even when the tag
        // is already the TabHost's current tab.
        this.onTabChanged(tag);
        TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setCurrentTabByTag(tag);
    }

    /***********************************************************
     *                                                         *
     * DATA BINDING                                           *
     *                                                         *
     ***********************************************************/
    public Long getActivityId() {
        return activityId;
    }

    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }

    public NotificationType getNotificationType() {
        return notificationType;
    }

    /***********************************************************
     *                                                         *
     * EVENTBUS                                         *
     *                                                         *
     ***********************************************************/

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStatusRefetchRequest(ReloadRequestEvent fragmentEvent) {
        // Delivered on the main thread, so the reload can touch fragments and views directly.
        reloadLocations();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationReceived(EventMarker eventMarker) {
        // Only logs that the main screen was running when the notification arrived.
        Logger.log("LN_mainTab", "MainTab is running, consume notification.");
    }

    /**
     * Resets the session, refreshes the refreshable tabs, then starts an automatic login whose
     * results come back to this activity's callbacks.
     */
    public void reloadLocations() {
        getAppSession().resetSession(false);
        refreshListTabs();
        getHelper().startAutoLogin(this, this);
    }

    public void hideTabWidget() {
        ((TabHost) findViewById(android.R.id.tabhost)).getTabWidget().setVisibility(View.GONE);
    }

    public void showTabWidget() {
        ((TabHost) findViewById(android.R.id.tabhost)).getTabWidget().setVisibility(View.VISIBLE);
    }

}

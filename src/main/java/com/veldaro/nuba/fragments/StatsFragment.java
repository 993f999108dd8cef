/*
 * Shows statistics in a sticky-header list with three tabs, each backed by its own adapter built
 * on first use: me, in/out and schedule. Tab buttons and row clicks are ignored while a swipe
 * refresh runs, and a swipe only calls attachActivity on the current adapter. Loading happens in
 * onResume or when the fragment becomes hidden. A pending notification type or activity id on the
 * host decides which tab and which row detail open. At most one row detail is open at a time,
 * tracked in selView. It closes through this fragment's onClick, a visibility change or
 * destruction. Presence events refresh every built adapter and may move a non-admin off the in/out
 * tab.
 */
package com.veldaro.nuba.fragments;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.veldaro.nuba.R;
import com.veldaro.nuba.android.api.Refreshable;
import com.veldaro.nuba.android.event.EventBusHelper;
import com.veldaro.nuba.android.event.PresenceState;
import com.veldaro.nuba.android.event.StringPair;
import com.veldaro.nuba.android.permission.PermissionResultCallback;
import com.veldaro.nuba.android.permission.PermissionUtils;
import com.veldaro.nuba.android.notification.NotificationType;
import com.veldaro.nuba.ui.RefreshableAdapter;
import com.veldaro.nuba.ui.ScheduleAdapterCallbacks;
import com.veldaro.nuba.ui.ScheduleListAdapter;
import com.veldaro.nuba.ui.StatsInOutAdapter;
import com.veldaro.nuba.ui.StatsWorkAdapter;
import com.veldaro.nuba.util.DialogUtil;
import com.veldaro.nuba.util.FormatUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class StatsFragment extends BaseFragment implements View.OnClickListener, Refreshable {
    private static final String TAG = "LN_" + StatsFragment.class.getSimpleName();
    /**
     * Guards openDetail so the null check of selView and its assignment happen as one step.
     */
    private final Object lock = new Object();
    private LinearLayout rootView;
    private Button leftButton;
    private Button rightButton;
    private Button centerButton;
    /**
     * Last detail view returned by getChildView. It is passed back on the next open and cleared on
     * destroy.
     */
    private View lastView;
    /**
     * The open detail view, or null when none is open.
     */
    private View selView;
    private StickyListHeadersListView listView;
    /**
     * Parent container from onCreateView, handed to the adapter when building and rebinding detail
     * views.
     */
    private ViewGroup container;
    private SwipeRefreshLayout swipeRefresh;
    private StatsWorkAdapter meAdapter;
    private StatsInOutAdapter inOutAdapter;
    private ScheduleListAdapter scheduleAdapter;
    /**
     * Set when setUserVisibleHint has already reloaded, so the next onResume skips exactly one
     * reload and clears it.
     */
    private boolean skipNextReload = false;

    @Override
    int getLayoutId() {
        return R.layout.userstats;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.container = container;
        // The base class registers on the bus and inflates R.layout.userstats, whose root must be
        // a LinearLayout.
        rootView = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are bound only after the base class has cached the activity, and listeners need
        // the bound views.
        bindViews();
        bindListeners();

    }

    @Override
    public void onResume() {
        super.onResume();
        // A hidden fragment neither loads nor clears the skip flag.
        if (!isHidden()) {
            // a reload already triggered by setUserVisibleHint is not repeated here
            if (!skipNextReload) {
                loadAdapter();
            } else {
                skipNextReload = false;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any open detail is rebound without animation before lastView is dropped.
        dismissDetail(false);
        lastView = null;
        EventBusHelper.getInstance().unregister(this);
        super.onDestroy();
    }


    /**
     * Becoming visible closes any open detail without animation. Becoming hidden once the views
     * are bound reloads the adapter and makes the next onResume skip its own reload.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            dismissDetail(false);
        } else if (listView != null) {
            skipNextReload = true;
            loadAdapter();
        }
    }

    /**
     * A pending notification type picks the tab. SCHEDULE opens schedule, and EVENT opens in/out
     * only for an admin. Otherwise the first load picks the default tab and later loads only ask
     * the shown adapter to refresh.
     */
    private void loadAdapter() {
        updateButtons();
        // For example, an EVENT notification for a non-admin falls through to the default or
        // refresh branches.
        if (activity.getNotificationType() != null && activity.getNotificationType() == NotificationType.SCHEDULE) {
            showScheduleTab();
        } else if (activity.getNotificationType() != null && activity.getNotificationType() == NotificationType.EVENT && activity.getAppSession().isAdmin()) {
            showInOutTab();
        } else if (listView.getAdapter() == null) {
            showDefaultTab();
        } else {
            ((ScheduleAdapterCallbacks) listView.getAdapter()).shouldRefresh();
        }
    }

    private void bindViews() {
        listView = (StickyListHeadersListView) getView().findViewById(R.id.statsListView);
        listView.setDrawingListUnderStickyHeader(false);
        listView.setHorizontalFadingEdgeEnabled(true);

        centerButton = (Button) getView().findViewById(R.id.centerButton);
        centerButton.setText(R.string.userstats_label_statsInOut);

        rightButton = (Button) getView().findViewById(R.id.rightButton);
        rightButton.setText(R.string.userstats_label_statsSchedule);

        leftButton = (Button) getView().findViewById(R.id.leftButton);
        leftButton.setText(R.string.userstats_label_statsMe);

        swipeRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.refresh_layout);
    }

    private void bindListeners() {
        centerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without manage rights this button does nothing, matching updateButtons, which
                // hides it.
                if (!getSession().getSpaceManager().canManage()) {
                    return;
                }

                // Switching is refused while the swipe indicator shows refreshing. The same guard
                // covers the other buttons and row clicks.
                if (swipeRefresh.isRefreshing()) {
                    return;
                }

                showInOutTab();
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (swipeRefresh.isRefreshing()) {
                    return;
                }

                showScheduleTab();
            }
        });

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (swipeRefresh.isRefreshing()) {
                    return;
                }

                showMeTab();
            }
        });


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (swipeRefresh.isRefreshing()) {
                    return;
                }
                // The row position goes straight to openDetail, which ignores it while a detail is
                // already open.
                openDetail(i);
            }
        });


        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With no adapter set, a swipe does nothing.
                ScheduleAdapterCallbacks adapter = (ScheduleAdapterCallbacks) listView.getAdapter();
                if (adapter != null) {
                    adapter.attachActivity(activity);
                }

            }
        });
    }

    private void updateButtons() {
        // INVISIBLE keeps the center button's space, so the left and right buttons do not shift.
        centerButton.setVisibility(getSession().getSpaceManager().canManage() ? View.VISIBLE : View.INVISIBLE);
        rightButton.setVisibility(View.VISIBLE);
        leftButton.setVisibility(View.VISIBLE);
    }

    /**
     * In/out for an admin, otherwise me.
     */
    private void showDefaultTab() {
        if (!getSession().isAdmin()) {
            showMeTab();
        } else {
            showInOutTab();
        }
    }

    private void showInOutTab() {
        if (inOutAdapter == null) {
            // Built once, with yyyy-MM-dd and HH:mm patterns, and kept for the fragment's
            // lifetime.
            inOutAdapter = new StatsInOutAdapter(activity, activity.getHelper(), swipeRefresh,
                    1, 1,
                    "yyyy-MM-dd", "HH:mm"
            );

            // After every data change of this adapter, the observer looks for a pending activity
            // id.
            inOutAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    onAdapterChanged(inOutAdapter);
                }
            });

        } else if (listView.getAdapter() == inOutAdapter) {
            // Reselecting the shown in/out tab refreshes it only when an activity id is pending,
            // and otherwise does nothing.
            if (activity.getActivityId() != null) {
                inOutAdapter.refreshData();
                inOutAdapter.shouldRefresh();
            }
            return;
        }

        // Reached on first build, or when another adapter was shown.
        applyAdapter(inOutAdapter);


    }

    private void showScheduleTab() {
        if (scheduleAdapter == null) {
            // Schedule rows use MMM dd and HH:mm patterns.
            scheduleAdapter = new ScheduleListAdapter(activity, activity.getHelper(), swipeRefresh, 1, 1, "MMM dd", "HH:mm");

            scheduleAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    onAdapterChanged(scheduleAdapter);
                }
            });
        } else if (listView.getAdapter() == scheduleAdapter) {
            // Same reselection rule as in/out: refresh only with a pending activity id.
            if (activity.getActivityId() != null) {
                scheduleAdapter.refreshData();
                scheduleAdapter.shouldRefresh();
            }
            return;
        }

        applyAdapter(scheduleAdapter);

    }

    /**
     * After new data arrives, opens the detail of the row that matches
     * the activity's pending activity id, if there is one.
     */
    private void onAdapterChanged(RefreshableAdapter adapter) {
        // Needs a pending id and a non-empty item list. For example, an empty first load leaves
        // the id in place for the next change.
        if (activity.getActivityId() != null && adapter.getItems() != null && adapter.getItems().size() > 0) {
            int rowFound = adapter.getPositionForId(activity.getActivityId());
            Log.d(TAG, "StatsAdapter;dataSetChanged;detail row found?;" + rowFound);

            // clear the id
            activity.setActivityId(null);

            // A negative row means no match. The id is already cleared, so it is not tried again.
            if (rowFound >= 0) {
                // open the detail
                openDetail(rowFound);
            }

        }
    }

    private void showMeTab() {

        // The me adapter gets no date patterns and no observer, so pending activity ids never open
        // a detail on this tab.
        if (meAdapter == null) {
            meAdapter = new StatsWorkAdapter(activity, activity.getHelper(), swipeRefresh, 1, 1);
        } else if (listView.getAdapter() == meAdapter) {
            // Unlike the other tabs, reselecting me does not even refresh.
            return;
        }

        applyAdapter(meAdapter);
    }

    private void applyAdapter(ScheduleAdapterCallbacks adapter) {
        if (adapter != null) {
            // Every tab switch ends here: the list takes the adapter, then the adapter is asked to
            // refresh.
            listView.setAdapter(adapter);
            adapter.shouldRefresh();
        }
    }


    @Override
    public void onClick(View view) {
        // openDetail passes this fragment as the detail's click listener, so a click there closes
        // the detail with animation.
        dismissDetail(true);
    }

    private void dismissDetail(boolean animated) {
        // The shown adapter rebinds the selected row. selView is cleared even when nothing was
        // open.
        if (selView != null) {
            ((ScheduleAdapterCallbacks) listView.getAdapter()).bindRowView(
                    getActivity(),
                    container,
                    rootView,
                    selView,
                    animated);
        }
        selView = null;
    }


    private void openDetail(int position) {
        synchronized (lock) {
            if (selView == null) {
                View detailView = ((ScheduleAdapterCallbacks) listView.getAdapter()).getChildView(
                        getActivity(),
                        position,
                        container,
                        rootView,
                        this,
                        lastView);
                // A null detail view leaves selView null, so the next row click can try again.
                if (detailView != null) {
                    lastView = detailView;
                    selView = lastView;
                }
            }

        }


    }


    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStatusUpdate(PresenceState state) {
        // On a presence change every built adapter refreshes and buttons follow the in/out
        // setting. The in/out tab is left by a non-admin, then the base class recolours the
        // background.
        if (inOutAdapter != null) {
            // Only adapters already built are refreshed. Tabs never opened stay unbuilt.
            inOutAdapter.refreshData();
        }
        if (meAdapter != null) {
            meAdapter.refreshData();
        }
        if (scheduleAdapter != null) {
            scheduleAdapter.refreshData();
        }
        updateButtons();

        // Runs after updateButtons, and before the base class recolours the background.
        resetInOutAdapter();

        super.onStatusUpdate(state);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleCallUserEvent(final StringPair pair) {
        // callUser runs for any action value the permission callback reports.
        PermissionUtils.requestCallPermission(activity, new PermissionResultCallback() {
            @Override
            public void onResult(int action) {
                callUser(pair);
            }
        });

    }

    private void callUser(final StringPair pair) {
        // A SecurityException from building or showing the dialog is printed and otherwise
        // ignored.
        try {
            // The confirmation text shows the pair's first value, and only the confirm button
            // dials the second value.
            DialogUtil.showDialog(getActivity(), R.string.action_call,
                    getContext().getString(R.string.system_details_callConfirmation, pair.getFirst()),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            StatsFragment.this.
                                    getContext().startActivity(FormatUtils.dialIntent(pair.getSecond()));
                        }
                    }, getContext().getString(R.string.action_call),
                    null,
                    getContext().getString(R.string.action_cancel));
        } catch (SecurityException e) {
            e.printStackTrace();
        }

    }

    /**
     * For a non-admin the in/out tab cannot stay shown. A visible fragment moves to the me tab; a hidden
     * one drops the adapter so the next load picks the default tab.
     */
    private void resetInOutAdapter() {
        // Admins keep every tab, so only non-admins are checked.
        if (!getSession().isAdmin()) {
            if (inOutAdapter != null) {
                inOutAdapter.refreshData();
            }

            // Nothing changes unless in/out is the adapter currently shown.
            if (listView.getAdapter() == inOutAdapter) {
                if (isVisible()) {
                    showMeTab();
                } else {
                    listView.setAdapter(null);
                }
            }
        }
    }

    @Override
    public void refresh() {
        // Empties every built adapter's items but fetches nothing itself.
        if (scheduleAdapter != null) {
            scheduleAdapter.clearItems();
        }
        if (inOutAdapter != null) {
            inOutAdapter.clearItems();
        }
        if (meAdapter != null) {
            meAdapter.clearItems();
        }

        // Only the shown adapter is told its data changed. With no views bound or no adapter
        // shown, nothing is notified.
        if (listView != null && listView.getAdapter() != null) {
            ((RefreshableAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
    }
}

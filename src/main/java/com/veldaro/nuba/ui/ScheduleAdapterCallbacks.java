/*
 * Sets out what a sticky-header schedule adapter must provide beyond the list itself. It attaches
 * an Activity, binds a row, builds an expanded detail view for a position, refreshes data, and
 * reports whether a refresh was started.
 */
package com.veldaro.nuba.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public interface ScheduleAdapterCallbacks<T>
        extends StickyListHeadersAdapter {

    void attachActivity(Activity activity);

    void bindRowView(FragmentActivity activity,
                     ViewGroup parent,
                     ViewGroup root,
                     View rowView,
                     boolean collapsed);

    View getChildView(FragmentActivity activity,
                      int position, ViewGroup parent,
                      ViewGroup root,
                      View.OnClickListener collapseClickListener,
                      View contentView);

    void refreshData();

    /**
     * In ScheduleListAdapter a true result means a fetch has already been started; false means
     * cached session data was used instead.
     */
    boolean shouldRefresh();
}

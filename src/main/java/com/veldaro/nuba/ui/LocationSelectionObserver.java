/*
 * Restores checked rows in a ListView fed by a LocationFilterAdapter. On the first data change it
 * checks each row whose Place id matches one of the given ids, then unregisters itself so later
 * changes leave the choices alone. If the data is invalidated before that, all choices are
 * cleared.
 */
package com.veldaro.nuba.ui;

import android.database.DataSetObserver;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.veldaro.nuba.android.model.Place;
import com.veldaro.nuba.util.Logger;

public class LocationSelectionObserver extends DataSetObserver {

    private static final String TAG =
            "LN_" + LocationSelectionObserver.class.getSimpleName();

    private long[] ids;
    private ListView listView;
    ArrayAdapter<Place> adapter;

    public LocationSelectionObserver(LocationFilterAdapter adapter, ListView listView, long... locationIds) {
        this.adapter = adapter;
        this.listView = listView;
        this.ids = locationIds;
    }

    @Override
    public void onChanged() {
        for (long id : ids) {
            checkLocation(id, listView);
        }
        // select only on the first data change
        adapter.unregisterDataSetObserver(this);
    }

    @Override
    public void onInvalidated() {
        // LocationFilterAdapter invalidates when the filtered list is null or empty, so stale
        // checks are cleared in that case.
        listView.clearChoices();
    }

    /**
     * Ids of zero or less, and an empty adapter, are skipped. The scan stops at the first row with
     * a matching id, so only one row per id is checked.
     */
    public void checkLocation(long spaceId, ListView listView) {
        if (spaceId > 0 && adapter.getCount() > 0) {
            Logger.log(TAG, "selectLocation!;" + spaceId + ";count;" + adapter.getCount());
            for (int i = 0; i < adapter.getCount(); i++) {

                Place item = adapter.getItem(i);
                if (item != null && item.getId() == spaceId) {
                    listView.setItemChecked(i, true);
                    return;
                }
            }
        }
    }
}

/*
 * Serves NamedEntity options from a list held in its own field rather than ArrayAdapter's internal
 * storage. Count, item lookup and position lookup all read that list, which setItems replaces.
 */
package com.veldaro.nuba.ui;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filterable;

import com.veldaro.nuba.android.model.NamedEntity;

import java.util.List;

public class LedgerOptionAdapter extends ArrayAdapter implements Filterable {

    private List<NamedEntity> items;

    public LedgerOptionAdapter(Context context, int resource) {
        super(context, resource);
    }

    public void setItems(List<NamedEntity> locations) {
        this.items = locations;
    }

    public int getCount() {
        return items != null ? items.size() : 0;
    }

    public NamedEntity getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public int getPosition(Object item) {
        // The cast makes any non-NamedEntity argument throw ClassCastException.
        return indexOfItem((NamedEntity) item);
    }

    public int indexOfItem(NamedEntity entry) {
        // Matching uses equals, and -1 means the entry is not in the list. A null list throws
        // here, unlike getCount.
        return (items.indexOf(entry));
    }
}

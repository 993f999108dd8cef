/*
 * Serves Place rows from a list kept apart from ArrayAdapter's own storage. Its filter ignores the
 * typed text and reloads the list from the ApplicationSession based on the selected group.
 * publishResults swaps in the new list and signals either invalidation or change. That signal is
 * what a registered LocationSelectionObserver reacts to: it clears checks on invalidation and
 * checks rows on change.
 */
package com.veldaro.nuba.ui;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.veldaro.nuba.ApplicationSession;
import com.veldaro.nuba.android.model.LocationGroup;
import com.veldaro.nuba.android.model.Place;

import java.util.List;

public class LocationFilterAdapter extends ArrayAdapter implements Filterable {

    private final ApplicationSession session;
    private List<Place> locations;
    /**
     * The filter is created lazily on the first getFilter call and then reused, so its results
     * always land in this adapter's locations field.
     */
    private Filter filter;

    public LocationFilterAdapter(ApplicationSession session, Context context, int resource) {
        super(context, resource);
        this.session = session;
    }

    public void setLocations(List<Place> locations) {
        this.locations = locations;
    }

    public int getCount() {
        return locations != null ? locations.size() : 0;
    }

    public Place getLocation(int position) {
        return locations.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getLocation(position);
    }

    @Override
    public int getPosition(Object item) {
        return indexOfLocation((Place) item);
    }

    public int indexOfLocation(Place entry) {
        return (locations.indexOf(entry));
    }

    @Override
    public Filter getFilter() {
        // A single Filter instance is kept so repeated getFilter calls share the same worker and
        // result handling.
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // call session method depending on the selected group
                    LocationGroup group = session.getSelectedGroup();
                    // This runs on the filter's worker thread, so the list travels in the results
                    // and publishResults swaps it in. A selected group with a positive id limits the
                    // list to the filtered locations; otherwise all locations are used.
                    FilterResults filterResults = new FilterResults();
                    if (group != null && group.getId() > 0) {
                        filterResults.values = session.getFilteredLocations();
                    } else {
                        filterResults.values = session.getLocations();
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    locations = (List<Place>) results.values;
                    // clear() empties only the base ArrayAdapter's internal list, which getCount
                    // and getItem here never read. The rows shown come from locations alone.
                    clear();
                    // A null or empty result invalidates the data set, so observers clear their
                    // state. Any non-empty list signals a normal change.
                    if (locations == null || locations.size() == 0) {
                        notifyDataSetInvalidated();
                    } else {
                        notifyDataSetChanged();
                    }
                }
            };
        }
        return filter;
    }
}

/*
 * Lists work-time statistics as title and hours-and-minutes rows under one fixed header.
 * shouldRefresh fetches from the presenter when the session says a sync is due, and otherwise
 * shows the notices cached in the session if nothing is displayed yet. onResult marks the session
 * synced, caches the new stats and passes them to setItemsAsync; on error it offers a retry that
 * repeats the fetch.
 */
package com.veldaro.nuba.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.veldaro.nuba.ApplicationSession;
import com.veldaro.nuba.R;
import com.veldaro.nuba.android.api.ResultListener;
import com.veldaro.nuba.android.model.WorkStatItem;
import com.veldaro.nuba.android.model.WorkStatsResponse;
import com.veldaro.nuba.util.NetworkOpsHandler;
import com.veldaro.nuba.util.ViewInflater;

public class StatsWorkAdapter extends RefreshableAdapter<WorkStatItem> implements ResultListener, ScheduleAdapterCallbacks<WorkStatItem> {

    // LOG TAG Name
    private static final String LOG_TAG = "LN_"+StatsWorkAdapter.class.getSimpleName();
    
    public StatsWorkAdapter(FragmentActivity activity, 
    						NetworkOpsHandler presenter, 
    						SwipeRefreshLayout refreshLayout, 
    						int layout, 
    						int spinnerRes) {
    	super(activity, (ApplicationSession)activity.getApplication(), presenter, refreshLayout, layout, spinnerRes);
    	this.refreshLayout = refreshLayout;
    	this.presenter = presenter;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// A fresh holder is built for each call, but a recycled view's own holder replaces it in
    	// the branch below.
    	WorkRowHolder rowHolder = new WorkRowHolder();
    	View rowView;
    	if(convertView==null){
    		rowView = ViewInflater.inflate(getContext(), R.layout.statsworkdatarow, parent, false);
    		rowHolder.titleText = (TextView)rowView.findViewById(R.id.workdatarowHeader);
    		rowHolder.valueText = (TextView)rowView.findViewById(R.id.workdatarowText);
    		rowView.setTag(rowHolder);
    	}
    	else{
    		 rowHolder = (WorkRowHolder)convertView.getTag();
    		 rowView = convertView;
    	}
        WorkStatItem item = items.get(position);
        rowHolder.titleText.setText(item.getTitle());
        // The value text is the userstats_row string formatted with the item's hours and minutes,
        // in that order.
        rowHolder.valueText.setText(getContext().getString(R.string.userstats_row, item.getHours(), item.getMinutes()));
        return rowView;
    }
    
    @Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		WorkHeaderHolder headerHolder;
		if (convertView==null) {
			headerHolder = new WorkHeaderHolder();
			convertView = ViewInflater.inflate(getContext(), R.layout.statsinoutheader, parent, false);
			LinearLayout headerLayout = (LinearLayout)convertView.findViewById(R.id.inOutHeaderLayout);
			// Reuses the in/out header layout with its bottom padding set to 30 pixels, keeping
			// the other padding as it was.
			headerLayout.setPadding(headerLayout.getPaddingLeft(), headerLayout.getPaddingTop(), headerLayout.getPaddingRight(), 30);
			headerHolder.headerText = (TextView)convertView.findViewById(R.id.headerText);
			headerHolder.headerSmallText = (TextView)convertView.findViewById(R.id.headerSmallText);
			headerHolder.headerSmallText.setVisibility(View.VISIBLE);
	        convertView.setTag(headerHolder);
		} else {
			headerHolder = (WorkHeaderHolder)convertView.getTag();
		}
		// The header text is the same for every position, since the header always shows the two
		// fixed strings.
		headerHolder.headerText.setText(R.string.userstats_myTimeHeader);
		headerHolder.headerSmallText.setText(R.string.userstats_mySmallTimeHeader);
		return convertView;
	}
    
    /**
     * Empty: rows here need no extra binding.
     */
    @Override
	public void bindRowView(FragmentActivity activity, ViewGroup parent,
			ViewGroup listView, View convertView, boolean collapsed) {
    }

	@Override
	public long getHeaderId(int position) {

        // Every row shares id 0, so the whole list sits under one header.
        return 0; //only one
	}


	@Override
	long lastRefreshTime() {
		return session.getLastSyncTime();
	}

	@Override
	public void refreshData() {
		session.resetSyncState();
	}

	@Override
	public boolean shouldRefresh() {
		// A due sync starts a fetch and returns true; otherwise the cached notices are shown only
		// if no items are set yet.
		if (session.isSyncDue()) {
			refreshNow();
			return true;
		}
		if (getItems()==null) {
			setItemsAsync(session.getNotices());
		}
		return false;
	}

	private void refreshNow() {
		startRefreshingDeferred();
		presenter.fetchWorkStats(this);
	}



	@Override
	public void onResult(WorkStatsResponse result) {
		try {
			if (result.isOK()) {
				// The sync time is marked before the stats are cached, so shouldRefresh does not
				// consider a sync due again right away.
				session.markSynced();
				session.setNotices(result.getWorkStats());
				setItemsAsync(result.getWorkStats());
			} else {
				// The retry listener calls refreshNow, which starts the spinner and fetches again.
				presenter.showResponseError(result.getResponseCode(), result.getResponseMessage(), 0, new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						refreshNow();
					}
					
				}, false);
			}
		} finally {
			// In finally, so the refresh indicator stops whether the response succeeded, failed or
			// threw.
			refreshLayout.setRefreshing(false);
		}
		
	}
    
    private static class WorkRowHolder {
    	TextView titleText;
    	TextView valueText;
    }
    
    private static class WorkHeaderHolder {
    	TextView headerText;
    	TextView headerSmallText;
    }

	@Override
	public int getPositionForId(Long id) {
		// Always returns 0, whatever the id.
		return 0;
	}

}

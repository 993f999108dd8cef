/*
 * Shows user statuses as a sectioned list with a checked-in group and a checked-out group, each
 * led by a summary row that counts its people. shouldRefresh either fetches fresh statuses through
 * the presenter or falls back to records cached in the session. onResult sorts a fetched list,
 * caches it in the session and passes it to setItemsAsync. setItems inserts two placeholder
 * statuses as the summary rows and records outHeaderPosition and the two counts, which getView,
 * getHeaderId and the summary text read afterwards.
 */
package com.veldaro.nuba.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.veldaro.nuba.ApplicationSession;
import com.veldaro.nuba.R;
import com.veldaro.nuba.android.api.UserStatusListener;
import com.veldaro.nuba.android.event.ReloadRequestEvent;
import com.veldaro.nuba.android.model.CheckType;
import com.veldaro.nuba.android.model.ResponseCode;
import com.veldaro.nuba.android.model.UserStatus;
import com.veldaro.nuba.android.model.UserStatusList;
import com.veldaro.nuba.util.DialogUtil;
import com.veldaro.nuba.util.FormatUtils;
import com.veldaro.nuba.util.NetworkOpsHandler;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StatsInOutAdapter extends RefreshableAdapter<UserStatus> implements UserStatusListener, ScheduleAdapterCallbacks<UserStatus> {

    private static final String LOG_TAG = "LN_" + StatsInOutAdapter.class.getSimpleName();
    private final String dateFormat;
    private final String timeFormat;
    private final FragmentActivity activity;
    /**
     * Index in items of the OUT summary row; rows before it are grouped under IN, rows from it
     * onward under OUT.
     */
    private int outHeaderPosition;
    /**
     * Counts of real statuses in each group, excluding the placeholder rows; set only by setItems.
     */
    private int checkedInCount;
    private int checkedOutCount;
    
    public StatsInOutAdapter(FragmentActivity activity, 
    						NetworkOpsHandler presenter, 
    						SwipeRefreshLayout refreshLayout, 
    						int layout, 
    						int spinnerRes,
    						String dateFormat,
    						String timeFormat) {
        super(activity, (ApplicationSession)activity.getApplication(), presenter, refreshLayout, layout, spinnerRes);
        this.dateFormat = dateFormat;
        this.timeFormat = timeFormat;
        this.activity = activity;
    }

    @Override
    public void refreshData() {
        // Only resets the session's location state; this adapter does not fetch here.
        session.resetLocationState();
    }

    //Setting the data becomes the process of putting in the headers
    //and finding the positions of the headers in the existing array.
    @Override
    public void setItems(List<UserStatus> statuses) {
    	// All three are reset so values from a previous list never carry over; -1 means no OUT row
    	// has been placed yet.
    	outHeaderPosition = -1;
    	checkedInCount = 0;
    	checkedOutCount = 0;
    	// Copies the list so the placeholders are inserted into the copy and never into the
    	// caller's list.
    	List<UserStatus> arr = new ArrayList<UserStatus>(statuses);
    	//Add the first row----checked in header.
    	UserStatus checkedInHeader = new UserStatus();
    	checkedInHeader.setType(CheckType.IN);
    	arr.add(0, checkedInHeader);
    	//Instantiate the checked out header, but don't add it yet:
    	UserStatus checkedOutHeader = new UserStatus();
    	checkedOutHeader.setType(CheckType.OUT);
    	//Now find the index of out rows, if any, and place header before them.
    	for (int i=0; i<statuses.size(); i++) {
    		if (!statuses.get(i).isCheckedIn()) {
    			// The +1 accounts for the IN placeholder already inserted at index 0.
    			outHeaderPosition = i+1;
    			checkedInCount = i;
    			arr.add(outHeaderPosition, checkedOutHeader);
    			// Every status after the first non-checked-in one is counted as out, so the counts
    			// are right only if all checked-in statuses come first.
    			checkedOutCount = statuses.size()-checkedInCount;
    			break;
    		}
    	}
    	// No checked-out status, or an empty list, so the OUT row goes last: three checked-in
    	// statuses give [INh, in, in, in, OUTh] with outHeaderPosition 4, and an empty list gives
    	// [INh, OUTh] with outHeaderPosition 1.
    	if (outHeaderPosition<0) {
    		arr.add(checkedOutHeader);
    		outHeaderPosition = statuses.size()+1;
    		checkedInCount = statuses.size();
    	}
    	this.items = arr;
    }

    @Override
    public int getPositionForId(Long id) {
    	// Linear search that returns the first row with a matching id, or -1 if none matches; rows
    	// whose id is null, such as the placeholders, are skipped.
    	int position = -1;
    	for (int i=0; i<items.size(); i++) {
    		UserStatus status = items.get(i);
    		if (status.getId()!=null && status.getId().equals(id)) {
    			position = i;
    			break;
    		}
    	}
    	return position;
    }

    @SuppressLint("InflateParams")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	InOutRowHolder rowHolder;
    	View rowView;	
    	int itemViewType = getItemViewType(position);
    	// A recycled view is assumed to be of the same view type, so its holder has the fields
    	// that type needs; a summary holder only has rowText set.
    	if (convertView==null) {
    		rowHolder = new InOutRowHolder();
        		LayoutInflater inflater = (LayoutInflater) getContext()
        				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        		if (itemViewType!=0) {
        			rowView = inflater.inflate(R.layout.statsinoutdescription, parent, false);
        			rowHolder.rowText = (TextView)rowView.findViewById(R.id.headerSmallText);
        		} else {
            		rowView = inflater.inflate(R.layout.statsinoutdatarow, parent, false);
	        		rowHolder.rowHeader = (TextView)rowView.findViewById(R.id.statsDataRowHeader);
	        		rowHolder.rowText = (TextView)rowView.findViewById(R.id.statsDataRowText);
	        		rowHolder.rowTime = (TextView)rowView.findViewById(R.id.statsDataRowTime);
	        		rowHolder.posIcon = (ImageView)rowView.findViewById(R.id.statsDataRowPosIcon);
	        		rowHolder.noteIcon = (ImageView)rowView.findViewById(R.id.statsDataRowNoteIcon);
        		}
	        rowView.setTag(rowHolder);
    	} else {
    		rowHolder = (InOutRowHolder)convertView.getTag();
    		rowView = convertView;   		
    	}
    	// Data rows show name, location, relative time, a distance icon, and a note icon that
    	// stays in the layout but is hidden when there is no note.
    	if (itemViewType==0) {
    	UserStatus item = items.get(position);
	    rowHolder.rowHeader.setText(item.getFullname());
	    rowHolder.rowText.setText(item.getLocName());
	    rowHolder.rowTime.setText(FormatUtils.formatRelativeDate(getContext(), item.getTime(), dateFormat, timeFormat));
	    int distanceIcon = item.getRightDistIconResource();
	    rowHolder.posIcon.setImageResource(distanceIcon);
	    rowHolder.noteIcon.setVisibility((item.getNote()!=null) ? View.VISIBLE : View.INVISIBLE);
    	} else {
    		// setItems always puts the IN summary at index 0, so any other summary row is the OUT
    		// one.
    		if (position==0) {
			    rowHolder.rowText.setText(buildSummaryText(CheckType.IN, checkedInCount));
    		} else {
			    rowHolder.rowText.setText(buildSummaryText(CheckType.OUT, checkedOutCount));
    		}
    	}
        return rowView;
    }
    
    @SuppressLint("InflateParams")
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		// The header text is picked from isCheckedIn() of the item at this position, and the
		// direction is stored in the holder alongside it.
		InOutHeaderHolder headerHolder;
		if (convertView==null) {
        	LayoutInflater inflater = (LayoutInflater) getContext()
    				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			headerHolder = new InOutHeaderHolder();
			convertView = inflater.inflate(R.layout.statsinoutheader, parent, false);
			headerHolder.headerText = (TextView)convertView.findViewById(R.id.headerText);
			TextView headerSmallText = (TextView)convertView.findViewById(R.id.headerSmallText);
			headerSmallText.setVisibility(View.GONE);
	        convertView.setTag(headerHolder);
		} else {
			headerHolder = (InOutHeaderHolder)convertView.getTag();
		}
		UserStatus status = items.get(position);
		if (status.isCheckedIn()) {
			headerHolder.headerText.setText(getContext().getResources().getString(R.string.userstats_checkedInHeader));
			headerHolder.direction = CheckType.IN;
		} else {
			headerHolder.headerText.setText(getContext().getResources().getString(R.string.userstats_checkedOutHeader));
			headerHolder.direction = CheckType.OUT;
		}
		return convertView;
	}
	
    /**
     * Returns null for summary rows, and also when inflateLayout yields no view; otherwise it
     * fills the details layout for the status at this position.
     */
    @Override
	public View getChildView(FragmentActivity activity, final int position,
			ViewGroup parent, ViewGroup listView, View.OnClickListener callback, View convertView) {
    	//Summary rows have no details view
    	if (getItemViewType(position)==1) return null;
		if (convertView==null) {
        	convertView = inflateLayout(activity, parent, callback);
		}
		if (convertView==null) return null;
		RelativeLayout topLayout = (RelativeLayout)convertView.findViewById(R.id.topLayout);
        // The colour follows the session's own checked-in state, not that of the displayed status.
        int colorResId = (session.isCheckedIn()) ? R.color.checkIn : R.color.checkOut;
        topLayout.setBackgroundColor(topLayout.getResources().getColor(colorResId));
        UserStatus status = items.get(position);
    	((UserStatusOrScheduleDetailsLayout)convertView).showUserStatus(status, activity, dateFormat, timeFormat);
        swapViews(activity, parent, listView, convertView);
		return convertView;
	}


    
    /*
     * Builds the summary line from the number of people and the direction (IN or OUT).
     */
	private String buildSummaryText(CheckType direction, int peopleCount) {
	    		
	    		// Example: OUT with 3 people gives the formatted XPeople text for 3, a space, the
	    		// manyCheckedOut word, a space, then the rightNow text.
	    		StringBuilder descript = new StringBuilder();
	    		switch (peopleCount) {
	    		case 0: 
	    			descript.append(getContext().getResources().getString(R.string.userstats_desc_noPeople));
	    			break;
	    		case 1:
	    			descript.append(getContext().getResources().getString(R.string.userstats_desc_onePeople));
	    			break;
	    		default:
	    			descript.append(String.format(getContext().getResources().getString(R.string.userstats_desc_XPeople), peopleCount));
	    		}
	    		int finalWordResource = getSummaryWordRes(direction, peopleCount);
	    		descript.append(" ").append(getContext().getResources().getString(finalWordResource)).append(" ")
	    				.append(getContext().getResources().getString(R.string.userstats_desc_rightNow));

	    		return descript.toString();
	    		
	    }
	    
	    private int getSummaryWordRes(CheckType direction, int peopleCount) {
	    	// Only counts above one are plural, so a count of 0 takes the singular word, after the
	    	// noPeople text.
	    	boolean plural = peopleCount>1;
	    	if (direction==CheckType.IN) {
	    		return (plural) ? R.string.manyCheckedIn : R.string.oneCheckedIn;
	    	} else {
	    		return (plural) ? R.string.manyCheckedOut : R.string.oneCheckedOut;
	    	}
	    }
	

	
	/*Groups the items under the IN or OUT header depending on whether
	 * they come before the out header position.
	 */
	@Override
    public long getHeaderId(int rawPosition) {
		// With outHeaderPosition 3, positions 0 to 2 get the IN id and position 3 onward,
		// including the OUT summary row itself, gets the OUT id.
		boolean inHeader = rawPosition<outHeaderPosition;
		CheckType type = (inHeader) ? CheckType.IN : CheckType.OUT;
        return type.ordinal();
    }
	
	@Override
	public int getViewTypeCount() {
		//A data row (0) and a summary row (1)
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Rows with a time are data rows (0), and rows without one are summary rows (1); the
		// placeholders built in setItems never have a time set.
		int viewType;
		//data row if it has a time
		if (items.get(position).getTime()!=null) viewType = 0;
		//summary row if it doesn't, since only the headers have no time.
		else viewType = 1;
		return viewType;
	}
	
	@Override
	long lastRefreshTime() {
		// Read from the session, where onResult updates it through markLocationTime on a
		// successful fetch.
		return session.getLastLocationTime();
	}
	

	@Override
	public boolean shouldRefresh() {
		// Users who cannot manage the space never trigger a refresh.
		if (!session.getSpaceManager().canManage()) {
			return false;
		}
		if (session.isSessionStale()) {
			refreshNow();
			return true;
		} else {
			if (getItems()==null) {
				// When the session is not stale and nothing is shown yet, the records cached by an
				// earlier onResult are displayed without a network call.
				setItemsAsync(session.getRecords());
			}
			return false;
		}
	}

	private void refreshNow() {
		// Marks the refresh as started before the fetch; the request reports back to this adapter
		// through onResult.
		startRefreshingDeferred();
        presenter.fetchUserStatuses(this);
	}

	@Override
	public void onResult(UserStatusList result) {
		try {
			if (result.isOK()) {
				//Group the statuses by type (IN or OUT):
				Collections.sort(result.getUserStatuses(), new Comparator<UserStatus>() {
				    @Override
				    public int compare(UserStatus s1, UserStatus s2) {
				    	// Sorts by descending type ordinal, then ascending time within a type, so
				    	// statuses of one type form a single run as setItems expects.
				    	int result = s2.getType().ordinal()-s1.getType().ordinal();
				    	//If they are of the same group (IN or OUT), then order by ascending date.
				    	if (result==0) {
				    		result = s1.getTime().compareTo(s2.getTime());
				    	}
				        return result;
				    }
				});
	            // The sorted list is cached in the session, which shouldRefresh reuses later.
	            session.markLocationTime();
				session.setRecords(result.getUserStatuses());
		        setItemsAsync(result.getUserStatuses());
			} else {
				if (result.getResponseCode() == ResponseCode.NOT_SUFFICIENT_RIGHTS) {
					// A rights error shows a dialog whose button posts a ReloadRequestEvent; any
					// other error shows the presenter's error with a retry that fetches again.
					DialogUtil.showDialog(activity, R.string.header_credentials, getContext().getString(R.string.error_rights_reload),
							StatsInOutAdapter::postReloadEvent, "OK", null, null);
				}
				else
					presenter.showResponseError(result.getResponseCode(), result.getResponseMessage(), 0, this::onRetryClicked, false);
			}
		} finally {
			// In finally, so the refresh indicator stops on success, on error, and when an
			// exception is thrown.
			refreshLayout.setRefreshing(false);
		}
	}

	/**
	 * Static, so it can be passed as a method reference that needs no adapter instance.
	 */
	private static void postReloadEvent(View v) {
		EventBus.getDefault().post(new ReloadRequestEvent());
	}

	private void onRetryClicked(View v) {
		refreshNow();
	}

	/**
	 * Data rows fill every field, while summary rows set only rowText and leave the rest null.
	 */
	static class InOutRowHolder {
		TextView rowHeader;
		TextView rowText;
		TextView rowTime;
		ImageView posIcon;
		ImageView noteIcon;
	}

	class InOutHeaderHolder {
		TextView headerText;
		CheckType direction;
	}
    

	
}

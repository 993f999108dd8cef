/*
 * Lists schedule items under sticky Today, Tomorrow and Later headers. setItems inserts three
 * placeholder items with no in-time as section description rows and records where the tomorrow and
 * later sections start. getHeaderId, getItemViewType and getView work from those positions and the
 * null in-time check. shouldRefresh either fetches through the presenter when the login has
 * expired, with onItem sorting, storing and displaying the result, or loads cached session entries
 * once. getChildView fills a detail view for a real schedule row and colours it by check-in state.
 */
package com.veldaro.nuba.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.veldaro.nuba.ApplicationSession;
import com.veldaro.nuba.R;
import com.veldaro.nuba.android.api.ItemCallback;
import com.veldaro.nuba.android.model.ScheduleItem;
import com.veldaro.nuba.android.model.ScheduleResponse;
import com.veldaro.nuba.util.FormatUtils;
import com.veldaro.nuba.util.NetworkOpsHandler;
import com.veldaro.nuba.util.ViewInflater;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public class ScheduleListAdapter extends RefreshableAdapter<ScheduleItem>
        implements ItemCallback {

    private static final String TAG = "LN_" + ScheduleListAdapter.class.getSimpleName();

    private final String dateFormat;
    private final String timeFormat;
    /**
     * These counts and start positions are rebuilt by every setItems call. The start positions
     * refer to the list with placeholders inserted, and getHeaderId and the description rows read
     * them.
     */
    private int todayCount;
    private int laterCount;
    private int tomorrowCount;
    private int tomorrowStart;
    private int laterStart;

    public ScheduleListAdapter(FragmentActivity activity,
                               NetworkOpsHandler presenter,
                               SwipeRefreshLayout refreshLayout,
                               int layout, int spinnerRes, String dateFormat, String timeFormat) {
        super(activity, (ApplicationSession) activity.getApplication(),
                presenter, refreshLayout, layout, spinnerRes);
        this.dateFormat = dateFormat;
        this.timeFormat = timeFormat;
    }

    @Override
    public void setItems(List<ScheduleItem> items) {
        // All section state is reset first, so nothing is left over from the previous list.
        tomorrowStart = -1;
        laterStart = -1;
        todayCount = 0;
        tomorrowCount = 0;
        laterCount = 0;

        // Each placeholder has only a group and no in-time, so getItemViewType treats it as a
        // description row (type 1).
        ScheduleItem todayItem = new ScheduleItem();
        todayItem.group = ScheduleItem.ScheduleGroup.TODAY;
        ScheduleItem tomorrowItem = new ScheduleItem();
        tomorrowItem.group = ScheduleItem.ScheduleGroup.TOMORROW;
        ScheduleItem laterItem = new ScheduleItem();
        laterItem.group = ScheduleItem.ScheduleGroup.LATER;

        // The placeholders go into a copy, so the list passed in is never changed in size. Its
        // items still get their group field set in the loop below.
        List<ScheduleItem> newItems = new ArrayList<ScheduleItem>(items);
        newItems.add(0, todayItem);

        LocalDate now = new DateTime().toLocalDate();

        // see if each item is today, tomorrow, or later
        for (int i = 0; i < items.size(); i++) {

            ScheduleItem item = items.get(i);
            // This assumes items are sorted ascending by in-time, as onItem does. Items before
            // today match no branch, are not counted, and end up under the Today header because
            // they sit before the tomorrow placeholder.
            if (Days.daysBetween(now, item.getInTime().toLocalDate()).getDays() == 0) {
                todayCount++;
                item.group = ScheduleItem.ScheduleGroup.TODAY;
            } else if (Days.daysBetween(now, item.getInTime().toLocalDate()).getDays() == 1) {
                item.group = ScheduleItem.ScheduleGroup.TOMORROW;
                tomorrowCount++;
                if (tomorrowStart < 0)
                    tomorrowStart = i;
            } else if (Days.daysBetween(now, item.getInTime().toLocalDate())
                    .getDays() > 1) {
                // The first item more than one day ahead ends the scan. It and every item after it
                // are counted as later; for example, 5 items with the first later one at index 3
                // gives laterCount 2.
                laterCount = items.size() - i;
                if (laterStart < 0)
                    laterStart = i;
                break;
            }
        }

        // set indices of "tomorrow" and "later" header items
        if (tomorrowStart < 0) {
            // With no tomorrow items, the tomorrow placeholder goes at the end, or just before the
            // first later item. The +1 allows for the today placeholder at index 0.
            if (laterStart < 0) {
                newItems.add(tomorrowItem);
                tomorrowStart = items.size() + 1;
            } else {
                newItems.add(laterStart + 1, tomorrowItem);
                tomorrowStart = laterStart + 1;
            }
        } else {
            // For example, with items [today, today, tomorrow, later], tomorrowStart 2 becomes 3
            // and the placeholder lands at index 3: [T-ph, t, t, M-ph, m, L].
            newItems.add(tomorrowStart + 1, tomorrowItem);
            tomorrowStart++;
        }

        if (laterStart < 0) {
            // With no later items, the later placeholder goes at the end, at index items.size() +
            // 2 after the two placeholders already added.
            newItems.add(laterItem);
            laterStart = items.size() + 2;
        } else {
            // The +2 allows for both earlier placeholders. In the example, laterStart 3 becomes 5,
            // giving [T-ph, t, t, M-ph, m, L-ph, l].
            newItems.add(laterStart + 2, laterItem);
            laterStart = laterStart + 2;
        }

        // Only this final assignment publishes the new list, so readers see either the old list or
        // the fully built one.
        this.items = newItems;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Type 0 is a real schedule row and type 1 is a section description row. A recycled view
        // is only given the same type, so its holder has the matching fields.
        int type = getItemViewType(position);
        ScheduleRowHolder holder = null;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new ScheduleRowHolder();

            if (type == 0) {
                convertView = inflater.inflate(R.layout.scheduledatarow, null);

                holder.scheduleTime = (TextView) convertView
                        .findViewById(R.id.scheduleTime);

                holder.scheduleLocation = (TextView) convertView
                        .findViewById(R.id.scheduleLocation);

                holder.scheduleNote = (TextView) convertView
                        .findViewById(R.id.scheduleNote);


            } else {
                convertView = inflater.inflate(
                        R.layout.statsinoutdescription, null);

                holder.scheduleNote = (TextView) convertView
                        .findViewById(R.id.headerSmallText);
            }

            convertView.setTag(holder);
        } else
            holder = (ScheduleRowHolder) convertView.getTag();


        ScheduleItem entry = items.get(position);

        // row with schedule info
        if (type == 0) {
            holder.scheduleTime.setText(FormatUtils.formatShiftTimes(entry, dateFormat, timeFormat));

            holder.scheduleLocation.setText(entry.getLocation()
                    .getName());

            holder.scheduleNote.setText(entry.getNote());

            // description row
        } else {

            // Description rows show the count for their section. Any group other than today or
            // tomorrow uses the later count.
            switch (entry.group) {
                case TODAY:
                    holder.scheduleNote.setText(getCountDescription(todayCount));
                    break;
                case TOMORROW:
                    holder.scheduleNote.setText(getCountDescription(tomorrowCount));
                    break;
                default:
                    holder.scheduleNote.setText(getCountDescription(laterCount));
                    break;
            }

        }

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // With the example layout, tomorrowStart 3 and laterStart 5: positions 0–2 map to TODAY,
        // 3–4 to TOMORROW, and 5 onward to LATER.
        if (position < tomorrowStart) // today
            return ScheduleItem.ScheduleGroup.TODAY.ordinal();
        else if (position < laterStart)
            return ScheduleItem.ScheduleGroup.TOMORROW.ordinal();
        else
            return ScheduleItem.ScheduleGroup.LATER.ordinal();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        ScheduleHeaderHolder holder;
        if (convertView == null) {
            convertView = ViewInflater.inflate(
                    getContext(), R.layout.statsinoutheader, parent, false);
            holder = new ScheduleHeaderHolder();
            holder.headerText = (TextView) convertView
                    .findViewById(R.id.headerText);

            holder.smallText = (TextView) convertView
                    .findViewById(R.id.headerSmallText);

            // Header views only show the section title, so the small text line is hidden once at
            // inflation.
            holder.smallText.setVisibility(View.GONE);

            convertView.setTag(holder);
        } else {
            holder = (ScheduleHeaderHolder) convertView.getTag();
        }

        // The title comes from the group of the item at this position, not from getHeaderId.
        ScheduleItem entry = items.get(position);
        switch (entry.group) {
            case TODAY:
                holder.headerText.setText(getContext().getResources().getString(R.string.timeToday));
                break;
            case TOMORROW:
                holder.headerText.setText(getContext().getResources().getString(R.string.timeTomorrow));
                break;
            default:
                holder.headerText.setText(getContext().getResources().getString(R.string.timeLater));
                break;
        }

        return convertView;
    }

    class ScheduleHeaderHolder {
        TextView headerText;
        TextView smallText;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the placeholders added in setItems, or any item lacking an in-time, count as
        // description rows.
        return items.get(position).getInTime() != null ? 0 : 1;
    }

    @Override
    long lastRefreshTime() {
        // The session's last login time marks the last refresh.
        return session.getLastLoginTime();
    }

    @Override
    public void refreshData() {
        // No fetch happens here; only the session's login state is reset. Fetching is done by
        // shouldRefresh.
        session.resetLoginState();
    }

    @Override
    public boolean shouldRefresh() {
        // An expired login starts a network fetch. Otherwise the session's cached entries are
        // loaded, but only while no list is set yet.
        if (session.isLoginExpired()) {
            refreshSchedule();
            return true;
        } else {
            if (getItems() == null) {
                setItemsAsync(session.getEntries());
            }
            return false;
        }
    }

    private void refreshSchedule() {
        // The refresh indicator is started before the request. onItem always turns it off in its
        // finally block, on both success and error.
        startRefreshingDeferred();
        presenter.fetchSchedule(this);
    }

    @Override
    public void onItem(ScheduleResponse item) {
        try {
            // On success the schedule is sorted in place by in-time, which the grouping in
            // setItems depends on. The same sorted list is stored in the session and shown.
            if (item.isOK()) {
                session.markLoggedIn();
                Collections.sort(
                        item.getSchedule(),
                        new Comparator<ScheduleItem>() {
                            public int compare(ScheduleItem lhs, ScheduleItem rhs) {
                                return compareByInTime(lhs, rhs);
                            }

                            public int compareByInTime(ScheduleItem lhs, ScheduleItem rhs) {
                                return lhs.getInTime().compareTo(rhs.getInTime());
                            }

                        });
                session.setEntries(item.getSchedule());
                setItemsAsync(item.getSchedule());
            } else {
                // An error response shows the response code and message, with a retry action that
                // calls refreshSchedule again.
                presenter.showResponseError(item.getResponseCode(),
                        item.getResponseMessage(),
                        0,
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                refreshSchedule();
                            }
                        },
                        false
                );
            }

        } finally { // always stop the refresh indicator
            refreshLayout.setRefreshing(false);
        }
    }


    @Override
    public View getChildView(FragmentActivity activity, int position, ViewGroup parent,
                                ViewGroup root, View.OnClickListener collapseClickListener,
                                View contentView) {
        // Description rows have no details to expand, so no child view is built for them.
        if (getItemViewType(position) == 1)
            return null;


        if (contentView == null) {
            contentView = inflateLayout(activity, parent, collapseClickListener);
        }
        // inflateLayout can return null, and then no detail view is shown.
        if (contentView == null)
            return null;

        RelativeLayout topLayout = (RelativeLayout) contentView.findViewById(R.id.topLayout);
        // The top bar is coloured by the session's check-in state, not by the chosen schedule
        // item.
        if (session.isCheckedIn()) {
            topLayout.setBackgroundColor(topLayout.getResources().getColor(R.color.checkIn));
        } else {
            topLayout.setBackgroundColor(topLayout.getResources().getColor(R.color.checkOut));
        }

        ScheduleItem item = items.get(position);
        ((UserStatusOrScheduleDetailsLayout) contentView).showSchedule(item, activity, dateFormat, timeFormat);
        swapViews(activity, parent, root, contentView);
        return contentView;
    }

    /**
     * Rows with a null id, such as any placeholder that lacks one, are skipped, and -1 means no
     * row has the id. A null id argument never matches, so it also gives -1.
     */
    @Override
    public int getPositionForId(Long id) {
        for (int i = 0; i < items.size(); i++) {
            ScheduleItem item = items.get(i);
            if (item.getId() != null && item.getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getViewTypeCount() {
        // This must match the two values from getItemViewType, 0 and 1, so the list recycles row
        // and description views separately.
        return 2;
    }

    private static class ScheduleRowHolder {
        TextView scheduleTime;
        TextView scheduleLocation;
        TextView scheduleNote;
    }

    /**
     * Zero and one use their own strings. Any other count, including a negative one, is inserted
     * into the plural pattern, so 5 gives that pattern formatted with 5.
     */
    private String getCountDescription(int countCurrent) {

        String desc = "";
        switch (countCurrent) {
            case 0:
                desc = getContext().getResources().getString(R.string.userstats_desc_noScheduleItems);
                break;
            case 1:
                desc = getContext().getResources().getString(R.string.userstats_desc_oneScheduleItem);
                break;
            default:
                desc = String.format(getContext().getResources()
                        .getString(R.string.userstats_desc_XScheduleitems), countCurrent);
        }
        return desc;
    }
}

/*
 * ArrayAdapter that serves rows from its own items list instead of ArrayAdapter's internal
 * storage: getItem, getItemId and getCount all read that list, so data changes go through setItems
 * or setItemsAsync followed by notifyDataSetChanged. attachActivity throttles refreshes, either
 * showing a "too soon" message or calling refreshData, and it stops the SwipeRefreshLayout spinner
 * where no refresh follows. Subclasses supply the last refresh time, the id-to-position lookup and
 * their row views. Helpers fade between a list row and an inflated
 * UserStatusOrScheduleDetailsLayout detail view.
 */
package com.veldaro.nuba.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.veldaro.nuba.ApplicationSession;
import com.veldaro.nuba.R;
import com.veldaro.nuba.util.DialogUtil;
import com.veldaro.nuba.util.NetworkOpsHandler;
import com.veldaro.nuba.util.ViewInflater;

import java.util.List;

/**
 * Base adapter for lists that are refreshed through a SwipeRefreshLayout.
 */
public abstract class RefreshableAdapter<T> extends ArrayAdapter<T> implements ScheduleAdapterCallbacks<T> {
    /**
     * Null until setItems is called; getCount reports 0 for null. setItems keeps the caller's list
     * itself, so clearItems also empties that list.
     */
    List<T> items = null;
    final ApplicationSession session;
    SwipeRefreshLayout refreshLayout;
    NetworkOpsHandler presenter;


    RefreshableAdapter(Context context, ApplicationSession session,
                       NetworkOpsHandler presenter, SwipeRefreshLayout refreshLayout,
                       int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
        this.session = session;
        this.refreshLayout = refreshLayout;
        this.presenter = presenter;
    }

    @Override public T getItem(int position){
        return items.get(position);
    }
    /**
     * Positions past the end return -1. Otherwise the item's hashCode is widened to long, so equal
     * items get the same id.
     */
    @Override public long getItemId(int position){
        if (position >= items.size()) {
            return -1;
        } else {
            return items.get(position).hashCode();
        }
    }

    public List<T> getItems(){
        return items;
    }

    public void setItems(List<T> items){
        this.items = items;
    }
    abstract public int getPositionForId(Long id);

    /**
     * Clear the list of items.
     */
    public void clearItems(){
        // Empties the list in place without calling notifyDataSetChanged; the caller must do that
        // for the view to update.
        if (items!=null) {
            items.clear();
        }
    }
    @Override
    public int getCount(){
        return items!=null ? items.size() : 0;
    }

    /**
     * Compared against System.currentTimeMillis, so it must be in epoch milliseconds.
     */
    abstract long lastRefreshTime(); //in millis

    private void startRefreshing() {
        refreshLayout.setRefreshing(true);
    }

    /**
     * Use this if caller is not running on UI/main thread
     */
    void startRefreshingDeferred() {
        // post queues startRefreshing on the view's UI thread message queue, because setRefreshing
        // must run on the main thread.
        refreshLayout.post(this::startRefreshing);
    }

    /**
     * Fades the old view out and marks it GONE, then inserts newView at index 0 and brings it to
     * the front. A null newView leaves everything unchanged. newView must not already have a
     * parent, or addView throws IllegalStateException.
     */
    void swapViews(final androidx.fragment.app.FragmentActivity activity, final ViewGroup container, final ViewGroup oldView, final View newView) {
        if (newView != null) {
            Animation anim = AnimationUtils.loadAnimation(activity.getApplicationContext(), android.R.anim.fade_out);
            anim.setDuration(400);
            oldView.startAnimation(anim);
            oldView.setVisibility(View.GONE);
            anim = AnimationUtils.loadAnimation(activity.getApplicationContext(), android.R.anim.fade_in);
            anim.setDuration(400);
            newView.startAnimation(anim);
            container.addView(newView,0);
            newView.setVisibility(View.VISIBLE);
            container.bringChildToFront(newView);
        }
    }

    /**
     * Reverses swapViews: newView fades out and is removed from the container, and the original
     * row fades back in only when showOriginalView is true.
     */
    @Override
    public void bindRowView(final androidx.fragment.app.FragmentActivity activity, final ViewGroup container, final ViewGroup originalView, final View newView, final boolean showOriginalView) {
        if (newView != null) {
            Animation anim = AnimationUtils.loadAnimation(activity.getApplicationContext(), android.R.anim.fade_out);
            anim.setDuration(400);
            newView.startAnimation(anim);
            container.removeView(newView);
            if (showOriginalView){
                anim = AnimationUtils.loadAnimation(activity.getApplicationContext(), android.R.anim.fade_in);
                anim.setDuration(400);
                originalView.startAnimation(anim);
                originalView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void attachActivity(Activity activity){
        // The argument 10 in the message and the 10000 ms window in isRecentlyRefreshed both mean
        // ten seconds, so changing one alone makes the message disagree with the check.
        if (isRecentlyRefreshed()) {
            final String message = String.format(getContext().getResources()
                   .getString(R.string.minRefreshMessage), 10);
            DialogUtil.showDialog(activity, R.string.minRefreshHeader, message);
            refreshLayout.setRefreshing(false);
        } else {
            refreshData();
            // The spinner keeps running only when shouldRefresh reports that a refresh is in
            // progress.
            if (!shouldRefresh()) {
                refreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Each subclass provides its own child view.
     * @param activity current activity
     */
    @Override
    public View getChildView(androidx.fragment.app.FragmentActivity activity, int position, ViewGroup parent, ViewGroup container, View.OnClickListener l, View convertView){
        return null;
    }

    /**
     * initViews must run before setClickListeners, because the listeners are attached to the views
     * that initViews looks up.
     */
    UserStatusOrScheduleDetailsLayout inflateLayout(androidx.fragment.app.FragmentActivity activity, ViewGroup parent, View.OnClickListener detailsLayoutClickListener) {
        UserStatusOrScheduleDetailsLayout statsDetail = (UserStatusOrScheduleDetailsLayout) ViewInflater.inflate(activity,
                R.layout.userstatsdetails, parent, false);
        statsDetail.initViews(activity);
        statsDetail.setClickListeners(detailsLayoutClickListener, activity);
        return statsDetail;
    }

    private boolean isRecentlyRefreshed() {
        // Example: a last refresh 5000 ms ago gives 5000 < 10000, which is true, so the refresh is
        // refused; 12000 ms ago gives false.
        return System.currentTimeMillis() - lastRefreshTime() < 10000L;
    }

    void setItemsAsync(List<T> items) {
        // Both the list swap and notifyDataSetChanged run on the UI thread, so worker threads may
        // call this.
        ViewInflater.runOnUiThread(()-> replaceItems(items));
    }

    private void replaceItems(List items) {
        setItems(items);
        notifyDataSetChanged();
    }
}

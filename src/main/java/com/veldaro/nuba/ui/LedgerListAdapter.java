/*
 * Feeds a sticky-header list of ledger entries: each row shows a person string, a company string,
 * and in and out times. One shared header shows the report heading, an optional report title and
 * the print time. setEntries only replaces the list reference, so the caller must notify the list
 * itself. Rows and headers keep their view lookups in tag holders so recycled views skip
 * findViewById.
 */
package com.veldaro.nuba.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldaro.nuba.R;
import com.veldaro.nuba.android.model.LedgerItem;
import com.veldaro.nuba.util.ViewInflater;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class LedgerListAdapter extends ArrayAdapter
        implements se.emilsjolander.stickylistheaders.StickyListHeadersAdapter {

    private final Date printTime;
    private final String reportTitle;
    private final SimpleDateFormat dateFormat;
    /**
     * This stays null until setEntries is called. getCount treats null as empty, but getEntry,
     * getItemId and getView read it directly and need it set.
     */
    private List<LedgerItem> entries = null;
    private boolean hideReportTitle;

    public LedgerListAdapter(Activity activity, String reportTitle, Date printTime, boolean hideReportTitle) {
        super(activity, 1);
        this.reportTitle = reportTitle;
        this.printTime = printTime;
        this.hideReportTitle = hideReportTitle;
        // One 24-hour pattern formats the row in and out times and the header's print time, so all
        // three read alike.
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    public LedgerItem getEntry(int position) {
        return entries.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    @Override
    public long getItemId(int position) {
        // A position past the end gives -1. Otherwise the entry's hashCode is the id, so entries
        // that are equal by hashCode share an id.
        if (position >= entries.size())
            return -1;
        else
            return entries.get(position).hashCode();
    }

    @Override
    public int getCount() {
        return entries != null ? entries.size() : 0;
    }

    public void setEntries(List<LedgerItem> ledgerEntries) {
        this.entries = ledgerEntries;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // This new holder is only used for a freshly inflated row. For a recycled row it is
        // replaced by the holder stored in the view's tag.
        LedgerRowHolder holder = new LedgerRowHolder();

        if (convertView == null) {
            convertView = ViewInflater.inflate(getContext(), R.layout.ledgerdatarow, parent, false);

            holder.ledgerName = (TextView) convertView
                    .findViewById(R.id.ledgerName);

            holder.companyName = (TextView) convertView
                    .findViewById(R.id.ledgerCompany);

            holder.inTimeText = (TextView) convertView
                    .findViewById(R.id.ledgerInTime);

            holder.outTimeText = (TextView) convertView
                    .findViewById(R.id.ledgerOutTime);


            convertView.setTag(holder);
        } else
            holder = (LedgerRowHolder) convertView.getTag();

        LedgerItem entry = entries.get(position);

        holder.companyName.setText(entry
                .getCompanyLedgerRowString());

        holder.ledgerName.setText(entry
                .getPersonLedgerRowString());


        holder.inTimeText.setText(dateFormat.format(entry.getInTime()));
        // An entry with no out time yet shows " - " instead of a formatted time.
        holder.outTimeText.setText(entry.getOutTime() != null ? dateFormat.format(entry.getOutTime()) : " - ");

        return convertView;

    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        LedgerHeaderHolder holder;
        if (convertView == null) {
            convertView = ViewInflater.inflate(getContext(), R.layout.ledgerreportheader, parent, false);
            holder = new LedgerHeaderHolder();
            LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.ledgerReportHeaderLayout);
            // The layout's left and right padding are kept, while top and bottom are forced to 5
            // and 15 pixels.
            layout.setPadding(layout.getPaddingLeft(), 5, layout.getPaddingRight(), 15);
            holder.headerText = (TextView) convertView.findViewById(R.id.headerText);
            holder.ledgerText = (TextView) convertView.findViewById(R.id.ledgerText);
            holder.printTimeText = (TextView) convertView.findViewById(R.id.printTimeText);
            convertView.setTag(holder);
        } else {
            holder = (LedgerHeaderHolder) convertView.getTag();
        }

        holder.headerText.setText(R.string.ledger_report_header);
        // The title line is only hidden, never shown again, which works because hideReportTitle is
        // set once in the constructor.
        if (hideReportTitle) {
            holder.ledgerText.setVisibility(View.GONE);
        } else {
            // A null reportTitle is formatted as "-" so the header string never shows null.
            String title = getContext().getApplicationContext().getString(R.string.ledger_report_title_id,
                    reportTitle != null ? reportTitle : "-");
            holder.ledgerText.setText(title);
        }
        holder.printTimeText.setText(getContext().getApplicationContext().getString(R.string.ledger_report_title_printtime,
                dateFormat.format(printTime)));

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Every row returns header id 0, so the whole list sits under a single sticky header.
        return 0;
    }

    private static class LedgerRowHolder {
        TextView ledgerName;
        TextView companyName;
        TextView inTimeText;
        TextView outTimeText;
    }

    private static class LedgerHeaderHolder {
        TextView headerText;
        TextView ledgerText;
        TextView printTimeText;
    }


}

/*
 * A ListView adapter over CallLogEntry objects. Each row is inflated from calllog_row, and getView
 * formats its name, number, direction, time and duration from one entry.
 */
package com.lanmero.telecomksa.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanmero.telecomksa.R;
import com.lanmero.telecomksa.model.CallLogEntry;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Call log rows: name (or the number when there is no name), number, direction, time of day and
 * the time connected.
 */
public class CallLogAdapter extends BaseAdapter {
    private final Context context;
    private final List<CallLogEntry> callLogs;
    /**
     * Hour and minute in 24-hour form, so the date part of the timestamp is not shown.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    public CallLogAdapter(Context context, List<CallLogEntry> callLogs) {
        this.context = context;
        this.callLogs = callLogs;
    }

    @Override
    public int getCount() {
        return callLogs.size();
    }

    @Override
    public Object getItem(int position) {
        return callLogs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.calllog_row, parent, false);
        }
        CallLogEntry entry = callLogs.get(position);
        String name = entry.getName();
        // Both null and an empty name fall back to the number, so the first line is never blank
        // while the number is set.
        if (name == null || name.length() == 0) {
            name = entry.getNumber();
        }
        // The stored duration in seconds, shown as minutes:seconds: 125 becomes "2:05", and 3725
        // becomes "62:05", since hours are not split out.
        int seconds = entry.getCallDuration();
        ((TextView) convertView.findViewById(R.id.calllog_row_name)).setText(name);
        ((TextView) convertView.findViewById(R.id.calllog_row_number)).setText(entry.getNumber());
        ((TextView) convertView.findViewById(R.id.calllog_row_type)).setText(entry.getCallType() == 1 ? "Incoming" : "Outgoing");
        ((TextView) convertView.findViewById(R.id.calllog_row_time)).setText(timeFormat.format(new Date(entry.getTimestamp())));
        ((TextView) convertView.findViewById(R.id.calllog_row_duration)).setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
        return convertView;
    }
}

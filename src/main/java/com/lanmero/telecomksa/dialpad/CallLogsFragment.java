/*
 * Reads every call-log entry from CallLogDatabase, publishes the list through the shared
 * CallLogStore and shows that same list through a CallLogAdapter. A local broadcast receiver
 * triggers the reload; it is live between onCreateView and onDestroyView. A row tap looks the
 * entry up in the store by its position and starts CallLog_ViewActivity with the entry's details
 * as extras.
 */
package com.lanmero.telecomksa.dialpad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmero.telecomksa.CallLog_ViewActivity;
import com.lanmero.telecomksa.R;
import com.lanmero.telecomksa.Utililties.CallLogStore;
import com.lanmero.telecomksa.adapters.CallLogAdapter;
import com.lanmero.telecomksa.database.CallLogDatabase;
import com.lanmero.telecomksa.model.CallLogEntry;

import java.util.List;

/**
 * The call log page: every saved call, newest first, reloaded when another screen broadcasts
 * CallLogsActivity.REQUEST_UPDATE. A tap opens that number's calls of that day.
 */
public class CallLogsFragment extends Fragment {

    private ListView callLogList;
    private TextView noDataText;

    /**
     * Reacts only when the broadcast carries Updation=true; a missing or false extra leaves the
     * list as it is.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("Updation", false)) {
                reload();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.calllogs_fragment, container, false);
        callLogList = (ListView) view.findViewById(R.id.calllogs_listview);
        noDataText = (TextView) view.findViewById(R.id.calllogs_nodata);
        callLogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // The position indexes the store's list, which reload set to the adapter's list,
                // so this is the entry on the tapped row.
                CallLogEntry entry = CallLogStore.getInstance().getCallLogs().get(position);
                Intent intent = new Intent(getActivity(), CallLog_ViewActivity.class);
                intent.putExtra("contact_number", entry.getNumber());
                intent.putExtra("date", entry.getDate());
                // the name the row shows: the number when there is no contact name
                intent.putExtra("contact_name", entry.getName() == null || entry.getName().length() == 0 ? entry.getNumber() : entry.getName());
                intent.putExtra("contact_phnumber_withzeros", entry.getNormalizedNumber());
                startActivity(intent);
            }
        });
        // Registered once per view creation and unregistered in onDestroyView, so registrations
        // and unregistrations stay paired.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver,
                new IntentFilter("com.lanmero.telecomksa.CallLogsActivity.REQUEST_UPDATE"));
        reload();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
    }

    private void reload() {
        // Opens a new database for each reload and closes and releases it before the views are
        // touched, so no handle outlives the read.
        CallLogDatabase database = new CallLogDatabase(getActivity().getApplicationContext());
        database.open();
        List<CallLogEntry> callLogs = database.getAllCallLogs();
        database.close();
        database.release();
        // Kept for the click handler, which reads entries back from the store rather than from the
        // adapter.
        CallLogStore.getInstance().setCallLogs(callLogs);
        callLogList.setAdapter(new CallLogAdapter(getActivity(), callLogs));
        // An empty result shows the no-data text; a later reload that finds rows hides it again.
        noDataText.setVisibility(callLogs.isEmpty() ? View.VISIBLE : View.GONE);
    }
}

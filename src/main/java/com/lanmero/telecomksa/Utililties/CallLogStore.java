/*
 * A lazily created, process-wide holder for one list of CallLogEntry. The call-log page stores its
 * list here, and the screens it opens read the same list object back.
 */
package com.lanmero.telecomksa.Utililties;

import com.lanmero.telecomksa.model.CallLogEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The call logs last loaded by the call-log page, kept for the screens opened from it.
 */
public class CallLogStore {
    private static CallLogStore instance;
    private List<CallLogEntry> callLogs = new ArrayList<CallLogEntry>();

    public static CallLogStore getInstance() {
        if (instance == null) {
            instance = new CallLogStore();
        }
        return instance;
    }

    public List<CallLogEntry> getCallLogs() {
        return callLogs;
    }

    public void setCallLogs(List<CallLogEntry> callLogs) {
        // Stores the reference, not a copy, so later changes to the list show up for every reader.
        this.callLogs = callLogs;
    }
}

/*
 * Callback pair: one call when contact loading starts, one with its result and entries.
 */
package com.lanmero.telecomksa.listeners;

import android.content.Context;

import com.lanmero.telecomksa.model.CallLogEntry;

import java.util.List;

public interface ContactListener {
    void onContactsStarted();

    void onContactsLoaded(Context context, boolean success, List<CallLogEntry> callLogEntryList);
}

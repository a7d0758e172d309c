/*
 * Callback asking for an update, with a refresh flag and selected item.
 */
package com.lanmero.telecomksa.listeners;

import android.content.Context;

public interface RefreshListener {
    void onUpdateRequested(Context context, boolean refresh, String selectedListItem);
}

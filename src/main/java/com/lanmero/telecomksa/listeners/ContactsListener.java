/*
 * Callback told when data is refreshed, with a loading flag.
 */
package com.lanmero.telecomksa.listeners;

import android.content.Context;

public interface ContactsListener {
    void onDataRefreshed(Context context, boolean loading);
}

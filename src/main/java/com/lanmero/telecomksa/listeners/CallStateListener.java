/*
 * Callback told when network connectivity changes, and whether connected.
 */
package com.lanmero.telecomksa.listeners;

import android.content.Context;

public interface CallStateListener {
    void onNetworkStateChanged(Context context, boolean connected);
}

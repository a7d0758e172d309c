/*
 * Answers whether the device has a usable network through one shared instance: getInstance stores
 * the caller's application context, which isNetworkAvailable then uses to query
 * ConnectivityManager.
 */
package com.lanmero.telecomksa;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChecker {
    private static NetworkChecker instance = new NetworkChecker();
    static Context appContext;
    ConnectivityManager connectivityManager;
    boolean connected = false;

    public static NetworkChecker getInstance(Context ctx) {
        appContext = ctx.getApplicationContext();
        return instance;
    }

    public boolean isNetworkAvailable() {

        try {
            this.connectivityManager = (ConnectivityManager) appContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = this.connectivityManager
                    .getActiveNetworkInfo();

            // True only when an active network exists, is available and is connected; without a
            // prior getInstance call the lookup throws and the catch returns false.
            this.connected = networkInfo != null
                    && networkInfo.isAvailable() && networkInfo.isConnected();
            return this.connected;
        } catch (Exception e) {
            // Any failure counts as no connection.
        }
        return false;
    }
}

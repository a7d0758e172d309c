/*
 * Turns Android connectivity broadcasts into callbacks on the single static ConnectivityListener.
 * When there is an active network, it reports onConnectivityChanged with the result of isConnected
 * and keeps the network type in static state. When there is none, it reports onDisconnected,
 * except that a mobile-data loss is reported only on the second such broadcast in a row. That run
 * of broadcasts is counted through App_Sip_On's network event count, which any broadcast with an
 * active network resets to 0.
 */
package com.lanmero.telecomksa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectivityReceiver extends BroadcastReceiver {

    public static ConnectivityListener listener;

    private static boolean initialCheck = true;
    private static String lastNetworkType = "";
    private int eventCount = 0;
    private int pendingCount = 0;
    private int stateCount = 0;

    /**
     * A network that is still connecting counts as connected, since isConnectedOrConnecting also
     * covers the connected case.
     */
    public static boolean isConnected() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) App_Sip_On.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null &&
                (activeNetwork.isConnected() || activeNetwork.isConnectedOrConnecting());
    }

    @Override
    public void onReceive(Context context, Intent intent) {


        Log.v("D1", "onReceive called");

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null) {

            eventCount = 0;
            App_Sip_On.getInstance().setNetworkEventCount(eventCount);

            String currentTypeName = networkInfo.getTypeName();

            Log.v("currentTypeName: ", lastNetworkType + " || availableNetwork:" + currentTypeName);

            // As long as lastNetworkType is non-null, either the "differs" test or the "equals"
            // test holds, so the listener hears about every broadcast that has an active network.
            if (lastNetworkType != null && (lastNetworkType.equalsIgnoreCase("") ||
                    !lastNetworkType.equalsIgnoreCase(currentTypeName)) || lastNetworkType.equalsIgnoreCase(currentTypeName) || initialCheck) {

                initialCheck = false;
                boolean isConnectedFlag = isConnected();
                Log.v("isConnectedFlag: ", isConnectedFlag + "");

                if (listener != null)
                    listener.onConnectivityChanged(isConnectedFlag);

                lastNetworkType = currentTypeName;
            }


            eventCount++;
        } else {

            // There is no active network now; the broadcast names the network that changed.
            NetworkInfo nInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            boolean isWiFi = false;
            boolean isMobileData = false;

            if (nInfo != null) {

                int type = nInfo.getType();
                isWiFi = type == ConnectivityManager.TYPE_WIFI;

                isMobileData = type == ConnectivityManager.TYPE_MOBILE;
            }

            Log.v("DEBUG_TAG", "Wifi connected: " + isWiFi);
            Log.v("DEBUG_TAG", "Mobile connected: " + isMobileData);

            // Wi-Fi, other network types and a broadcast with no network extra all report the loss
            // at once.
            if (!isMobileData) {
                eventCount = 0;
                if (listener != null)
                    listener.onDisconnected();
            } else {
                initialCheck = true;

                if (App_Sip_On.getInstance() != null) {
                    // Worked example from a stored count of 0: the first mobile-loss broadcast
                    // raises eventCount (0 to 1 on a fresh receiver) and stores it without
                    // notifying; the next one finds a non-zero stored count, stores 0 and calls
                    // onDisconnected.
                    if (App_Sip_On.getInstance().getNetworkEventCount() == 0) {
                        eventCount++;
                    } else {
                        eventCount = 0;
                        if (listener != null) {
                            listener.onDisconnected();
                        }
                    }
                } else {
                    eventCount = 0;
                    if (listener != null)
                        listener.onDisconnected();
                }
                App_Sip_On.getInstance().setNetworkEventCount(eventCount);
            }

            pendingCount = 0;
            stateCount = 0;
        }
    }

    public interface ConnectivityListener {
        void onConnectivityChanged(boolean connected);

        void onDisconnected();
    }

}

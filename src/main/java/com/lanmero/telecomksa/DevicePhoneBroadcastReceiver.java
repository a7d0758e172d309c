/*
 * Relays the device's telephony call state to the app as a local broadcast. onReceive maps RINGING
 * and IDLE to an "Updation" extra of false and OFFHOOK to true, and sendUpdateBroadcast sends it
 * with the Call_activity REQUEST_UPDATE action.
 */
package com.lanmero.telecomksa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

public class DevicePhoneBroadcastReceiver extends BroadcastReceiver {

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Uses the LocalBroadcastManager that onReceive sets first, so it needs onReceive to have run
     * on this instance.
     */
    public void sendUpdateBroadcast(boolean statusFlag) {
        Intent intent = new Intent("com.lanmero.telecomksa.Call_activity.REQUEST_UPDATE");
        intent.putExtra("Updation", statusFlag);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        Bundle bundle = intent.getExtras();
        // Broadcasts without extras, and states other than these three, send nothing.
        if (bundle != null) {
            String state = bundle.getString(TelephonyManager.EXTRA_STATE);
            System.out.println("state: " +state);
            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                sendUpdateBroadcast(false);
            }
            if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                sendUpdateBroadcast(false);
            }
            if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                sendUpdateBroadcast(true);
            }
        }
    }
}

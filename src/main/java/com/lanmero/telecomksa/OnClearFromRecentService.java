/*
 * Cleans up when the app's task is removed from the recent apps list while this service runs.
 * onTaskRemoved resets CallStateManager to idle, declines and drops any active call, stops a
 * connected VPN, cancels all notifications and stops the service; starting it does nothing else.
 */
package com.lanmero.telecomksa;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lanmero.telecomksa.sip.core.CallStateManager;

import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.pjsip_status_code;

public class OnClearFromRecentService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (CallStateManager.getInstance() != null) {
            CallStateManager.getInstance().setIdle(true);
        }

        if (CallStateManager.getInstance() != null) {
            CallStateManager.getInstance().setInCall(false);
        }

        if (MainActivity.activeCall != null) {
            CallOpParam prm = new CallOpParam();
            // The hangup uses the SIP decline status code 603.
            prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
            try {
                MainActivity.activeCall.hangup(prm);
                // activeCall is cleared first, so setSipCall below receives null; if hangup
                // throws, none of these four steps run.
                MainActivity.activeCall = null;
                App_Sip_On.getInstance().setCallParam(null);
                App_Sip_On.getInstance().setCallFinished(true);
                App_Sip_On.getInstance().setSipCall(MainActivity.activeCall);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (App_Sip_On.getInstance() != null) {
            if (App_Sip_On.getInstance().isVpnConnected()) {
                MainActivity.getInstance();
                MainActivity.vpnRestarting = true;
                MainActivity.getInstance().stopVpn();
            }
        }

        NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels every notification of this app, not only call ones.
        manager.cancelAll();

        stopSelf();
    }
}

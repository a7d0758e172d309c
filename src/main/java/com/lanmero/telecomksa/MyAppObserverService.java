/*
 * Hosts the SIP engine while the user is logged in and forwards its events to MainActivity's
 * handler. onStartCommand reads the stored login status, creates or reuses the CallStateManager,
 * and either initializes or attaches its SipEngine, keeping the start intent. The engine's
 * callbacks then arrive here. Call state changes go to the handler as message 2. Registration
 * results are turned into a readable message plus a REGD/UNREGD/"v" status on CallStateManager and
 * sent as message 5.
 */
package com.lanmero.telecomksa;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.lanmero.telecomksa.model.RegistrationStatus;
import com.lanmero.telecomksa.sip.core.CallStateManager;
import com.lanmero.telecomksa.sip.core.SipCall;
import com.lanmero.telecomksa.sip.core.SipEngine;
import com.lanmero.telecomksa.sip.core.SipEventListener;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

public class MyAppObserverService extends Service implements Handler.Callback, SipEventListener {

    private static MyAppObserverService instance = null;

    public static SipCall currentCall = null;

    private CallStateManager sipManager = null;
    public SipEngine sipEngine = null;

    private SharedPreferences pref = null;
    private Intent startIntent = null;

    @Override
    public void onCallState(SipCall call) {

        CallInfo ci = null;
        try {
            // If getInfo throws, the handler still gets message 2 with a null CallInfo, and
            // currentCall is left as it is.
            ci = call.getInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (MainActivity.handler != null) {
            Message.obtain(MainActivity.handler, 2, ci).sendToTarget();
        }

        if (ci != null && ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            currentCall = null;
        }
    }

    @Override
    public void onRegistrationState(pjsip_status_code statusCode, String reason, int accountState) {
        String title = "";
        if (accountState == 0) {
            title += "Unregistration";
        } else {
            title += "Registration";
        }
        String message = "";

        // Any 2xx code counts as success: with accountState 1 and code 200, 200 / 100 is 2, giving
        // "Registration successful", which below sets REGD.
        if ((statusCode.swigValue() / 100) == 2) {
            message = title + " successful";
        } else {
            // A timeout becomes the bare text "408", which below is treated like a successful
            // unregistration and sets UNREGD.
            if (statusCode.swigValue() == (pjsip_status_code.PJSIP_SC_REQUEST_TIMEOUT.swigValue())) {
                message = "408";
            } else if (statusCode.swigValue() == (pjsip_status_code.PJSIP_SC_PRECONDITION_FAILURE.swigValue()) ||
                    (reason != null && reason.equalsIgnoreCase("call Limit exceeded."))) {
                message = title + reason;
            } else if (statusCode.swigValue() == (pjsip_status_code.PJSIP_SC_FORBIDDEN.swigValue())) {
                // As in the branch above, title and reason are joined with no separator: a 403
                // with reason "Forbidden" gives "RegistrationForbidden".
                message = title + reason;
            } else {
                message = title + " failed: " + reason;
            }
        }

        RegistrationStatus rs = new RegistrationStatus();
        rs.setMessage(message);
        String tempStatusCode = statusCode.swigValue() + "";
        if (tempStatusCode != null) {
            rs.setStatusCode(tempStatusCode);
        }

        Log.e("regstate", "================>>>>>>" + rs.getMessage());


        // The action is copied before the reset further down, so the first registration result
        // after a start carries "from_login_activity" or "dont_call_app_init", and later ones
        // carry "-".
        if (this.startIntent != null && this.startIntent.getAction() != null) {
            rs.setAction(this.startIntent.getAction());
        }

        Message msgObject = null;
        // Both branches build the same message 5, so it is created whenever the handler exists, in
        // the foreground or not.
        if (MainActivity.getInstance() != null && MainActivity.getInstance().isInForeground()) {
            if (MainActivity.handler != null) {
                msgObject = Message.obtain(MainActivity.handler, 5, rs);
            }
        } else if (MainActivity.handler != null) {
            msgObject = Message.obtain(MainActivity.handler, 5, rs);
        }

        // Only these three exact texts are tested; every other message, including each failure,
        // sets the status "v".
        if (message.equals("Registration successful")) {

            CallStateManager.getInstance().setRegistrationStatus("REGD");
        } else if (message.equals("Unregistration successful") || message.equals("408")) {

            CallStateManager.getInstance().setRegistrationStatus("UNREGD");

        } else {

            CallStateManager.getInstance().setRegistrationStatus("v");
        }

        if (this.startIntent != null && this.startIntent.getAction() != null) {
            if (this.startIntent.getAction().equals("dont_call_app_init")) {
                this.startIntent.setAction("-");
            } else if (this.startIntent.getAction().equals("from_login_activity")) {
                this.startIntent.setAction("-");
            }
        }

        // Sent last, after CallStateManager's status and the intent action have been updated.
        if (msgObject != null)
            msgObject.sendToTarget();

    }

    @Override
    public boolean handleMessage(Message msg) {
        if (MainActivity.handler != null) {
            Message.obtain(MainActivity.handler, msg.what, msg.obj)
                    .sendToTarget();
        }
        return true;
    }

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

        this.startIntent = intent;
        pref = getSharedPreferences(
                "app_logout_settings", Context.MODE_PRIVATE);

        String status = "";

        if (pref.contains("app_logout_status")) {
            status = pref.getString("app_logout_status", "");
        }

        // A missing key leaves status empty, so the service then does nothing: it is neither
        // initialized nor stopped.
        if (status.equals("logged_in")) {

            if (CallStateManager.getInstance() != null) {

                if (intent.getAction() != null && intent.getAction().equals("restarting_service_using_alaram_manager")) {
                    // A restart by the alarm manager leaves the running engine as it is.
                } else {

                    instance = this;
                    MainActivity.loginInProgress = false;

                    sipManager = CallStateManager.getInstance();
                    sipManager.setServiceStarted(true);
                    sipEngine = sipManager.getSipEngine();

                    // Only these two actions touch the engine; any other action only updates the
                    // service's flags and references.
                    if ("from_login_activity".equals(intent.getAction())) {
                        sipEngine.init(this, getFilesDir().getAbsolutePath());

                    } else if ("dont_call_app_init".equals(intent.getAction())) {
                        sipEngine.attach(this);

                    }
                }
            } else if (CallStateManager.getInstance() == null) {


                // With no CallStateManager yet, one is created and the engine is initialized
                // whatever the action, even if initialize returns false.
                sipManager = new CallStateManager();
                if (sipManager.initialize()) {

                    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {

                        try {
                            Thread.sleep(0);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                }

                instance = this;
                MainActivity.loginInProgress = false;
                sipManager.setServiceStarted(true);
                sipEngine = sipManager.getSipEngine();
                sipEngine.init(this, getFilesDir().getAbsolutePath());

            }

        } else if (status.equals("logged_out")) {

            stopSelf();

        }

        // START_NOT_STICKY: if the process is killed, the system does not restart this service by
        // itself.
        return Service.START_NOT_STICKY;
    }


}

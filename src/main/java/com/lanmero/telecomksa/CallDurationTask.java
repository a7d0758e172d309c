/*
 * Ends a call's bookkeeping off the main thread: doInBackground takes the CallInfo passed to
 * execute, measureCallDuration sends its connected seconds to the dialpad, clears
 * MainActivity.activeCall and marks CallStateManager idle and not in a call, and onPostExecute
 * hands the "ok" result to finishTask.
 */
package com.lanmero.telecomksa;

import android.content.Context;
import android.os.AsyncTask;

import com.lanmero.telecomksa.dialpad.DialpadFragment;
import com.lanmero.telecomksa.sip.core.CallStateManager;

import org.pjsip.pjsua2.CallInfo;

public class CallDurationTask extends AsyncTask {

    public int callCount = 0;
    private Context context;

    public CallDurationTask(Context context) {
        this.context = context;
    }

    /**
     * Reads only infos[0]. A call that never connected (0 seconds) leaves the dialpad's duration
     * unchanged, but the call state is still reset.
     */
    protected String measureCallDuration(CallInfo... infos) {

        int connectedSeconds = infos[0].getConnectDuration().getSec();

        if (connectedSeconds > 0) {

            DialpadFragment.getInstance().updateCallDuration(connectedSeconds);

        }

        if (MainActivity.activeCall != null) {

            MainActivity.activeCall = null;

        }

        CallStateManager sipManager = CallStateManager.getInstance();
        if (sipManager != null) {
            sipManager.setInCall(false);
            sipManager.setIdle(true);
        }
        return "ok";
    }

    protected void finishTask(String result) {
        super.onPostExecute(result);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return measureCallDuration((CallInfo) params[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        finishTask((String) result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}

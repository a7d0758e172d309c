/*
 * Subclasses the pjsua2 Account to forward its events. Registration results go to
 * SipEngine.listener, and incoming calls go to the shared current-call fields and the engine's
 * message handler. Each forward is skipped when SipEngine has not attached its listener or
 * handler.
 */
package com.lanmero.telecomksa.sip.core;

import android.os.Message;

import com.lanmero.telecomksa.MainActivity;
import com.lanmero.telecomksa.MyAppObserverService;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnRegStateParam;

/**
 * The SIP account. Registration results go to the engine's listener, and an incoming call becomes
 * the active call and is handed on as message 1.
 */
public class SipAccount extends Account {

    private int sipMethod, sipCipher, sipKeySize, sipProtocol;
    private int rtpProtocol, rtpCipher, rtpKeySize, rtpMethod;

    public void setSipEncryption(int method, int cipher, int keySize, int protocol) {
        sipMethod = method;
        sipCipher = cipher;
        sipKeySize = keySize;
        sipProtocol = protocol;
    }

    /**
     * The parameter order differs from setSipEncryption: protocol comes first and method last.
     */
    public void setRTPEncryption(int protocol, int cipher, int keySize, int method) {
        rtpProtocol = protocol;
        rtpCipher = cipher;
        rtpKeySize = keySize;
        rtpMethod = method;
    }

    @Override
    public void onRegState(OnRegStateParam prm) {
        // A 2xx answer with no expiration confirms an unregistration; anything else answers a
        // registration.
        boolean unregistered = prm.getCode().swigValue() / 100 == 2 && prm.getExpiration() == 0;
        // Example: code 200 with expiration 0 gives accountState 0. Code 200 with a nonzero
        // expiration, or a 401, gives 1.
        if (SipEngine.listener != null) {
            SipEngine.listener.onRegistrationState(prm.getCode(), prm.getReason(), unregistered ? 0 : 1);
        }
    }

    @Override
    public void onIncomingCall(OnIncomingCallParam prm) {
        SipCall call = new SipCall(this, prm.getCallId());
        MyAppObserverService.currentCall = call;
        MainActivity.activeCall = call;
        if (SipEngine.messageHandler != null) {
            // Sent as what=1 with the CallInfo as obj, and delivered on the main looper to the
            // listener's Handler.Callback.
            Message.obtain(SipEngine.messageHandler, 1, call.getInfo()).sendToTarget();
        }
    }
}

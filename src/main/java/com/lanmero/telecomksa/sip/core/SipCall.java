/*
 * Wraps a pjsua2 Call so that state changes reach SipEngine.listener, and finds the active audio
 * stream by scanning the call's media.
 */
package com.lanmero.telecomksa.sip.core;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsua_call_media_status;

/**
 * A call of the account; each state change goes to the engine's listener.
 */
public class SipCall extends Call {

    public SipCall(Account account, int callId) {
        super(account, callId);
    }

    /**
     * The call's active audio stream, or null while there is none.
     */
    public AudioMedia getAudioMedia() {
        CallInfo info = getInfo();
        // Returns the first media entry that is both audio and active; its index i is what the
        // Call.getAudioMedia(int) overload expects.
        for (int i = 0; i < info.getMedia().size(); i++) {
            CallMediaInfo media = info.getMedia().get(i);
            if (media.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO
                    && media.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) {
                return getAudioMedia(i);
            }
        }
        return null;
    }

    @Override
    public void onCallState(OnCallStateParam prm) {
        // Nothing is forwarded while no listener is attached.
        if (SipEngine.listener != null) {
            SipEngine.listener.onCallState(this);
        }
    }
}

// Stand-in for the pjsua2 SIP stack.
package org.pjsip.pjsua2;

/**
 * A call through StandInSwitch. Every change is reported later through onCallState, on the main
 * looper. After delete() no new callbacks arrive, but getInfo() still gives the last state.
 */
public class Call {

    final Account acc;
    StandInSwitch.Leg leg;
    final AudioMedia audioMedia = new AudioMedia();

    /** With the id given to onIncomingCall this object takes over that incoming call. */
    public Call(Account acc, int callId) {
        this.acc = acc;
        StandInSwitch.bind(this, callId);
    }

    public void makeCall(String dstUri, CallOpParam prm) {
        StandInSwitch.makeCall(this, dstUri);
    }

    /** 1xx gives EARLY, 2xx (or no code) CONFIRMED, anything else rejects the call. */
    public void answer(CallOpParam prm) {
        StandInSwitch.answerLocal(this, prm.getStatusCode());
    }

    /** Ends the call with the status code of prm (603 Decline when none is set). */
    public void hangup(CallOpParam prm) {
        StandInSwitch.hangupLocal(this, prm.getStatusCode());
    }

    public void setHold(CallOpParam prm) {
        StandInSwitch.setMedia(this, pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE,
                pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD);
    }

    /** Only the unhold flag has an effect: held media becomes active again. */
    public void reinvite(CallOpParam prm) {
        if ((prm.getOpt().getFlag() & pjsua_call_flag.PJSUA_CALL_UNHOLD.swigValue()) != 0) {
            StandInSwitch.setMedia(this, pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD,
                    pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE);
        }
    }

    public CallInfo getInfo() {
        return StandInSwitch.info(this);
    }

    /** The call's audio, or null while the call has no media. */
    public AudioMedia getAudioMedia(int medIdx) {
        return StandInSwitch.info(this).getMedia().get(0).getStatus()
                == pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE ? null : audioMedia;
    }

    /** Ends a call still in progress without a callback and stops further callbacks. */
    public void delete() {
        StandInSwitch.release(this);
    }

    public void onCallState(OnCallStateParam prm) {
    }
}

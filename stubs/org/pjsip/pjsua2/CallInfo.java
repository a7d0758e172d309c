// Stand-in for the pjsua2 SIP stack.
package org.pjsip.pjsua2;

/** A snapshot of a call, taken when Call.getInfo() is called. */
public class CallInfo {

    private final pjsip_inv_state state;
    private final pjsip_status_code lastStatusCode;
    private final String lastReason;
    private final String remoteUri;
    private final TimeVal connectDuration;
    private final CallMediaInfoVector media = new CallMediaInfoVector();

    CallInfo(pjsip_inv_state state, pjsip_status_code lastStatusCode, String lastReason, String remoteUri,
             int connectSec, pjsua_call_media_status mediaStatus) {
        this.state = state;
        this.lastStatusCode = lastStatusCode;
        this.lastReason = lastReason;
        this.remoteUri = remoteUri;
        this.connectDuration = new TimeVal(connectSec);
        media.add(new CallMediaInfo(mediaStatus, pjmedia_type.PJMEDIA_TYPE_AUDIO));
    }

    public pjsip_inv_state getState() {
        return state;
    }

    public pjsip_status_code getLastStatusCode() {
        return lastStatusCode;
    }

    public String getLastReason() {
        return lastReason;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public TimeVal getConnectDuration() {
        return connectDuration;
    }

    public CallMediaInfoVector getMedia() {
        return media;
    }
}

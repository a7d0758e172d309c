// Stand-in for the pjsua2 SIP stack.
package org.pjsip.pjsua2;

public class CallMediaInfo {

    private final pjsua_call_media_status status;
    private final pjmedia_type type;

    CallMediaInfo(pjsua_call_media_status status, pjmedia_type type) {
        this.status = status;
        this.type = type;
    }

    public pjsua_call_media_status getStatus() {
        return status;
    }

    public pjmedia_type getType() {
        return type;
    }
}

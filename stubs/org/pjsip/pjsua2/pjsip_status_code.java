// Stand-in for the pjsua2 SIP stack.
package org.pjsip.pjsua2;

public enum pjsip_status_code {
    PJSIP_SC_TRYING(100, "Trying"),
    PJSIP_SC_RINGING(180, "Ringing"),
    PJSIP_SC_PROGRESS(183, "Session Progress"),
    PJSIP_SC_OK(200, "OK"),
    PJSIP_SC_FORBIDDEN(403, "Forbidden"),
    PJSIP_SC_REQUEST_TIMEOUT(408, "Request Timeout"),
    PJSIP_SC_PRECONDITION_FAILURE(412, "Precondition Failure"),
    PJSIP_SC_SERVICE_UNAVAILABLE(503, "Service Unavailable"),
    PJSIP_SC_DECLINE(603, "Decline");

    private final int value;
    /** The SIP reason phrase, used as the reason of results the stand-in produces. */
    final String reason;

    pjsip_status_code(int value, String reason) {
        this.value = value;
        this.reason = reason;
    }

    public int swigValue() {
        return value;
    }

    public static pjsip_status_code swigToEnum(int value) {
        for (pjsip_status_code c : values()) {
            if (c.value == value) {
                return c;
            }
        }
        throw new IllegalArgumentException("No pjsip_status_code with value " + value);
    }
}

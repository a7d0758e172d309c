// Stand-in for the pjsua2 SIP stack.
package org.pjsip.pjsua2;

public class TimeVal {

    private final int sec;

    TimeVal(int sec) {
        this.sec = sec;
    }

    public int getSec() {
        return sec;
    }
}

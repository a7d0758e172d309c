// Stand-in for the pjsua2 SIP stack.
package org.pjsip.pjsua2;

/** Keeps the levels it is given; no sound flows. */
public class AudioMedia {

    private float txLevel = 1f;
    private float rxLevel = 1f;

    public void adjustTxLevel(float level) {
        txLevel = level;
    }

    public void adjustRxLevel(float level) {
        rxLevel = level;
    }
}

// Stand-in for the pjsua2 SIP stack.
package org.pjsip.pjsua2;

/**
 * Keeps the levels it is given; no sound flows. As in pjsua2, rx is what the bridge passes into this
 * port (for a call's media, what the far end hears) and tx is what the port gives the bridge.
 */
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

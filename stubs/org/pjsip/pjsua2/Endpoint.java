// Stand-in for the pjsua2 SIP stack.
package org.pjsip.pjsua2;

public class Endpoint {

    private final AudDevManager audDevManager = new AudDevManager();

    public void libCreate() {
    }

    public void libInit(EpConfig epConfig) {
    }

    public void libStart() {
    }

    public AudDevManager audDevManager() {
        return audDevManager;
    }
}

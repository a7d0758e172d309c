// Stand-in for the pjsua2 SIP stack.
package org.pjsip.pjsua2;

public class AccountRegConfig {

    String registrarUri;

    public void setRegistrarUri(String registrarUri) {
        this.registrarUri = registrarUri;
    }
}

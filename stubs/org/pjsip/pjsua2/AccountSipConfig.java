// Stand-in for the pjsua2 SIP stack.
package org.pjsip.pjsua2;

public class AccountSipConfig {

    private StringVector proxies = new StringVector();
    private final AuthCredInfoVector authCreds = new AuthCredInfoVector();

    public StringVector getProxies() {
        return proxies;
    }

    public void setProxies(StringVector proxies) {
        this.proxies = proxies;
    }

    public AuthCredInfoVector getAuthCreds() {
        return authCreds;
    }
}

// Stand-in for the pjsua2 SIP stack.
package org.pjsip.pjsua2;

public class Account {

    /** Registers with the registrar of the config, if it has one; the result arrives as onRegState. */
    public void create(AccountConfig cfg) throws Exception {
        StandInSwitch.register(this, cfg);
    }

    /** Unregisters without a callback and ends the calls of this account. */
    public void delete() {
        StandInSwitch.unregister(this);
    }

    public void onRegState(OnRegStateParam prm) {
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }
}

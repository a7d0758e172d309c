// Stand-in for the pjsua2 SIP stack.
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class AuthCredInfoVector {

    final ArrayList<AuthCredInfo> items = new ArrayList<AuthCredInfo>();

    public void add(AuthCredInfo info) {
        items.add(info);
    }
}

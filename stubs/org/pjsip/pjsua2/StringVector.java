// Stand-in for the pjsua2 SIP stack.
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class StringVector {

    private final ArrayList<String> items = new ArrayList<String>();

    public int size() {
        return items.size();
    }

    public void clear() {
        items.clear();
    }

    public void add(String s) {
        items.add(s);
    }

    /** Empties the vector. */
    public void delete() {
        items.clear();
    }
}

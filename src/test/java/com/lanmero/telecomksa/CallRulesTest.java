/*
 * Checks how a typed number is reshaped on its way to the call screen and the switch. Three
 * spellings of one number are dialled in turn. Each one's "phno" extra and the normalized number
 * in its call log entry are compared. The last call screen is then opened so the dialled SIP URI
 * can be read, and the dialpad's private stripSymbols method is tried on several separators.
 */
package com.lanmero.telecomksa;

import android.content.Intent;

import com.lanmero.telecomksa.dialpad.DialpadFragment;
import com.lanmero.telecomksa.model.CallLogEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.StandInSwitch;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;

@RunWith(HostRunner.class)
public class CallRulesTest {

    /** The saved switch port "0" registers and dials at 5060. */
    @Test
    public void dialledNumberFormsAndPortZero() throws Exception {
        MainActivity main = CallsTest.start("0");
        // Each pair is {typed, expected "phno"}. A leading "+" is dropped and "0044-1234" loses
        // only its dash, keeping the "00" prefix.
        String[][] forms = {{"+441234", "441234"}, {"0044-1234", "00441234"}, {"441234", "441234"}};
        Intent intent = null;
        for (String[] form : forms) {
            intent = CallsTest.dial(main, form[0]);
            assertEquals(form[1], intent.getStringExtra("phno"));
            // All three spellings normalize to the same "00441234", so the log groups them as one
            // number.
            assertEquals("00441234", ((CallLogEntry) intent.getSerializableExtra("call_log")).getNormalizedNumber());
        }
        // After the loop, intent is the third form's call, so the URI below carries "441234".
        CallsTest.show(intent);
        assertEquals("sip:441234@127.0.0.1:5060", StandInSwitch.lastDialedUri());
        // Every one of these separators is removed, leaving "4412".
        for (String number : new String[]{"+4412", "44-12", "44_12", "44!12", "44@12", "44%12"}) {
            assertEquals("4412", ReflectionHelpers.callInstanceMethod(DialpadFragment.getInstance(), "stripSymbols",
                    ClassParameter.from(String.class, number)));
        }
    }
}

package com.lanmero.telecomksa;

import android.content.Intent;

import com.lanmero.telecomksa.database.CallLogDatabase;
import com.lanmero.telecomksa.dialpad.DialpadFragment;
import com.lanmero.telecomksa.model.CallLogEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.StandInSwitch;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(HostRunner.class)
public class CallRulesTest {

    /** The saved switch port "0" registers and dials at 5060. */
    @Test
    public void dialledNumberFormsAndPortZero() throws Exception {
        MainActivity main = CallsTest.start("0");
        String[][] forms = {{"+441234", "441234"}, {"0044-1234", "00441234"}, {"441234", "441234"}};
        Intent intent = null;
        for (String[] form : forms) {
            intent = CallsTest.dial(main, form[0]);
            assertEquals(form[1], intent.getStringExtra("phno"));
            assertEquals("00441234", ((CallLogEntry) intent.getSerializableExtra("call_log")).getNormalizedNumber());
        }
        CallsTest.show(intent);
        assertEquals("sip:441234@127.0.0.1:5060", StandInSwitch.lastDialedUri());
        for (String number : new String[]{"+4412", "44-12", "44_12", "44!12", "44@12", "44%12"}) {
            assertEquals("4412", ReflectionHelpers.callInstanceMethod(DialpadFragment.getInstance(), "stripSymbols",
                    ClassParameter.from(String.class, number)));
        }
    }

    @Test
    public void callLogDatabase() {
        CallLogDatabase db = new CallLogDatabase(Host.app());
        db.open();
        String[] rows = {"1001 0044 01/02/2024 1000", "1001 0044 01/02/2024 3000", "1002 0044 02/02/2024 5000",
                "1001 0033 01/02/2024 2000"};
        for (String row : rows) {
            String[] v = row.split(" ");
            CallLogEntry e = new CallLogEntry();
            e.setUsername(v[0]);
            e.setNormalizedNumber(v[1]);
            e.setDate(v[2]);
            e.setTimestamp(Long.parseLong(v[3]));
            db.insertCallLog(e);
        }
        List<CallLogEntry> day = db.getCallLogs("0044", "01/02/2024");
        assertEquals(2, day.size());
        assertEquals(3000, day.get(0).getTimestamp());
        CallLogEntry last = db.getLastCallLog("1001");
        assertEquals(3000, last.getTimestamp());
        assertNull(db.getLastCallLog("' OR 1=1 --"));
        last.setCallStatus(42);
        db.updateCallLog(last);
        List<CallLogEntry> all = db.getAllCallLogs();
        assertEquals(5000, all.get(0).getTimestamp());
        assertEquals(42, all.get(1).getCallStatus());
        assertEquals(0, all.get(2).getCallStatus());
        db.close();
        db.release();
    }
}

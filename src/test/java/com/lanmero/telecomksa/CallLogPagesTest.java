/*
 * Robolectric tests of the call-log page and the detail screen it opens. Each test saves calls
 * straight into CallLogDatabase with chosen numbers, names, dates and timestamps, then launches
 * MainActivity. The tests check the list order, the reload broadcast, the extras a row tap sends,
 * and what CallLog_ViewActivity shows and dials. TODAY uses the same dd/MM/yyyy form as
 * CallLogEntry dates, so the saved calls match the current day.
 */
package com.lanmero.telecomksa;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.lanmero.telecomksa.database.CallLogDatabase;
import com.lanmero.telecomksa.model.CallLogEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.pjsip.pjsua2.StandInSwitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class CallLogPagesTest {

    private static final String TODAY = new SimpleDateFormat("dd/MM/yyyy").format(new Date());

    /** A finished outgoing call, saved as the dialpad saves it. */
    private static void saveCall(String number, String name, String date, long timestamp) {
        CallLogEntry entry = new CallLogEntry();
        entry.setNumber(number);
        // Prefixing "00" lets the tests check that contact_phnumber_withzeros carries the
        // normalized number; for example, 1003 becomes 001003.
        entry.setNormalizedNumber("00" + number);
        entry.setName(name);
        entry.setDate(date);
        entry.setTimestamp(timestamp);
        CallLogDatabase database = new CallLogDatabase(Host.app());
        database.open();
        database.insertCallLog(entry);
        database.close();
        database.release();
    }

    private static ListView page(MainActivity main) {
        return (ListView) main.findViewById(R.id.calllogs_listview);
    }

    /**
     * Calls updateContactInfo by reflection to see how a given name is displayed, without going
     * through a row tap.
     */
    private static String showName(CallLog_ViewActivity detail, String name) {
        ReflectionHelpers.callInstanceMethod(detail, "updateContactInfo", ClassParameter.from(String.class, "1003"),
                ClassParameter.from(String.class, name), ClassParameter.from(String.class, TODAY));
        return Host.text(detail, R.id.nametextview);
    }

    /** Taps a row of the call-log page and opens the screen it starts. */
    private static CallLog_ViewActivity openRow(MainActivity main, int position) {
        page(main).performItemClick(null, position, position);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Reports the started screen's component as the top task before that screen is built.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = intent.getComponent();
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        return Robolectric.buildActivity(CallLog_ViewActivity.class, intent).setup().get();
    }

    @Test
    public void callLogPageListsNewestFirstAndReloadsOnRequest() throws Exception {
        Host.servers();
        ContactsTest.deviceContacts();
        saveCall("1002", "", TODAY, 1000);
        saveCall("1003", "", TODAY, 2000);
        MainActivity main = Host.launch();
        // Timestamp 2000 is newer than 1000, so 1003 comes first.
        assertEquals(2, page(main).getAdapter().getCount());
        assertEquals("1003", ((CallLogEntry) page(main).getAdapter().getItem(0)).getNumber());

        saveCall("1004", "", TODAY, 3000);
        // The Updation=true extra is required, since the fragment ignores the broadcast without
        // it. Host.idle lets the delivery run before the count is checked.
        LocalBroadcastManager.getInstance(main).sendBroadcast(
                new Intent("com.lanmero.telecomksa.CallLogsActivity.REQUEST_UPDATE").putExtra("Updation", true));
        Host.idle();
        assertEquals(3, page(main).getAdapter().getCount());

        // After the reload the order is 1004, 1003, 1002, so row 1 is 1003, and its empty name
        // falls back to the number for contact_name.
        page(main).performItemClick(null, 1, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("1003", intent.getStringExtra("contact_number"));
        assertEquals(TODAY, intent.getStringExtra("date"));
        assertEquals("1003", intent.getStringExtra("contact_name"));
        assertEquals("001003", intent.getStringExtra("contact_phnumber_withzeros"));
    }

    /** Also filterCallLogs: another day or another number stays out of the list. */
    @Test
    public void callLogDetailShowsTheDayAndPlacesTheCall() throws Exception {
        Host.servers();
        ContactsTest.deviceContacts();
        ContactsTest.addContact("Joanna", "1002", Phone.TYPE_MOBILE, null);
        saveCall("1002", "Joanna", "01/01/2000", 1000);
        saveCall("1003", "", TODAY, 2000);
        saveCall("1002", "Joanna", TODAY, 3000);
        Host.savedLogin("100", "1001", "pass1001");
        MainActivity main = Host.launch();

        // Row 0 is today's call to 1002 (timestamp 3000). The detail lists one call because the
        // 1000 entry has another date and the 1003 entry another number.
        CallLog_ViewActivity detail = openRow(main, 0);
        assertEquals("Joanna", Host.text(detail, R.id.nametextview));
        assertEquals(1, ((ListView) detail.findViewById(R.id.callLog_listview)).getAdapter().getCount());
        // Before services run, tapping call shows the main screen's current status text in a
        // snackbar.
        String status = Host.text(main, R.id.text_readycall);
        detail.findViewById(R.id.callImageview).performClick();
        Host.idle();
        assertEquals(status, Host.text(detail, R.id.snackbar_text));

        Host.runServices();
        Host.await(() -> Host.text(main, R.id.text_readycall).equals("Ready to Call"));
        detail.findViewById(R.id.callImageview).performClick();
        Host.idle();
        Intent call = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals("1002", call.getStringExtra("phno"));
        // The tap also added a row to the page, so the expected count is four.
        assertEquals(4, page(main).getAdapter().getCount());
        Robolectric.buildActivity(Call_activity.class, call).setup();
        // Building Call_activity with the started intent makes it dial; the wait ends once a URI
        // has been dialed, and that URI must be for 1002.
        Host.await(() -> StandInSwitch.lastDialedUri() != null);
        assertTrue(StandInSwitch.lastDialedUri(), StandInSwitch.lastDialedUri().startsWith("sip:1002@"));
    }

    @Test
    public void unknownContactTextWhenTheNameIsTheNumberOrMissing() throws Exception {
        Host.servers();
        ContactsTest.deviceContacts();
        saveCall("1003", "", TODAY, 1000);
        CallLog_ViewActivity detail = openRow(Host.launch(), 0);
        // The empty name became "1003" in the extras, and a name equal to the number shows as
        // Unknown.
        assertEquals("Unknown", Host.text(detail, R.id.nametextview));
        assertEquals("Ann", showName(detail, "Ann"));
        // A null name also shows Unknown, while a real name is shown as given.
        assertEquals("Unknown", showName(detail, null));
    }
}

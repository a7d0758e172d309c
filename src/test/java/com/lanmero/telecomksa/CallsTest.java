/*
 * Drives the app's calling paths end to end on the host: dialpad editing, outgoing and incoming
 * calls, in-call buttons, ending the task from recents, and network loss. The static helpers at
 * the top are shared with the other test classes. The order of calls is start, then dial, then
 * show (or answered, which does all three), and then StandInSwitch events followed by Host.idle so
 * the app sees them. logs, media and dialog read back what the app stored or showed. The static
 * field shown lets a test finish the call screen's lifecycle after show returns.
 */
package com.lanmero.telecomksa;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmero.telecomksa.database.CallLogDatabase;
import com.lanmero.telecomksa.model.CallLogEntry;
import com.lanmero.telecomksa.sip.core.SipCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.StandInSwitch;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsua_call_media_status;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.pjsip.pjsua2.pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE;
import static org.pjsip.pjsua2.pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class CallsTest {

    /** A registered start of user 1001 with the saved switch port: services running, "Ready to Call". */
    static MainActivity start(String port) throws Exception {
        // A static that the JVM keeps from earlier tests; it is cleared here, before Host.servers
        // resets the others.
        Call_activity.currentHandler = null;
        Host.servers();
        Host.savedLogin("100", "1001", "pass1001");
        // Written after savedLogin, which stores "5060", so the port passed in replaces it.
        Host.app().getSharedPreferences("appsettings", Context.MODE_PRIVATE).edit().putString("switch_port", port).commit();
        MainActivity main = Host.launch();
        Host.runServices();
        // Registration completes on network threads, so the label is polled rather than read once.
        Host.await(() -> Host.text(main, R.id.text_readycall).equals("Ready to Call"));
        return main;
    }

    /** Types the number and presses call; returns the call screen's intent. */
    static Intent dial(MainActivity main, String number) {
        ((EditText) main.findViewById(R.id.edit_num)).setText(number);
        main.findViewById(R.id.btn_calllayout).performClick();
        // Robolectric only records the start; the returned intent is what show later opens.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** The call screen that show opened, to move it through its lifecycle. */
    static ActivityController<Call_activity> shown;

    /** Opens the call screen as Android would, its window shown (the window manager's part). */
    static Call_activity show(Intent intent) {
        shown = Robolectric.buildActivity(Call_activity.class, intent).setup();
        Call_activity call = shown.get();
        ReflectionHelpers.callInstanceMethod(call.getWindow().getDecorView().getViewRootImpl(),
                "dispatchAppVisibility", ClassParameter.from(boolean.class, true));
        // Runs the work the now-visible window posted to the main looper.
        Host.idle();
        return call;
    }

    /**
     * Dials a fixed number, opens its call screen, has the switch answer, and idles so the answer
     * reaches the screen.
     */
    static Call_activity answered(MainActivity main) {
        Call_activity call = show(dial(main, "441234567"));
        StandInSwitch.answer();
        Host.idle();
        return call;
    }

    /**
     * Opens a new database handle each time and closes and releases it before returning. The tests
     * read index 0 as the call just made.
     */
    static List<CallLogEntry> logs() {
        CallLogDatabase db = new CallLogDatabase(Host.app());
        db.open();
        List<CallLogEntry> all = db.getAllCallLogs();
        db.close();
        db.release();
        return all;
    }

    static pjsua_call_media_status media(SipCall sip) {
        // Idling first lets the hold or unhold request finish before the status of the first media
        // stream is read.
        Host.idle();
        return sip.getInfo().getMedia().get(0).getStatus();
    }

    static String dialog() {
        // Reads the message of whichever dialog Robolectric saw shown last.
        Dialog d = ShadowDialog.getLatestDialog();
        return ((TextView) d.findViewById(R.id.dialogmessage_textview)).getText().toString();
    }

    @Test
    public void dialpadKeys() throws Exception {
        MainActivity main = start("5060");
        EditText field = (EditText) main.findViewById(R.id.edit_num);
        field.setText("123");
        // Each pair is {cursor position, key}. The trace runs on "123": 9 at 0 gives "9123", # at
        // 2 gives "91#23", and a long press on 0 at 5 appends "+". The cursor ends one past each
        // insert.
        int[][] keys = {{0, R.id.btn_9}, {2, R.id.btn_hash}, {5, R.id.btn_0}};
        String[] texts = {"9123", "91#23", "91#23+"};
        for (int i = 0; i < keys.length; i++) {
            field.setSelection(keys[i][0]);
            if (i < 2) {
                main.findViewById(keys[i][1]).performClick();
            } else {
                main.findViewById(keys[i][1]).performLongClick();
            }
            assertEquals(texts[i], field.getText().toString());
            assertEquals(keys[i][0] + 1, field.getSelectionStart());
        }
        // The cursor sits at 6, so backspace removes the "+".
        main.findViewById(R.id.btn_backspace).performClick();
        assertEquals("91#23", field.getText().toString());
        main.findViewById(R.id.btn_backspace).performLongClick();
        // After a long backspace, pressing call shows the snackbar instead of starting a call.
        main.findViewById(R.id.btn_calllayout).performClick();
        Host.idle();
        assertEquals("Please Enter PhoneNumber along with Country code", Host.text(main, R.id.snackbar_text));
        // past 15 characters the cursor stays one before the end
        field.setText("123456789012345");
        field.setSelection(15);
        main.findViewById(R.id.btn_star).performClick();
        assertEquals("123456789012345*", field.getText().toString());
        // At 16 characters the cursor is 15, not 16.
        assertEquals(15, field.getSelectionStart());
    }

    @Test
    public void outgoingCall() throws Exception {
        MainActivity main = start("5060");
        Intent intent = dial(main, "+441234567");
        // The log entry exists as soon as call is pressed, before the call screen opens, and keeps
        // the "+" as typed.
        assertEquals("+441234567", logs().get(0).getNumber());
        Call_activity call = show(intent);
        // In the URI the "+" is gone and the port is the saved 5060.
        assertEquals("sip:441234567@127.0.0.1:5060", StandInSwitch.lastDialedUri());
        assertEquals("Ringing", Host.text(call, R.id.text_callstatus));
        StandInSwitch.answer();
        Host.idle();
        assertEquals("Call Answered", Host.text(call, R.id.text_callstatus));
        // the ticks start when the shown timer is laid out, a frame after the answer
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3725500));
        // 3725500 ms is 1 h 2 min 5.5 s, so the 0.5 s margin covers the frame's delay and the
        // timer shows 01:02:05.
        assertEquals("01:02:05", Host.text(call, R.id.chronometer));
        call.onBackPressed();
        // Back does not end the call; it asks first, and cancel below keeps the call going.
        assertEquals("End Call:\nDo You Want to End this Call?", dialog());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogcancel_button).performClick();
        call.findViewById(R.id.endcallimageview).performClick();
        // The saved duration, 3725 s, matches the timer. It is written off the main thread, so it
        // is polled.
        Host.await(() -> logs().get(0).getCallDuration() == 3725);
        assertTrue(call.isFinishing());
        main.findViewById(R.id.btn_calllayout).performClick();
        // After the call ends, pressing call again leaves the last dialled number in the field.
        assertEquals("+441234567", Host.text(main, R.id.edit_num));
    }

    @Test
    public void inCallControls() throws Exception {
        MainActivity main = start("5060");
        Call_activity call = answered(main);
        SipCall sip = MainActivity.activeCall;
        call.findViewById(R.id.mutebutton_layout).performClick();
        // Muting is seen as a receive level of 0 on the call's audio media.
        assertEquals(0f, (float) ReflectionHelpers.getField(sip.getAudioMedia(), "rxLevel"), 0f);
        call.findViewById(R.id.mutebutton_layout).performClick();
        call.findViewById(R.id.speakerbuttton_layout).performClick();
        assertTrue(((AudioManager) call.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        call.findViewById(R.id.holdbutton_layout).performClick();
        assertEquals(PJSUA_CALL_MEDIA_LOCAL_HOLD, media(sip));
        call.findViewById(R.id.holdbutton_layout).performClick();
        assertEquals(PJSUA_CALL_MEDIA_ACTIVE, media(sip));
        // A phone-state broadcast of OFFHOOK puts the SIP call on local hold.
        Host.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        assertEquals(PJSUA_CALL_MEDIA_LOCAL_HOLD, media(sip));
        call.findViewById(R.id.adduserbutton_layout).performClick();
        // The add-contact button opens the system contact insert screen for a result.
        assertEquals(ContactsContract.Intents.Insert.ACTION, shadowOf(call).getNextStartedActivityForResult().intent.getAction());
        StandInSwitch.hangUp(403, "Call Limit Exceeded, Please contact your Provider.");
        Host.idle();
        // The switch's 403 reason text is shown in a dialog after the "Call Alert:" prefix.
        assertEquals("Call Alert:\nCall Limit Exceeded, Please contact your Provider.", dialog());
    }

    @Test
    public void incomingCall() throws Exception {
        MainActivity main = start("5060");
        // Making MainActivity the top task is what lets an incoming call start the call screen
        // from it.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = main.getComponentName();
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // Registers the default ringtone as 30 s of media so the call screen's player can prepare
        // and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        // a player refuses a call that its state does not allow, as on a device
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.EMULATE));
        StandInSwitch.callIn("sip:2001@127.0.0.1");
        Host.idle();
        CallLogEntry entry = logs().get(0);
        assertTrue(entry.isIncoming());
        assertEquals("002001", entry.getNormalizedNumber());
        // The incoming call is answered with Ringing until the user acts.
        assertEquals(pjsip_status_code.PJSIP_SC_RINGING, MainActivity.activeCall.getInfo().getLastStatusCode());
        Intent intent = shadowOf(main).getNextStartedActivity();
        // call_type 1 marks the screen as incoming; a missing extra would read as 0.
        assertEquals(1, intent.getIntExtra("call_type", 0));
        Call_activity call = show(intent);
        assertEquals("2001", Host.text(call, R.id.text_username));
        MediaPlayer ring = ReflectionHelpers.getField(call, "ringtonePlayer");
        assertTrue(ring.isPlaying());
        StandInSwitch.hangUp();
        Host.idle();
        assertEquals("Call disconnected from other side", Host.text(call, R.id.text_callstatus));
        assertTrue(call.isFinishing());
        // The player is released off the main path, so its END state is polled.
        Host.await(() -> shadowOf(ring).getState() == ShadowMediaPlayer.State.END);
        PowerManager.WakeLock proximity = ReflectionHelpers.getField(call, "wakeLock");
        // The proximity wake lock is let go only when the screen is destroyed, not when it
        // finishes.
        shown.destroy();
        assertFalse(proximity.isHeld());

        // a call that comes in while the call screen is in front opens no second one
        task.topActivity = call.getComponentName();
        StandInSwitch.callIn("sip:2002@127.0.0.1");
        Host.idle();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void swipeAwayDeclinesStopsVpnClearsNotifications() throws Exception {
        MainActivity main = start("5060");
        answered(main);
        SipCall sip = MainActivity.activeCall;
        // Marked as connected so the removal below can be seen to turn it off.
        Host.app().setVpnConnected(true);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The active call keeps one notification posted.
        assertEquals(1, shadowOf(nm).size());
        // Called directly, as when the user swipes the app out of recents; the intent is null.
        Robolectric.buildService(OnClearFromRecentService.class).create().get().onTaskRemoved(null);
        Host.idle();
        // The call is ended with a Decline status, the VPN is marked off, its service is stopped,
        // and every notification is cleared.
        assertEquals(pjsip_status_code.PJSIP_SC_DECLINE, sip.getInfo().getLastStatusCode());
        assertFalse(Host.app().isVpnConnected());
        assertEquals("hu.blint.ssldroid.SSLDroid", shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void networkChanges() throws Exception {
        MainActivity main = start("5060");
        Call_activity call = answered(main);
        SipCall sip = MainActivity.activeCall;
        // A connectivity broadcast without network info leaves the call confirmed and the screen
        // open.
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, sip.getInfo().getState());
        assertFalse(call.isFinishing());
        // losing mobile data is let through once; the next loss ends the call
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Intent lost = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED));
        Host.app().sendBroadcast(lost);
        Host.idle();
        assertFalse(call.isFinishing());
        Host.app().sendBroadcast(lost);
        Host.idle();
        assertTrue(call.isFinishing());
        // MainActivity's status line reflects the lost connection once the call screen has gone.
        assertEquals("No Internet Connection", Host.text(main, R.id.text_readycall));
    }
}

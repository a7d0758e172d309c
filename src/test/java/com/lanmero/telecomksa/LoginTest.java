package com.lanmero.telecomksa;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;

import com.lanmero.telecomksa.sip.core.CallStateManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        Host.servers();
    }

    /** More -> Settings, types the values and submits. */
    static SettingsActivity login(MainActivity main, String opcode, String user, String password) {
        main.findViewById(R.id.settings_layout).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) settings.findViewById(R.id.edit_opcode)).setText(opcode);
        ((EditText) settings.findViewById(R.id.edit_uname)).setText(user);
        ((EditText) settings.findViewById(R.id.edit_pwd)).setText(password);
        settings.findViewById(R.id.btn_submitlayout).performClick();
        return settings;
    }

    /**
     * A login that the web service accepts: once the settings screen finishes, its result goes back
     * to MainActivity, as Android does, and the services it asked for run.
     */
    static void acceptedLogin(MainActivity main, String opcode, String user, String password) throws Exception {
        SettingsActivity settings = login(main, opcode, user, password);
        Host.await(settings::isFinishing);
        shadowOf(main).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        Host.runServices();
    }

    /** A new snackbar shows once the one before it has slid away: the clock moves until then. */
    static void awaitSnackbar(android.app.Activity activity, String text) {
        for (int i = 0; i < 100; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            if (activity.findViewById(R.id.snackbar_text) != null && text.equals(Host.text(activity, R.id.snackbar_text))) {
                return;
            }
        }
        throw new AssertionError("no snackbar " + text);
    }

    static void awaitStatus(MainActivity main, String status) throws InterruptedException {
        Host.await(() -> Host.text(main, R.id.text_readycall).equals(status));
    }

    @Test
    public void loginRegistersAndShowsTheBalance() throws Exception {
        MainActivity main = Host.launch();
        acceptedLogin(main, "100", "1001", "pass1001");
        Host.await(() -> Host.text(main, R.id.text_readycall).equals("Ready to Call") && Host.text(main, R.id.balance_text).equals("Bal:12.5"));
        assertEquals("Lanmero Voice", Host.text(main, R.id.header_textview));
        assertEquals("logged_in", main.getSharedPreferences("app_logout_settings", Context.MODE_PRIVATE).getString("app_logout_status", ""));
    }

    @Test
    public void loginAfterTheWindowIsRecreated() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        Host.idle();
        acceptedLogin(main, "100", "1002", "pass1002");
        Host.await(() -> Host.text(main, R.id.text_readycall).equals("Ready to Call") && Host.text(main, R.id.balance_text).equals("Bal:0.75"));
    }

    @Test
    public void unknownOperatorIsRefused() throws Exception {
        MainActivity main = Host.launch();
        SettingsActivity settings = login(main, "999", "1001", "pass1001");
        awaitStatus(main, "Invalid operator");
        assertFalse(settings.isFinishing());
        assertTrue(settings.getSharedPreferences("appsettings", Context.MODE_PRIVATE).getBoolean("user_auth_failes", false));
        assertEquals("logged_out", settings.getSharedPreferences("app_logout_settings", Context.MODE_PRIVATE).getString("app_logout_status", ""));
    }

    @Test
    public void emptyFieldsAreRequired() throws Exception {
        MainActivity main = Host.launch();
        SettingsActivity settings = login(main, "100", "", "pass1001");
        awaitSnackbar(settings, "Username is Required");
        ((EditText) settings.findViewById(R.id.edit_uname)).setText("1001");
        ((EditText) settings.findViewById(R.id.edit_pwd)).setText("");
        settings.findViewById(R.id.btn_submitlayout).performClick();
        awaitSnackbar(settings, "Password is Required");
    }

    @Test
    public void restartRegistersWithoutSettings() throws Exception {
        Host.savedLogin("100", "1001", "pass1001");
        MainActivity main = Host.launch();
        Host.runServices();
        awaitStatus(main, "Ready to Call");
    }

    @Test
    public void wrongSipPasswordShowsTheSwitchAnswer() throws Exception {
        Host.savedLogin("100", "1001", "wrong");
        MainActivity main = Host.launch();
        Host.runServices();
        awaitStatus(main, "Invalid UserName/Password");
        assertEquals("v", CallStateManager.getInstance().getRegistrationStatus());
    }

    @Test
    public void signOutRemovesTheAccount() throws Exception {
        Host.savedLogin("100", "1001", "pass1001");
        MainActivity main = Host.launch();
        Host.runServices();
        awaitStatus(main, "Ready to Call");

        main.findViewById(R.id.signout_layout).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.dialogok_button).performClick();
        Host.idle();

        assertNull(CallStateManager.getInstance().getSipAccount());
        assertEquals("logged_out", main.getSharedPreferences("app_logout_settings", Context.MODE_PRIVATE).getString("app_logout_status", ""));
        assertEquals(MyAppObserverService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        assertEquals("logged_out", Host.text(main, R.id.text_readycall));
    }
}

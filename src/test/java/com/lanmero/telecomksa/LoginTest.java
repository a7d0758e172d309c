package com.lanmero.telecomksa;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** More -> Settings, types the values and submits; returns the finished settings screen. */
    static SettingsActivity login(MainActivity main, String opcode, String user, String password) throws Exception {
        main.findViewById(R.id.settings_layout).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ((EditText) settings.findViewById(R.id.edit_opcode)).setText(opcode);
        ((EditText) settings.findViewById(R.id.edit_uname)).setText(user);
        ((EditText) settings.findViewById(R.id.edit_pwd)).setText(password);
        settings.findViewById(R.id.btn_submitlayout).performClick();
        return settings;
    }

    @Test
    public void loginRegistersAndShowsTheBalance() throws Exception {
        Host.servers();
        MainActivity main = Host.launch();
        SettingsActivity settings = login(main, "100", "1001", "pass1001");
        Host.await(settings::isFinishing);
        shadowOf(main).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        Host.runServices();
        Host.await(() -> text(main, R.id.text_readycall).equals("Ready to Call") && text(main, R.id.balance_text).equals("Bal:12.5"));
        assertEquals("Lanmero Voice", text(main, R.id.header_textview));
        assertEquals("logged_in", main.getSharedPreferences("app_logout_settings", 0).getString("app_logout_status", ""));
    }
}

package com.lanmero.telecomksa;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.lanmero.telecomksa.model.RegistrationStatus;
import com.lanmero.telecomksa.sip.core.CallStateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.pjsip_status_code;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(HostRunner.class)
public class RegistrationRulesTest {

    @Test
    public void registrationResultsMapToMessageAndStatus() {
        final List<RegistrationStatus> sent = new ArrayList<>();
        MainActivity.handler = new Handler(Looper.getMainLooper(), msg -> sent.add((RegistrationStatus) msg.obj));
        new CallStateManager().initialize();
        MyAppObserverService service = Robolectric.buildService(MyAppObserverService.class).create().get();
        Object[][] cases = {
                {pjsip_status_code.PJSIP_SC_OK, "OK", 1, "Registration successful", "REGD"},
                {pjsip_status_code.PJSIP_SC_OK, "OK", 0, "Unregistration successful", "UNREGD"},
                {pjsip_status_code.PJSIP_SC_REQUEST_TIMEOUT, "Request Timeout", 1, "408", "UNREGD"},
                {pjsip_status_code.PJSIP_SC_FORBIDDEN, "Forbidden", 1, "RegistrationForbidden", "v"},
                {pjsip_status_code.PJSIP_SC_PRECONDITION_FAILURE, " call limit", 1, "Registration call limit", "v"},
                {pjsip_status_code.PJSIP_SC_SERVICE_UNAVAILABLE, "Busy", 1, "Registration failed: Busy", "v"},
        };
        for (Object[] c : cases) {
            service.onRegistrationState((pjsip_status_code) c[0], (String) c[1], (Integer) c[2]);
            Host.idle();
            assertEquals(c[3], sent.get(sent.size() - 1).getMessage());
            assertEquals(c[4], CallStateManager.getInstance().getRegistrationStatus());
        }
    }

    @Test
    public void dialpadWordsTheSwitchCodes() throws Exception {
        Host.servers();
        MainActivity main = Host.launch();
        String[][] cases = {
                {"403", "Invalid UserName/Password"},
                {"404", "Invalid Username/Password"},
                {"408", "408-Re-register"},
                {"500", "No Internet Connection"},
                {"502", "Bad Gateway, Please contact your switch provider"},
                {"503", "Service Unavailable, Please contact your switch provider"},
                {"486", "486"},
        };
        for (String[] c : cases) {
            Intent intent = new Intent("com.lanmero.telecomksa.DialActivity.REQUEST_UPDATE");
            intent.putExtra("Updation", true);
            intent.putExtra("Error", c[0]);
            LocalBroadcastManager.getInstance(main).sendBroadcast(intent);
            Host.idle();
            assertEquals(c[1], Host.text(main, R.id.text_readycall));
        }
    }

    @Test
    public void ivrCountryDecidesAeEnable() {
        Context context = Host.app();
        App_Sip_On.setCountryCode(context, "AE");
        String[][] cases = {{"", "false"}, {"SA,AE", "true"}, {"SA,QA", "false"}, {"ae", "true"}};
        for (String[] c : cases) {
            context.getSharedPreferences("appsettings", Context.MODE_PRIVATE).edit().putString("ivr", c[0]).commit();
            App_Sip_On.checkIvrCountry(context);
            assertEquals(c[0], Boolean.parseBoolean(c[1]), App_Sip_On.isAeEnabled(context));
        }
        // a single code that does not match turns the earlier answer off
        context.getSharedPreferences("appsettings", Context.MODE_PRIVATE).edit().putString("ivr", "SA").commit();
        App_Sip_On.checkIvrCountry(context);
        assertEquals(false, App_Sip_On.isAeEnabled(context));
    }
}

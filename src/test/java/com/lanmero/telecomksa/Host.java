/*
 * Sets up and drives the app under Robolectric for every test class. servers must run first in
 * each test: it clears statics, restarts the provisioning server and the SIP switch, registers
 * their users, and points the app at the server. savedLogin is optional and comes before launch.
 * launch opens MainActivity through the real launcher, then runServices starts the services it
 * asked for. idle and await move the main looper forward, and await waits out answers that arrive
 * on other threads.
 */
package com.lanmero.telecomksa;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.lanmero.telecomksa.dialpad.DialpadFragment;
import com.lanmero.telecomksa.sip.core.CallStateManager;
import com.lanmero.telecomksa.sip.core.SipEngine;

import org.pjsip.pjsua2.StandInSwitch;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.ProvisioningServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Android would, with Robolectric as the host and the stand-in web service and SIP
 * switch on this machine; the app's own URL setting points it at the web service.
 */
public final class Host {

    /**
     * Started by servers; the one from the previous test is stopped first.
     */
    public static ProvisioningServer server;
    /** The MainActivity that launch opened, to move it through its lifecycle. */
    static ActivityController<MainActivity> launched;

    private Host() {
    }

    public static App_Sip_On app() {
        return (App_Sip_On) RuntimeEnvironment.getApplication();
    }

    /**
     * A fresh process's state (the JVM keeps statics between tests), the stand-in servers, and the
     * permissions a user grants at the prompts.
     */
    public static void servers() throws Exception {
        // Each of these statics would otherwise carry a call, endpoint or number from the previous
        // test.
        SipEngine.endpoint = null;
        MainActivity.activeCall = null;
        MainActivity.vpnRestarting = false;
        MainActivity.reconnectPending = false;
        DialpadFragment.pendingNumber = null;
        CallbackHolder.callback = null;
        new CallStateManager().initialize();
        // the design library keeps its snackbar queue in a static
        Field snackbars = Class.forName("android.support.design.widget.SnackbarManager").getDeclaredField("sSnackbarManager");
        snackbars.setAccessible(true);
        snackbars.set(null, null);
        if (server != null) {
            server.stop();
        }
        // Operator data comes from a JSON file, read relative to the working directory.
        server = ProvisioningServer.start(new File("stubs/standin/operators.json"));
        StandInSwitch.reset();
        // Matches the switchip and switch_port that savedLogin stores.
        StandInSwitch.listen("127.0.0.1", 5060);
        // Users of both operators are added, so a saved login of either one can register.
        for (String opcode : new String[]{"100", "200"}) {
            for (Map.Entry<String, String> user : server.users(opcode).entrySet()) {
                StandInSwitch.addUser(user.getKey(), user.getValue());
            }
        }
        app().saveServerUrl(app(), server.url());
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
    }

    /**
     * Starts the manifest's launcher activity, lets the splash time run out and opens the activity
     * it starts.
     */
    public static MainActivity launch() throws Exception {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // The launcher class is taken from the manifest rather than named.
        Class<? extends Activity> splashClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> splash = Robolectric.buildActivity(splashClass, launcher).setup();
        // Five seconds outruns the splash delay, so the splash has started its next activity.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        // Held in launched so tests can pause, stop and resume MainActivity.
        launched = Robolectric.buildActivity(MainActivity.class, next).setup();
        idle();
        return launched.get();
    }

    /**
     * What a finished login leaves saved: the operator's settings and app_logout_status
     * "logged_in", so the next start registers without the settings screen.
     */
    public static void savedLogin(String opcode, String user, String password) {
        app().getSharedPreferences("appsettings", Context.MODE_PRIVATE).edit().putString("opcode", opcode).putString("username", user)
                .putString("password", password).putString("switchip", "127.0.0.1").putString("switch_port", "5060")
                .putString("bridge_status", "0").commit();
        app().getSharedPreferences("app_logout_settings", Context.MODE_PRIVATE).edit().putString("app_logout_status", "logged_in").commit();
    }

    /**
     * Android creates and starts the services the app asked for; Robolectric only records them.
     */
    public static void runServices() throws Exception {
        Intent intent;
        // Keeps draining until no recorded start is left, so services started while others start
        // are also run.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Created and given one start command with flags 0 and start id 1, as the system would
            // do.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
        idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds (network answers arrive on other threads).
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of idle and a 20 ms sleep give roughly ten seconds, after which the test
        // fails with an AssertionError.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached");
    }
}

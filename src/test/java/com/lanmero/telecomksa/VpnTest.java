package com.lanmero.telecomksa;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.activities.SiponOVPNConfigConverter;
import de.blinkt.openvpn.core.ProfileManager;
import hu.blint.ssldroid.SSLDroid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class VpnTest {

    @Before
    public void setUp() throws Exception {
        Host.servers();
        forgetProfiles();
        SSLDroid.running = false;
    }

    /** As in a new process, the profile store reads its list again from storage. */
    static void forgetProfiles() throws Exception {
        Field instance = ProfileManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static Method method(String name, Class<?>... types) throws Exception {
        Method m = SiponOVPNConfigConverter.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m;
    }

    @Test
    public void bridgeLoginStartsTheTunnelAndSignOutStopsIt() throws Exception {
        MainActivity main = Host.launch();
        LoginTest.acceptedLogin(main, "200", "2001", "pass2001");

        String vip = main.getSharedPreferences("appsettings", Context.MODE_PRIVATE).getString("Vip", "");
        assertTrue(SSLDroid.running);
        assertEquals(vip, SSLDroid.remoteHost + ":" + SSLDroid.remotePort);
        assertEquals(8443, SSLDroid.localPort);
        assertEquals("st2-vpn-pass", SSLDroid.pkcsPass);
        assertTrue(Host.app().isVpnConnected() && Host.app().isStunnelRunning());
        forgetProfiles();
        VpnProfile profile = ProfileManager.getInstance(main).getProfileByName("client");
        assertTrue(profile.customConfigOptions.contains("\nremote " + vip.replace(':', ' ') + "\n"));
        LoginTest.awaitStatus(main, "Ready to Call");

        while (shadowOf(Host.app()).getNextStoppedService() != null) {
            // the stops that the login itself made
        }
        main.findViewById(R.id.signout_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogok_button).performClick();
        Host.idle();
        assertEquals(SSLDroid.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        assertFalse(Host.app().isVpnConnected() || Host.app().isStunnelRunning());
    }

    @Test
    public void wrongPkcs12PasswordStopsTheLogin() throws Exception {
        MainActivity main = Host.launch();
        SettingsActivity settings = LoginTest.login(main, "201", "2011", "pass2011");
        Host.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("PKCS12 problem: "));
        // the "Invalid PKCS12 password" snackbar comes first and slides away
        LoginTest.awaitSnackbar(settings, "Insufficient Details\nPlease check VPN-IP values");
        assertFalse(settings.isFinishing());
        for (Intent started; (started = shadowOf(Host.app()).getNextStartedService()) != null; ) {
            assertFalse(started.getComponent().getClassName().matches(".*(SSLDroid|MyAppObserverService)"));
        }
        assertEquals("logged_out", main.getSharedPreferences("app_logout_settings", Context.MODE_PRIVATE).getString("app_logout_status", ""));
    }

    @Test
    public void referencedFilesAreFoundAndInlined() throws Exception {
        SiponOVPNConfigConverter converter = new SiponOVPNConfigConverter();
        Method find = method("findConfigFile", String.class);
        Method encode = method("encodeFileForImport", File.class, boolean.class);
        File dir = new File(Environment.getExternalStorageDirectory(), "certs");
        dir.mkdirs();
        File p12 = new File(dir, "user.p12");
        Files.write(p12.toPath(), "abc".getBytes());
        assertEquals(p12, find.invoke(converter, "old/certs/user.p12"));
        assertNull(find.invoke(converter, "other.p12"));
        assertNull(find.invoke(converter, ""));

        assertEquals("[[NAME]]user.p12[[INLINE]]abc", encode.invoke(converter, p12, false));
        assertEquals("[[NAME]]user.p12[[INLINE]]YWJj\n", encode.invoke(converter, p12, true));
        assertNull(encode.invoke(converter, new File(dir, "gone.p12"), false));
        RandomAccessFile big = new RandomAccessFile(p12, "rw");
        big.setLength(2 * 1024 * 1024 + 1);
        big.close();
        assertNull(encode.invoke(converter, p12, false));
    }

    @Test
    public void importReplacesTheCrlVerifyOption() throws Exception {
        MainActivity main = Host.launch();
        Method importConfig = method("importConfig", InputStream.class, String.class);
        String config = "client\nremote vpn.example 443\ncrl-verify crl.pem\n";
        importConfig.invoke(new SiponOVPNConfigConverter(), new ByteArrayInputStream(config.getBytes()), "office");
        VpnProfile profile = ProfileManager.getInstance(main).getProfileByName("client");
        assertTrue(profile.customConfigOptions.endsWith("\ncrl-verify /data/data/com.lanmero.telecomksa/cache/ca.crt"));
        assertFalse(profile.customConfigOptions.contains("crl.pem"));

        // a saved VPN address with nothing after its colon still imports
        main.getSharedPreferences("appsettings", Context.MODE_PRIVATE).edit().putString("Vip", "127.0.0.250:").commit();
        SiponOVPNConfigConverter converter = new SiponOVPNConfigConverter();
        converter.importFromAssets();
        profile = ReflectionHelpers.getField(converter, "profile");
        assertTrue(profile.customConfigOptions.contains("\nremote 127.0.0.250:\n"));
    }
}

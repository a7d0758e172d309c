/*
 * Checks the launch path, from the splash screen to MainActivity. One test opens MainActivity with
 * no saved login and checks its pages and wake locks across a background, return and background
 * cycle. The other gives the splash's phone-state permission prompt each answer in turn. Either
 * way, exactly one MainActivity must be started.
 */
package com.lanmero.telecomksa;


import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import com.lanmero.telecomksa.dialpad.DialpadFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class LauncherTest {

    @Test
    public void launcherOpensMainActivityWithItsPages() throws Exception {
        Host.servers();
        MainActivity main = Host.launch();

        // Four pages, with the dialpad first.
        assertEquals(4, main.viewPager.getAdapter().getCount());
        assertEquals("Dialpad", main.viewPager.getAdapter().getPageTitle(0));
        assertNotNull(DialpadFragment.getInstance());
        // With no saved login, the status line shows "logged_out".
        assertEquals("logged_out", Host.text(main, R.id.text_readycall));

        // in the background the pages hold no wake lock, also after the user came back once
        Host.launched.pause().stop().restart().resume().pause().stop();
        PowerManager.WakeLock dialpad = ReflectionHelpers.getField(DialpadFragment.getInstance(), "wakeLock");
        PowerManager.WakeLock more = ReflectionHelpers.getField(ReflectionHelpers.getField(main, "moreFragment"), "wakeLock");
        assertFalse(dialpad.isHeld() || more.isHeld());
    }

    @Test
    public void phonePermissionAnswerOpensMainActivityOnce() throws Exception {
        Host.servers();
        String[] phone = {Manifest.permission.READ_PHONE_STATE};
        // Permission is denied before each round, so the splash asks again whether the previous
        // round granted it.
        for (int answer : new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
            shadowOf(Host.app()).denyPermissions(phone);
            ActivityController<Splash_Activity> splash = Robolectric.buildActivity(Splash_Activity.class).setup();
            assertEquals(phone[0], shadowOf(splash.get()).getLastRequestedPermission().requestedPermissions[0]);
            // the prompt covers the splash while the user answers
            splash.pause();
            if (answer == PackageManager.PERMISSION_GRANTED) {
                shadowOf(Host.app()).grantPermissions(phone);
            }
            // The request code is 1; the grant result is passed as the user's answer.
            splash.get().onRequestPermissionsResult(1, phone, new int[]{answer});
            splash.resume();
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
            int opened = 0;
            // Counts every recorded start aimed at MainActivity, so a second start from the same
            // answer would be caught.
            for (Intent next; (next = shadowOf(splash.get()).getNextStartedActivity()) != null; ) {
                opened += next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName()) ? 1 : 0;
            }
            assertEquals(1, opened);
        }
    }
}

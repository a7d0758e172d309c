package com.lanmero.telecomksa;


import com.lanmero.telecomksa.dialpad.DialpadFragment;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(HostRunner.class)
public class LauncherTest {

    @Test
    public void launcherOpensMainActivityWithItsPages() throws Exception {
        Host.servers();
        MainActivity main = Host.launch();

        assertEquals(4, main.viewPager.getAdapter().getCount());
        assertEquals("Dialpad", main.viewPager.getAdapter().getPageTitle(0));
        assertNotNull(DialpadFragment.getInstance());
        assertEquals("logged_out", Host.text(main, R.id.text_readycall));
    }
}

package com.lanmero.telecomksa;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The start command (see README): starts the app as Android does and prints what the dialpad page
 * shows. Surefire runs it only when asked by name.
 */
@RunWith(HostRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.servers();
        MainActivity main = Host.launch();
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < main.viewPager.getAdapter().getCount(); i++) {
            tabs.append(i == 0 ? "" : " | ").append(main.viewPager.getAdapter().getPageTitle(i));
        }
        System.out.println("=== " + main.getClass().getSimpleName() + " [" + tabs + "]");
        System.out.println("header: " + Host.text(main, R.id.header_textview));
        System.out.println("status: " + Host.text(main, R.id.text_readycall));
        System.out.println("number: '" + Host.text(main, R.id.edit_num) + "'");
    }
}

package com.lanmero.telecomksa;

import android.widget.TextView;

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
        System.out.println("header: " + ((TextView) main.findViewById(R.id.header_textview)).getText());
        System.out.println("status: " + ((TextView) main.findViewById(R.id.text_readycall)).getText());
        System.out.println("number: '" + ((TextView) main.findViewById(R.id.edit_num)).getText() + "'");
    }
}

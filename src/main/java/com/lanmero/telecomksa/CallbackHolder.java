/*
 * A static slot for the single Callback that is told about login and logout; setting it replaces
 * any earlier listener.
 */
package com.lanmero.telecomksa;

/**
 * Holds the one listener that is told when the user logs in or out.
 */
public class CallbackHolder {
    public static Callback callback;

    public interface Callback {
        void notifyLogin();

        void notifyLogout();
    }
}

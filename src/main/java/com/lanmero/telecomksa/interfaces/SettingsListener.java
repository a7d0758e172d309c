/*
 * Callback that cancels and finishes, optionally disconnecting the VPN.
 */
package com.lanmero.telecomksa.interfaces;

public interface SettingsListener {
    void cancelAndFinish(boolean disconnectVpn);
}

/*
 * Callback contract through which SipAccount and SipCall report to whatever SipEngine.attach
 * installed.
 */
package com.lanmero.telecomksa.sip.core;

import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Receives the engine's call and registration events. accountState is 0 for an unregistration
 * and 1 for a registration.
 */
public interface SipEventListener {

    void onCallState(SipCall call);

    void onRegistrationState(pjsip_status_code statusCode, String reason, int accountState);
}

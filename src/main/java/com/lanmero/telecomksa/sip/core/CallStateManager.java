/*
 * Shared holder for the SIP side of the app: the engine, the account and its config, the bridge
 * settings, the current call and its log entry, plus status flags. Other classes reach it through
 * the static getInstance. One instance must therefore be constructed before SipEngine.init or any
 * other caller uses it; until then getInstance returns null.
 */
package com.lanmero.telecomksa.sip.core;

import com.lanmero.telecomksa.CallbackHolder;
import com.lanmero.telecomksa.model.CallLogEntry;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.CallInfo;

/**
 * Holds the SIP engine and the state of the account and the current call. The newest instance is
 * the one getInstance returns.
 */
public class CallStateManager {

    /**
     * Overwritten by every constructor call, so building a second manager redirects all
     * getInstance callers to it, while the first keeps its own fields.
     */
    private static CallStateManager instance = null;

    private SipEngine sipEngine;
    private SipAccount sipAccount;
    private AccountConfig accountConfig;
    private BridgeSettings bridgeSettings;
    private CallInfo currentCall;
    private CallLogEntry currentCallLog;
    /**
     * "REGD", "UNREGD", or "v" after any other registration result; empty before the first one.
     */
    private String registrationStatus = "";
    /**
     * idle starts true and the other flags false, so a fresh manager starts idle with no call,
     * registration or service.
     */
    private boolean inCall, idle = true, registered, serviceStarted, callFinished, active;

    public CallStateManager() {
        instance = this;
    }

    public static CallStateManager getInstance() {
        return instance;
    }

    /**
     * Always creates a new SipEngine and returns true. The endpoint inside SipEngine is static and
     * shared across engines, so a new engine does not restart the stack.
     */
    public boolean initialize() {
        sipEngine = new SipEngine();
        return true;
    }

    public SipEngine getSipEngine() {
        return sipEngine;
    }

    /**
     * Reads the static CallbackHolder.callback at call time, so it returns whatever callback is
     * set at that moment.
     */
    public CallbackHolder.Callback getCallbackListener() {
        return CallbackHolder.callback;
    }

    public String getRegistrationStatus() {
        return registrationStatus;
    }

    public void setRegistrationStatus(String registrationStatus) {
        this.registrationStatus = registrationStatus;
    }

    public SipAccount getSipAccount() {
        return sipAccount;
    }

    public void setSipAccount(SipAccount sipAccount) {
        this.sipAccount = sipAccount;
    }

    public AccountConfig getAccountConfig() {
        return accountConfig;
    }

    public void setAccountConfig(AccountConfig accountConfig) {
        this.accountConfig = accountConfig;
    }

    public BridgeSettings getBridgeSettings() {
        return bridgeSettings;
    }

    public void setBridgeSettings(BridgeSettings bridgeSettings) {
        this.bridgeSettings = bridgeSettings;
    }

    public void setCurrentCall(CallInfo currentCall) {
        this.currentCall = currentCall;
    }

    public CallLogEntry getCurrentCallLog() {
        return currentCallLog;
    }

    public void setCurrentCallLog(CallLogEntry currentCallLog) {
        this.currentCallLog = currentCallLog;
    }

    public void setInCall(boolean inCall) {
        this.inCall = inCall;
    }

    public void setIdle(boolean idle) {
        this.idle = idle;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public void setServiceStarted(boolean serviceStarted) {
        this.serviceStarted = serviceStarted;
    }

    public void setCallFinished(boolean callFinished) {
        this.callFinished = callFinished;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}

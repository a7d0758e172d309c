/*
 * Holds the operator bridge state and the numeric encryption parameters set after login, and hands
 * them out under SIP and RTP names for account setup. The switch address alone is not kept in the
 * object. Each read goes to the "appsettings" preferences, so it always reflects the last saved
 * value.
 */
package com.lanmero.telecomksa.sip.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanmero.telecomksa.App_Sip_On;

/**
 * The operator's bridge and encryption settings of the logged-in user. "ep" gives the SIP
 * method, cipher and key size, "rep" the RTP ones, and "pt" the protocol of both. The switch
 * address is read from the saved settings.
 */
public class BridgeSettings {

    private int bridgeStatus, bridgeMode, pt;
    private int epOne, epTwo, epThree;
    private int repOne, repTwo, repThree;
    private String opcode, username, password;
    private boolean saveLogin;

    /**
     * Looked up on every call through the App_Sip_On instance, so that instance must exist before
     * either switch getter runs.
     */
    private static SharedPreferences settings() {
        return App_Sip_On.getInstance().getSharedPreferences("appsettings", Context.MODE_PRIVATE);
    }

    public String getSwitchIp() {
        return settings().getString("switchip", "");
    }

    /**
     * Defaults to an empty string, while SipEngine.init defaults a missing port to "0" and then
     * 5060, so the two can disagree when nothing is saved.
     */
    public String getSwitchPort() {
        return settings().getString("switch_port", "");
    }

    public void setBridgeStatus(int bridgeStatus) {
        this.bridgeStatus = bridgeStatus;
    }

    public void setBridgeMode(int bridgeMode) {
        this.bridgeMode = bridgeMode;
    }

    public void setPt(int pt) {
        this.pt = pt;
    }

    public void setEpOne(int epOne) {
        this.epOne = epOne;
    }

    public void setEpTwo(int epTwo) {
        this.epTwo = epTwo;
    }

    public void setEpThree(int epThree) {
        this.epThree = epThree;
    }

    public void setRepOne(int repOne) {
        this.repOne = repOne;
    }

    public void setRepTwo(int repTwo) {
        this.repTwo = repTwo;
    }

    public void setRepThree(int repThree) {
        this.repThree = repThree;
    }

    public int getSipMethod() {
        return epOne;
    }

    public int getSipCipher() {
        return epTwo;
    }

    public int getSipKeySize() {
        return epThree;
    }

    /**
     * SIP and RTP share the single pt value, so getSipProtocol and getRtpProtocol always return
     * the same number.
     */
    public int getSipProtocol() {
        return pt;
    }

    public int getRtpMethod() {
        return repOne;
    }

    public int getRtpCipher() {
        return repTwo;
    }

    public int getRtpKeySize() {
        return repThree;
    }

    public int getRtpProtocol() {
        return pt;
    }

    public void setOpcode(String opcode) {
        this.opcode = opcode;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSaveLogin(boolean saveLogin) {
        this.saveLogin = saveLogin;
    }
}

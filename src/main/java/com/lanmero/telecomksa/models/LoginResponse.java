/*
 * Gson fills these fields straight from the login answer by matching field names. The getters
 * return the text untouched, so every caller must decode a value before using it. There are no
 * setters, and a key missing from the JSON leaves its field null, so its getter returns null.
 */
package com.lanmero.telecomksa.models;

/**
 * Answer of the login web service, read by Gson (JSON keys are the field names). Every value is
 * Base64 text from the server.
 */
public class LoginResponse {
    /**
     * Renaming any field here changes the JSON key Gson looks for, so the names must stay as the
     * server sends them.
     */
    private String status;
    private String switchIp;
    private String switchPort;
    private String bridgeIp;
    private String bridgePort;
    private String headerText;
    private String footerColor;
    private String bgGradientStart;
    private String tabSelectedColor;
    private String tabNormalColor;
    private String headerFontSize;
    private String tabContentColor;
    private String bridgeStatus;
    private String pt;
    private String ep;
    private String dspo;
    private String drpo;
    private String rep;
    private String kai;
    private String vip;
    private String vUname;
    private String vpwd;
    private String ivr;
    private String footerText;

    public String getStatus() {
        return status;
    }

    public String getSwitchIp() {
        return switchIp;
    }

    public String getSwitchPort() {
        return switchPort;
    }

    public String getBridgeIp() {
        return bridgeIp;
    }

    public String getBridgePort() {
        return bridgePort;
    }

    public String getHeaderText() {
        return headerText;
    }

    public String getFooterColor() {
        return footerColor;
    }

    public String getBgGradientStart() {
        return bgGradientStart;
    }

    public String getTabSelectedColor() {
        return tabSelectedColor;
    }

    public String getTabNormalColor() {
        return tabNormalColor;
    }

    public String getHeaderFontSize() {
        return headerFontSize;
    }

    public String getTabContentColor() {
        return tabContentColor;
    }

    public String getBridgeStatus() {
        return bridgeStatus;
    }

    public String getPt() {
        return pt;
    }

    public String getEp() {
        return ep;
    }

    public String getDspo() {
        return dspo;
    }

    public String getDrpo() {
        return drpo;
    }

    public String getRep() {
        return rep;
    }

    public String getKai() {
        return kai;
    }

    public String getVip() {
        return vip;
    }

    /**
     * The getter is named getVUname, while the field, and so the JSON key, is vUname.
     */
    public String getVUname() {
        return vUname;
    }

    public String getVpwd() {
        return vpwd;
    }

    public String getIvr() {
        return ivr;
    }

    public String getFooterText() {
        return footerText;
    }
}

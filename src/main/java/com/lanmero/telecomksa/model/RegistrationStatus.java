/*
 * Carries a registration outcome's message, status code and action as plain strings. The status
 * code is text, not the SIP engine's enum, so compare it as a string.
 */
package com.lanmero.telecomksa.model;

/**
 * A SIP registration result as passed from the service to the dialpad.
 */
public class RegistrationStatus {
    private String message;
    private String statusCode;
    private String action;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public void setAction(String action) {
        this.action = action;
    }
}

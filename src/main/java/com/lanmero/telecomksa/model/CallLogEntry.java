/*
 * Plain data holder for one call-log record, written by the dialpad and the database and read by
 * the list pages. The date string and the millisecond timestamp are kept side by side: the date
 * groups calls by day, and the timestamp orders them.
 */
package com.lanmero.telecomksa.model;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * One row of the call log. It travels as an Intent extra ("call_log"), so it is Serializable; the
 * contact photo is not kept in the database and is not serialized.
 */
public class CallLogEntry implements Serializable {
    /**
     * Fixed so that serialized entries stay readable after compatible field changes; changing it
     * makes older serialized forms fail to load.
     */
    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String normalizedNumber;
    private String name;
    private String username;
    private String date; // dd/MM/yyyy
    /**
     * callType and incoming are set separately; setting one never updates the other.
     */
    private int callType; // 0 outgoing, 1 incoming
    private boolean incoming;
    private int callDuration; // seconds connected, written when the call ends
    private long timestamp; // ms
    /**
     * Transient, so after real serialization the photo comes back null.
     */
    private transient Bitmap photo;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNormalizedNumber() {
        return normalizedNumber;
    }

    public void setNormalizedNumber(String normalizedNumber) {
        this.normalizedNumber = normalizedNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getCallType() {
        return callType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public int getCallDuration() {
        return callDuration;
    }

    public void setCallDuration(int callDuration) {
        this.callDuration = callDuration;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }
}

/*
 * Holder for a device contact or one of its numbers. Every field stays null until its setter runs,
 * and the photo is held directly, so a list of contacts keeps each bitmap in memory.
 */
package com.lanmero.telecomksa.model;

import android.graphics.Bitmap;

/**
 * A device contact, or one of its phone numbers (type is the phone type text, e.g. "Mobile").
 */
public class Contact {
    private String id;
    private String name;
    private String number;
    private String type;
    private Bitmap photo;

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }
}

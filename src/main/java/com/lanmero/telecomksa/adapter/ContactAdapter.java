/*
 * A ListView adapter over a list of Contact objects. Each row is inflated from contact_row and
 * filled with the number and type of one entry.
 */
package com.lanmero.telecomksa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanmero.telecomksa.R;
import com.lanmero.telecomksa.model.Contact;

import java.util.List;

/**
 * The phone numbers of one contact: number and type per row.
 */
public class ContactAdapter extends BaseAdapter {
    private final Context context;
    private final List<Contact> contacts;

    public ContactAdapter(Context context, List<Contact> contacts) {
        this.context = context;
        // The list is kept by reference; after changing it, the caller must call
        // notifyDataSetChanged for the list view to redraw.
        this.contacts = contacts;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when entries are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused and only its texts are reset, so every field the row shows must
        // be set on each call.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.contact_row, parent, false);
        }
        Contact contact = contacts.get(position);
        ((TextView) convertView.findViewById(R.id.contact_row_number)).setText(contact.getNumber());
        ((TextView) convertView.findViewById(R.id.contact_row_type)).setText(contact.getType());
        return convertView;
    }
}

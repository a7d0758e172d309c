/*
 * A RecyclerView adapter over a contacts cursor that must include the _ID and DISPLAY_NAME
 * columns. Each bind moves the cursor to the row's position, reads both values and shows the name.
 * A tap sends the id and the name to Contact_ViewActivity.
 */
package com.lanmero.telecomksa.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.Contacts;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmero.telecomksa.Contact_ViewActivity;
import com.lanmero.telecomksa.R;

/**
 * The device contacts list, one display name per row. A tap opens Contact_ViewActivity for the
 * row's contact.
 */
public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder> {
    private final Context context;
    /**
     * Never closed or swapped here; it must stay open for as long as the adapter is attached.
     */
    private final Cursor cursor;

    public ContactsAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.contacts_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Needed on every bind, because all rows share one cursor and the previous bind left it
        // somewhere else.
        cursor.moveToPosition(position);
        // The id and name are copied into final locals, so the click listener keeps this row's
        // values after the cursor moves on.
        final String id = cursor.getString(cursor.getColumnIndex(Contacts._ID));
        final String name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
        holder.nameText.setText(name);
        // The listener is replaced on every bind, so a recycled holder never opens the contact of
        // the row it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, Contact_ViewActivity.class);
                intent.putExtra("contact_id", id);
                intent.putExtra("contact_name", name);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count is the cursor's count at the moment the RecyclerView asks for it.
        return cursor.getCount();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nameText;

        ViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.contacts_row_name);
        }
    }
}

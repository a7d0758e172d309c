/*
 * Tests the contacts page, the contact detail screen and the hand-off of a number to the dialpad.
 * They run against a ContactsProvider registered as the device's contacts authority. addContact
 * writes contacts and their phone rows through the app's ContentResolver before or after launch.
 * contactList waits for MainActivity's background load and lays the RecyclerView out so its rows
 * can be read. detailRow builds one row of the detail list straight from its adapter.
 */
package com.lanmero.telecomksa;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmero.telecomksa.dialpad.ContactsFragment;
import com.lanmero.telecomksa.dialpad.DialpadFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import standin.ContactsProvider;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class ContactsTest {

    /** The host's contacts provider, empty. */
    static void deviceContacts() {
        // Registered under the contacts authority, so every ContentResolver call to contacts URIs
        // reaches this provider.
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
    }

    /** A device contact with its numbers as {number, type, label} triples; returns its id. */
    static long addContact(String name, Object... phones) {
        ContentValues values = new ContentValues();
        values.put(Contacts.DISPLAY_NAME, name);
        // The returned URI ends in the new row's id, which links the phone rows below to this
        // contact.
        long id = ContentUris.parseId(Host.app().getContentResolver().insert(Contacts.CONTENT_URI, values));
        // The varargs are read three at a time, so their count must be a multiple of 3 and each
        // triple must be String, Integer, String, or a cast fails.
        for (int i = 0; i < phones.length; i += 3) {
            values = new ContentValues();
            values.put(Phone.CONTACT_ID, id);
            values.put(Phone.NUMBER, (String) phones[i]);
            values.put(Phone.TYPE, (Integer) phones[i + 1]);
            values.put(Phone.LABEL, (String) phones[i + 2]);
            Host.app().getContentResolver().insert(Phone.CONTENT_URI, values);
        }
        return id;
    }

    private static RecyclerView contactList(MainActivity main) throws Exception {
        // The cursor is loaded on another thread; both checks are needed so a reload still in
        // flight is not read.
        Host.await(() -> main.getContactsCursor() != null && !main.isContactsLoading());
        RecyclerView list = (RecyclerView) main.findViewById(R.id.contacts_recyclerview);
        // A RecyclerView creates view holders only when laid out; without this,
        // findViewHolderForAdapterPosition returns null.
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        return list;
    }

    private static String row(RecyclerView list, int position) {
        // Each row's item view is itself the TextView holding the name.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView).getText().toString();
    }

    private static String detailRow(Contact_ViewActivity detail, int position, int id) {
        ListView list = (ListView) detail.findViewById(R.id.contactdetails_listview);
        // A null convertView makes the adapter inflate a new row for that position.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void contactsPageListsSearchesAndReloads() throws Exception {
        Host.servers();
        deviceContacts();
        MainActivity main = Host.launch();
        contactList(main);
        // With an empty provider the no-data view is shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.nodata).getVisibility());

        addContact("Joanna", "0201", Phone.TYPE_HOME, null);
        addContact("Bob", "0202", Phone.TYPE_HOME, null);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.contacts_swiperefresh_layout);
        // Calls the listener the swipe gesture would trigger, so the two new contacts are loaded.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        RecyclerView list = contactList(main);
        assertEquals(2, list.getAdapter().getItemCount());
        // Bob comes before Joanna, so rows are ordered by name.
        assertEquals("Bob", row(list, 0));
        assertEquals(View.GONE, main.findViewById(R.id.nodata).getVisibility());

        EditText search = (EditText) main.findViewById(R.id.editTextView1);
        // "ann" matches inside "Joanna", and Bob drops out.
        search.setText("ann");
        list = contactList(main);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Joanna", row(list, 0));
        search.setText("");
        // Clearing the search loads the full list again.
        Host.await(() -> main.getContactsCursor().getCount() == 2);
        assertEquals(2, contactList(main).getAdapter().getItemCount());
        // an update request reloads the whole list
        search.setText("ann");
        // Even with "ann" in the search box, the reload returns both contacts.
        ReflectionHelpers.<ContactsFragment>getStaticField(ContactsFragment.class, "instance").onUpdateRequested(main, true, null);
        Host.await(() -> main.getContactsCursor().getCount() == 2);

        main.findViewById(R.id.contactsfab).performClick();
        Intent editor = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSERT, editor.getAction());
        // The button opens the system editor to insert a new contact.
        assertEquals(Contacts.CONTENT_TYPE, editor.getType());
    }

    @Test
    public void contactDetailHandsANumberToTheDialpad() throws Exception {
        Host.servers();
        deviceContacts();
        addContact("Joanna", "012 345 6789", Phone.TYPE_MOBILE, null);
        MainActivity main = Host.launch();
        // Page 2 holds the contacts list; the item clicked there starts the detail screen.
        main.viewPager.setCurrentItem(2);
        RecyclerView list = contactList(main);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("Joanna", intent.getStringExtra("contact_name"));

        Contact_ViewActivity detail = Robolectric.buildActivity(Contact_ViewActivity.class, intent).setup().get();
        assertEquals("Joanna", Host.text(detail, R.id.contactnametextview));
        assertEquals("Mobile", detailRow(detail, 0, R.id.contact_row_type));
        ((ListView) detail.findViewById(R.id.contactdetails_listview)).performItemClick(null, 0, 0);
        // The hand-off to the dialpad is posted with a delay, so the clock is advanced rather than
        // just idled.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        // "012 345 6789" reaches the dialpad with its spaces removed, and the pager switches back
        // to page 0.
        assertEquals("0123456789", DialpadFragment.pendingNumber);
        assertEquals(0, main.viewPager.getCurrentItem());
        assertEquals("0123456789", Host.text(main, R.id.edit_num));
    }

    @Test
    public void numberTypesAreNamedAndSpacesDropped() throws Exception {
        Host.servers();
        deviceContacts();
        // Five numbers, one per type; only the custom one has a label.
        long id = addContact("Ann", " 01 2 ", Phone.TYPE_HOME, null, "02", Phone.TYPE_WORK, null,
                "03", Phone.TYPE_OTHER, null, "04", Phone.TYPE_CUSTOM, "Boat", "05", Phone.TYPE_PAGER, null);
        Intent intent = new Intent(Host.app(), Contact_ViewActivity.class)
                .putExtra("contact_id", String.valueOf(id)).putExtra("contact_name", "Ann");
        Contact_ViewActivity detail = Robolectric.buildActivity(Contact_ViewActivity.class, intent).setup().get();
        // A custom type shows its label ("Boat"), and a pager number shows an empty type.
        String[] types = {"Home", "Work", "Other", "Boat", ""};
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], detailRow(detail, i, R.id.contact_row_type));
        }
        // " 01 2 " loses every space, including leading and trailing ones.
        assertEquals("012", detailRow(detail, 0, R.id.contact_row_number));
    }
}

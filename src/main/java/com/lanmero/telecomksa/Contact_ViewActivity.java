/*
 * Shows the phone numbers of one device contact and hands a tapped number to the dialpad. onCreate
 * reads contact_id from the launching intent and loads the rows synchronously through
 * loadContacts, which also fills the name and picture views. It then binds those rows to a
 * ContactAdapter. Tapping a row stores its number in DialpadFragment.pendingNumber and closes this
 * screen. Shortly after, MainActivity's pager switches to its first page so the dialpad picks the
 * number up.
 */
package com.lanmero.telecomksa;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmero.telecomksa.Utililties.LoadingDialog;
import com.lanmero.telecomksa.adapter.ContactAdapter;
import com.lanmero.telecomksa.dialpad.DialpadFragment;
import com.lanmero.telecomksa.model.Contact;

import java.util.ArrayList;
import java.util.List;

public class Contact_ViewActivity extends Activity {
	private String contactId; 
	private String contactName; 
	private TextView contactNameView;
	private ListView detailsListView; 
	private ImageView backButton; 
	private ContactAdapter contactAdapter; 
	private LoadingDialog loadingDialog;
	private ImageView contactImageView;

	
	 /**
	  * Builds one Contact per phone row of the contact whose _ID matches: the display name comes
	  * from the contacts table, then the phone table is queried by CONTACT_ID. If no contact
	  * matches, or it has no phone rows, the list comes back empty and the name view is not set.
	  */
	 private List<Contact> loadContacts(String id) {
		 List<Contact> list = new ArrayList<Contact>();

        ContentResolver contentResolver = getContentResolver();
        String selection = ContactsContract.Contacts._ID + " = ?";
        String[] selectionArgs = {id};
        Cursor cursor =
                contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, selection, selectionArgs, null);

        if (cursor != null && cursor.getCount() > 0) {            
            if (cursor.moveToFirst()) {
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                contactNameView.setText(name);                

                // The phone query filters on the contactId field rather than the id parameter;
                // onCreate passes that same field, so the two agree.
                Cursor cursorPhone = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId},
                        null);
                if (cursorPhone != null && cursorPhone.getCount() > 0) {
                    if (cursorPhone.moveToFirst()) {
                        do {
                        	Contact contact = new Contact();
                            String phoneNumber = cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).trim();
                            // Spaces are stripped after trimming, so "12 34 56" is stored as
                            // "123456".
                            if (phoneNumber.contains(" ")) {
                                phoneNumber = phoneNumber.replace(" ", "");
                            }
                            // Set on every phone row, so the picture becomes the default one
                            // whenever the contact has at least one number.
                            contactImageView.setImageResource(R.drawable.ic_contactpicture);
                            cursorPhone.getColumnIndex(BaseColumns._ID);

                            int type = cursorPhone.getInt(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                            String typeStr = "";
                            // Types outside these five cases, such as a fax number, keep an empty
                            // label; custom types take the user's own LABEL text.
                            switch (type) {

                                case Phone.TYPE_HOME:

                                    typeStr = "Home";
                                    break;

                                case Phone.TYPE_MOBILE:

                                    typeStr = "Mobile";
                                    break;

                                case Phone.TYPE_WORK:

                                    typeStr = "Work";
                                    break;

                                case Phone.TYPE_OTHER:

                                    typeStr = "Other";
                                    break;

                                case Phone.TYPE_CUSTOM:										
                                    typeStr = cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                                    break;
                            }                           
                            					
                            contact.setId(id);
                            contact.setName(name);
                            contact.setNumber(phoneNumber);
                            contact.setPhoto(null); 
                            contact.setType(typeStr); 
                            list.add(contact);
                            
                        } while (cursorPhone.moveToNext());
                    }
                }
                // Both cursors are closed whichever branch ran, including when they returned no
                // rows.
                if (cursorPhone != null) {
                    cursorPhone.close();
                }
            }            
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
	}
	
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {   
	    	super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_contact_view);

	        Bundle bundle = getIntent().getExtras();
	        // Only contactId drives the load; the name shown on screen is read from the contacts
	        // table instead.
	        this.contactId = bundle.getString("contact_id");
	        this.contactName = bundle.getString("contact_name");
	        this.contactNameView = (TextView)findViewById(R.id.contactnametextview);
	        this.detailsListView = (ListView)findViewById(R.id.contactdetails_listview);
	        this.backButton = (ImageView)findViewById(R.id.backbutton); 
	        this.backButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish(); 					
				}
			});
	        
	        this.contactImageView =(ImageView)findViewById(R.id.contactImageview); 
	        // The dialog is dismissed at the end of onCreate, once the synchronous load has
	        // returned.
	        loadingDialog = LoadingDialog.show(Contact_ViewActivity.this, "", true, true, null);
	        
	        final List<Contact> contacts = loadContacts(this.contactId);
	        
	        contactAdapter = new ContactAdapter(Contact_ViewActivity.this, contacts); 
	        this.detailsListView.setAdapter(contactAdapter);
	        
	        this.detailsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	                
	            	// Indexes the same list the adapter shows, so position maps directly to a
	            	// loaded row.
	            	DialpadFragment.pendingNumber = contacts.get(position).getNumber(); 
	                
	                // After 10 ms, and only once the pager exists, DialpadFragment.onResume is
	                // called again so the dialpad reads the pendingNumber set above.
	                new Handler().postDelayed(new Runnable() {
	                    @Override
	                    public void run() {	                        
	                        // Without a pager the number just stays in pendingNumber and nothing
	                        // else happens here.
	                        if(MainActivity.getInstance().viewPager != null) {
	                            MainActivity.getInstance().viewPager.setCurrentItem(0, true);	                            
	                            DialpadFragment.getInstance().onResume(); 
	                        }
	                    }
	                },10);

	                // finish() runs right away; the posted runnable is queued on this thread's
	                // looper and still fires after the activity is gone.
	                finish();
	            }
	        });

	        loadingDialog.dismiss(); 	        
	    }

}

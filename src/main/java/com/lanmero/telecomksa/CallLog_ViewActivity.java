/*
 * Shows the call history of one contact for one date and lets the user call that number again. The
 * intent's extras supply the number, name and date. The list is first filtered from CallLogStore's
 * call logs and later reloaded from CallLogDatabase when a local broadcast asks for it. A call
 * goes through checks on re-registration, SIP status, any active call and the network. It then
 * saves an outgoing log entry, notifies the call log screen by local broadcast and opens
 * Call_activity. The receiver is registered in onResume and unregistered in onDestroy.
 */
package com.lanmero.telecomksa;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmero.telecomksa.Utililties.CallLogStore;
import com.lanmero.telecomksa.Utililties.LoadingDialog;
import com.lanmero.telecomksa.adapters.CallLogAdapter;
import com.lanmero.telecomksa.contacts.ContactLookup;
import com.lanmero.telecomksa.database.CallLogDatabase;
import com.lanmero.telecomksa.dialpad.DialpadFragment;
import com.lanmero.telecomksa.listeners.ContactListener;
import com.lanmero.telecomksa.model.CallLogEntry;
import com.lanmero.telecomksa.model.Contact;
import com.lanmero.telecomksa.sip.core.CallStateManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CallLog_ViewActivity extends Activity implements View.OnClickListener, ContactListener {
    /**
     * These are the entries on screen: at first a subset of allCallLogs, later replaced by
     * database results when the update broadcast arrives.
     */
    private List<CallLogEntry> callLogs;
    private CallLogAdapter adapter;
    private ListView callLogList;
    private ImageView backButton, callImage, contactImage;
    private TextView nameText, numberText, footerText;
    private SharedPreferences sharedPreferences;
    /**
     * contactNumberWithZeros is matched against each entry's normalized number, both when
     * filtering and when reloading from the database; contactNumber is only displayed and looked
     * up in contacts.
     */
    private String date = "", contactNumber = "", contactName = "", contactNumberWithZeros = "";
    private String username = "";
    private LoadingDialog loadingDialog;
    private List<CallLogEntry> allCallLogs;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver callLogReceiver;
    private CoordinatorLayout coordinatorLayout;
    App_Sip_On app;


    /**
     * * Fetch Call Log History for particular Contact with the Date
     *
     * @param contactNumber
     */
    private List<CallLogEntry> filterCallLogs(String contactNumber, String date) {
        // A linear scan that keeps the original order; number and date must both match, ignoring
        // case. Neither argument may be null, because equalsIgnoreCase is called on them.
        List<CallLogEntry> callEntryList = new ArrayList<>();
        for (int i = 0; i < allCallLogs.size(); i++) {
            CallLogEntry callLogEntry = allCallLogs.get(i);
            if (contactNumber.equalsIgnoreCase(callLogEntry.getNormalizedNumber()) && date.equalsIgnoreCase(callLogEntry.getDate()))
                callEntryList.add(callLogEntry);
        }
        return callEntryList;
    }

    /**
     * Completes an outgoing entry and stores it. Name and photo come from the phone's contacts,
     * with the name "" when none is found. The user is the stored username, and the timestamp and
     * the dd/MM/yyyy date come from the current time. The entry is inserted only when its number
     * is non-empty, and only a successful insert broadcasts a call log refresh. Whatever
     * insertCallLog returned, including null, becomes CallStateManager's current call log and is
     * returned.
     */
    private CallLogEntry saveCallLog(CallLogEntry callLogEntry) {
        String contactname = "";
        if (callLogEntry != null && callLogEntry.getNumber() != null && !callLogEntry.getNumber().equalsIgnoreCase("")) {
            Contact contact = ContactLookup.findContact(this, callLogEntry.getNumber());
            if (contact != null && contact.getName() != null && !contact.getName().equalsIgnoreCase(""))
                contactname = contact.getName();
            /**To get Contact Image Of Number
             *
             */
            if (contact != null && contact.getPhoto() != null)
                callLogEntry.setPhoto(contact.getPhoto());
        }
        callLogEntry.setName(contactname);
        callLogEntry.setUsername(username);
        Date currentTime = new Date();
        callLogEntry.setTimestamp(currentTime.getTime());
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        callLogEntry.setDate(dateFormat.format(currentTime));
        CallLogDatabase database = new CallLogDatabase(getApplicationContext());
        database.open();
        CallLogEntry entry = null;

        if (callLogEntry.getNumber() != null && !callLogEntry.getNumber().equals("")) {
            entry = database.insertCallLog(callLogEntry);
            if (entry != null && entry.getNumber() != null)
                sendCallLogUpdate(true, "");
        }

        // The database is closed and released after the insert, so each save opens its own handle.
        database.close();
        database.release();
        CallStateManager.getInstance().setCurrentCallLog(entry);
        return entry;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This runs for any result with RESULT_OK, and for request code 0 whatever the result; the
        // call screen uses request code 10, so its return counts only with RESULT_OK. If the shown
        // number now matches a contact whose name differs from the displayed one, the header is
        // refreshed. Both the call log and contacts screens are then told to update.
        if (resultCode == RESULT_OK || requestCode == 0) {
            String number = numberText.getText().toString().trim();
            if (number != null && number.length() > 0) {
                Contact contact = ContactLookup.findContact(CallLog_ViewActivity.this, number);
                if (contact != null && contact.getName() != null && !contact.getName().equalsIgnoreCase("")) {
                    String name = nameText.getText().toString().trim();
                    // Checking Contact Name Available or Not
                    if (!name.equalsIgnoreCase(contact.getName())) {
                        // The loading dialog is shown and dismissed within this synchronous block,
                        // so it covers only these updates.
                        loadingDialog = LoadingDialog.show(this, "", true, true, null);
                        updateContactInfo(number, contact.getName(), date);
                        sendCallLogUpdate(true, number);
                        sendContactsUpdate(true);
                        loadingDialog.dismiss();
                    }
                }
            }
        }

    }

    @Override
    public void onClick(View v) {
        // The call button reaches startCall whether or not AE is enabled with bridge status "1".
        switch (v.getId()) {
            case R.id.callImageview:
                String bridgeStatus = sharedPreferences.getString("bridge_status", "");
                if (App_Sip_On.getInstance().isAeEnabled(this) && bridgeStatus != null && bridgeStatus.equalsIgnoreCase("1")) {
                    startCall(v);
                } else {
                    startCall(v);
                }
                break;
            case R.id.backbutton:
                finish();
                break;

        }

    }

    /**
     * * To Initiate the Call
     *
     * @param v
     */
    private void startCall(View v) {
        // Each guard shows its own snackbar on failure, checked in order. Re-registration status
        // must be 0, the dial pad's status text must read "Ready to Call" ignoring case, no call
        // may be active and the network must be available. A status of "408-Re-register" is shown
        // as "408-Re-register: Request Time Out"; any other status text is shown as it is.
        if (MainActivity.reRegistrationStatus == 0) {//checking Status of Reregistration
            // The chained assignment also stores the number in DialpadFragment's static
            // pendingNumber.
            String number = DialpadFragment.pendingNumber = numberText.getText().toString();
            String status = DialpadFragment.readyCallText.getText().toString().trim();
            if (status.equalsIgnoreCase("Ready to Call")) {//Checking on SIP Status for Made a Call
                if (MainActivity.activeCall == null) {//Checking for an ongoing call
                    if (NetworkChecker.getInstance(app).isNetworkAvailable())//Checking Network Availability
                        placeCall(number);
                    else
                    {
                        showSnackbar("No Internet Connection");
                    }

                } else
                    showSnackbar("Please wait, until the previous call gets disconnected");
            } else if (status != null && status.equalsIgnoreCase("408-Re-register"))
                showSnackbar(status + ": Request Time Out");
            else
                showSnackbar(status);
        } else
            showSnackbar("Please check your Network & Re-register");
    }

    /**
     * show Snackbar
     *
     * @param message
     */
    private void showSnackbar(String message) {
        // The snackbar is anchored to the coordinator layout, and its text is recoloured with
        // colorPrimary through the support library's snackbar_text view id.
        Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
        View sncView = snackbar.getView();
        TextView textView = (TextView) sncView.findViewById(R.id.snackbar_text);
        textView.setTextColor(getResources().getColor(R.color.colorPrimary));
        snackbar.show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calllog_view);
        app = (App_Sip_On) getApplication();
        initialization();


    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // This pairs with the registration made in onResume, using the receiver built during
        // onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callLogReceiver);

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v("CallLog_ViewActivity", "onPause");
        getTopActivity();
    }

    private ComponentName getTopActivity() {
        // Returns the component at the top of the most recent running task reported by
        // ActivityManager.
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        return am.getRunningTasks(1).get(0).topActivity;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens for the CallLog_ViewActivity update action while resumed. sendCallLogUpdate
        // sends the CallLogsActivity action instead, so this screen does not receive its own save
        // notices.
        LocalBroadcastManager.getInstance(this).registerReceiver(callLogReceiver, new IntentFilter("com.lanmero.telecomksa.CallLog_ViewActivity.REQUEST_UPDATE"));
    }

    /**
     * To initialize the values
     */
    private void initialization() {
        // View lookups must come first, because updateContactInfo and the adapter write into them.
        // The intent must carry extras, or getExtras returns null and this throws.
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.callLogsview_coordinatorLayout);
        nameText = (TextView) findViewById(R.id.nametextview);
        numberText = (TextView) findViewById(R.id.numbertextview);
        callLogList = (ListView) findViewById(R.id.callLog_listview);
        callImage = (ImageView) findViewById(R.id.callImageview);
        footerText = (TextView) findViewById(R.id.footer_text);
        contactImage = (ImageView) findViewById(R.id.contactImageview);
        sharedPreferences = getSharedPreferences("appsettings", MODE_PRIVATE);
        username = sharedPreferences.getString("username", "");
        callImage.setOnClickListener(this);
        backButton = (ImageView) findViewById(R.id.backbutton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Holds what the store returns; filterCallLogs builds a new list from it, so clearing
        // callLogs later does not touch this one.
        allCallLogs = CallLogStore.getInstance().getCallLogs();
        contactNumber = getIntent().getExtras().getString("contact_number");
        date = getIntent().getExtras().getString("date");
        contactName = getIntent().getExtras().getString("contact_name");
        contactNumberWithZeros = getIntent().getExtras().getString("contact_phnumber_withzeros");
        loadingDialog = LoadingDialog.show(this, "", true, true, null);
        /**
         * To Update Contact Details
         */
        updateContactInfo(contactNumber, contactName, date);
        // This must run before onResume registers callLogReceiver, which would otherwise still be
        // null.
        createCallReceiver();

        footerText.setText("Version- 1.1");

        callLogs = filterCallLogs(contactNumberWithZeros, date);
        adapter = new CallLogAdapter(this, callLogs);
        callLogList.setAdapter(adapter);
        loadingDialog.dismiss();
        getTopActivity();

    }

    @Override
    public void onContactsStarted() {
        return;
    }

    @Override
    public void onContactsLoaded(Context context, boolean success, List<CallLogEntry> callLogEntryList) {
        // On success with a non-empty list, the first entry supplies the header number and date.
        // Its name is "" when no contact matches, and updateContactInfo then shows it blank. The
        // whole list becomes the adapter's data without the date filter, while callLogs itself is
        // left unchanged.
        if (success) {
            if (callLogEntryList != null && !callLogEntryList.isEmpty()) {
                loadingDialog = LoadingDialog.show(this, "", true, true, null);
                String name = "";
                if (callLogEntryList.get(0) != null && callLogEntryList.get(0).getNumber() != null && !callLogEntryList.get(0).getNumber().equalsIgnoreCase("")) {
                    Contact contact = ContactLookup.findContact(context, "" + callLogEntryList.get(0).getNumber());
                    if (contact != null && contact.getName() != null && !contact.getName().equalsIgnoreCase(""))
                        name = contact.getName();
                    updateContactInfo(callLogEntryList.get(0).getNumber(), name, callLogEntryList.get(0).getDate());
                }
                adapter = new CallLogAdapter(this, callLogEntryList);
                callLogList.setAdapter(adapter);
                loadingDialog.dismiss();
            }
        }


    }

    /**
     * To Update the Call Log details using LocalBroadCast
     *
     * @param updation
     */
    public void sendCallLogUpdate(boolean updation, String addedNumber) {
        // Targets the call log list screen's action; addedNumber is "" after a save and the
        // renamed number after a contact change.
        Intent intent = new Intent("com.lanmero.telecomksa.CallLogsActivity.REQUEST_UPDATE");
        intent.putExtra("Updation", updation);
        intent.putExtra("addednumber", addedNumber);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * To Update the Contact List using LocalBroadCast
     *
     * @param updation
     */
    public void sendContactsUpdate(boolean updation) {
        Intent intent = new Intent("com.lanmero.telecomksa.ContactsActivity.REQUEST_UPDATE");
        intent.putExtra("Updation", updation);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * * To Place the Call
     *
     * @param number
     */
    private void placeCall(String number) {
        // Requires registration status "REGD", and otherwise shows the literal text
        // "sip_reg_failed". The saved entry keeps the number as typed, while the normalized number
        // and the "phno" extra use the stripped form.
        if (CallStateManager.getInstance().getRegistrationStatus().equals("REGD")) {
            CallLogEntry callLogEntry = new CallLogEntry();
            callLogEntry.setNumber(number);
            String checknumber = stripSymbols(number);
            callLogEntry.setCallType(0);
            String regex = "^[+].*";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(checknumber);
            // [+|00] is a character class, so only the first character is tested against '+', '|'
            // or '0'. stripSymbols has already removed every '+', so "+96650" arrives as "96650",
            // fails the class and is stored as "0096650". "0501234" starts with '0' and is stored
            // unchanged.
            regex = "^[+|00].*";
            pattern = Pattern.compile(regex);
            if (!pattern.matcher(checknumber).matches())
                callLogEntry.setNormalizedNumber("00" + checknumber);
            else if (matcher.matches())
                callLogEntry.setNormalizedNumber("00" + checknumber.substring(1));
            else
                callLogEntry.setNormalizedNumber(checknumber);
            callLogEntry.setIncoming(false);
            CallLogEntry entry = saveCallLog(callLogEntry);
            Intent callIntent = new Intent(this,
                    Call_activity.class);
            // REORDER_TO_FRONT brings an existing Call_activity forward instead of stacking a new
            // one, and SINGLE_TOP avoids a duplicate when it is already on top.
            callIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            callIntent.putExtra("islocalextention", true);
            callIntent.putExtra("phno", "" + checknumber);
            callIntent.putExtra("call_log", entry);
            callIntent.putExtra("call_type", 0);
            callIntent.putExtra("call_from", "from_callogview");
            startActivityForResult(callIntent, 10);

        } else {
            showSnackbar("sip_reg_failed");

        }

    }

    /**
     * Removes every + - _ ! @ and %. For example "+12-34" becomes "1234".
     */
    private String stripSymbols(String phoneNumber) {

        String checkString = phoneNumber;
        if (checkString.contains("+")) {
            checkString = checkString.replace("+", "");
        }
        if (checkString.contains("-")) {
            checkString = checkString.replace("-", "");
        }
        if (checkString.contains("_")) {
            checkString = checkString.replace("_", "");
        }
        if (checkString.contains("!")) {
            checkString = checkString.replace("!", "");
        }
        if (checkString.contains("@")) {
            checkString = checkString.replace("@", "");
        }
        if (checkString.contains("%")) {
            checkString = checkString.replace("%", "");
        }

        return checkString;
    }

    /**
     * To update contact information
     * name
     */
    private void updateContactInfo(String number, String name, String date) {
        // The given name is shown unless it is null or equals the number ignoring case, in which
        // case the unknown-contact string appears. The photo changes only when the number matches
        // a named contact: its picture scaled to 50x50, or the default icon if it has none.
        // Otherwise the previous image stays.
        if (name != null && (number == null || !number.equalsIgnoreCase(name)))
            nameText.setText(name);
        else
            nameText.setText(getResources().getString(R.string.unknown_contact));
        numberText.setText(number);
        Contact contact = ContactLookup.findContact(CallLog_ViewActivity.this, number);
        if (contact != null && contact.getName() != null && !contact.getName().equalsIgnoreCase("")) {
            if (contact != null && contact.getPhoto() != null) {
                contactImage.setImageBitmap(ContactLookup.scaleBitmap(contact.getPhoto(), 50, 50));
            } else {
                contactImage.setImageResource(R.drawable.ic_contact_user1);
            }
        }

    }

    /**
     * To create a BroadCast Receiver for Call Update
     */
    private void createCallReceiver() {
        // Acts only when the extra update_callLogsViewList is true. The old list is emptied, the
        // entries for contactNumberWithZeros and date are read back from the database, and a new
        // adapter replaces the old one.
        callLogReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean update = intent.getBooleanExtra("update_callLogsViewList", false);
                if (update) {
                    callLogs.clear();
                    CallLogDatabase callLogDatabase = new CallLogDatabase(context);
                    callLogDatabase.open();
                    callLogs = callLogDatabase.getCallLogs(contactNumberWithZeros, date);
                    callLogDatabase.close();
                    callLogDatabase.release();
                    adapter = new CallLogAdapter(CallLog_ViewActivity.this, callLogs);
                    callLogList.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            }
        };
    }

}

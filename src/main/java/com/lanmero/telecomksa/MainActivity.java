/*
 * Hosts the four-page pager and connects the SIP service, the dialpad and the settings screen. The
 * service posts messages to the static main-thread handler, which forwards them to
 * DialpadFragment.uiHandler. Registration results also close the pending login dialog and
 * broadcast REQUEST_UPDATE so the dialpad rebuilds its status line. Login goes through notifyLogin
 * or startVpn, which start MyAppObserverService. Logout goes through signOut, which deletes the
 * account, writes "logged_out" to the app_logout_settings preferences and stops the service and
 * the tunnel. The device contacts come from a CursorLoader and reach the contacts page through
 * ContactsListener callbacks. Much of this state is static so other classes can reach it without a
 * reference to the activity.
 */
package com.lanmero.telecomksa;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.lanmero.telecomksa.dialpad.CallLogsFragment;
import com.lanmero.telecomksa.dialpad.ContactsFragment;
import com.lanmero.telecomksa.dialpad.DialpadFragment;
import com.lanmero.telecomksa.dialpad.MoreFragment;
import com.lanmero.telecomksa.interfaces.SettingsListener;
import com.lanmero.telecomksa.listeners.CallStateListener;
import com.lanmero.telecomksa.listeners.ContactsListener;
import com.lanmero.telecomksa.model.RegistrationStatus;
import com.lanmero.telecomksa.sip.core.CallStateManager;
import com.lanmero.telecomksa.sip.core.SipCall;
import com.lanmero.telecomksa.sip.core.SipEngine;

import de.blinkt.openvpn.activities.SiponOVPNConfigConverter;
import hu.blint.ssldroid.SSLDroid;

import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 * The main window: a pager with the dialpad, the call log, the contacts and the "more" page. It
 * relays the SIP service's messages to the dialpad, loads the device contacts, starts and stops
 * the SIP service on login and logout, and runs the VPN tunnel that the settings screen asks for.
 */
public class MainActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        CallbackHolder.Callback, ConnectivityReceiver.ConnectivityListener {

    /**
     * The call in progress; logoutWithRestart declines it and sets this back to null before
     * signing out.
     */
    public static SipCall activeCall = null;
    /**
     * Created in onCreate on the main looper, so messages posted from any thread are handled on
     * the UI thread; it stays null until the first onCreate.
     */
    public static Handler handler = null;
    /**
     * Raised by startSipService just before it asks for the service to start.
     */
    public static boolean loginInProgress = false;
    /**
     * Set by signOut when it takes a running tunnel down, and cleared again when startVpn brings
     * one up.
     */
    public static boolean vpnRestarting = false;
    public static boolean reconnectPending = false;
    /**
     * 0 while no re-registration is pending.
     */
    public static int reRegistrationStatus = 0;
    /**
     * The live activity; onDestroy clears it only while it still points at that activity, so a
     * newer instance created first keeps its reference.
     */
    private static MainActivity instance = null;

    public ViewPager viewPager;
    private MoreFragment moreFragment;
    /**
     * Mirrors the resumed state: true between onResume and onPause, and read through
     * isInForeground.
     */
    private boolean inForeground = false;
    private Cursor contactsCursor;
    /**
     * contactsLoading is true from loadContacts until onLoadFinished. contactsLoaded is set by
     * callers through setContactsLoaded and reset to false whenever a load finishes.
     */
    private boolean contactsLoading = false, contactsLoaded = false;
    private CallStateListener callStateListener;
    private SettingsListener settingsListener;
    private ContactsListener contactsListener;
    private ConnectivityReceiver connectivityReceiver;

    /**
     * getInstance and getActivity return the same reference, which is null before onCreate and
     * after onDestroy of the current instance.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    public static MainActivity getActivity() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published before any setup, so callbacks fired during the rest of onCreate can already
        // reach the activity.
        instance = this;
        setContentView(R.layout.activity_main);
        // Service message 2 (call state) and 1 (incoming call) keep their numbers for the dialpad;
        // 5 (registration result) becomes 3, and the dialpad then rebuilds its status line from
        // the result: ready with the balance, or the failure's status code in its own wording.
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (DialpadFragment.uiHandler != null) {
                    // Sent only while the dialpad has a handler; otherwise the message is dropped,
                    // because nothing queues it. Example: a message with what 5 reaches the
                    // dialpad as what 3, carrying the same RegistrationStatus object.
                    Message.obtain(DialpadFragment.uiHandler, msg.what == 5 ? 3 : msg.what, msg.obj).sendToTarget();
                }
                if (msg.what == 5) {
                    // the "Registering, Please wait" dialog that the settings screen handed over
                    App_Sip_On app = (App_Sip_On) getApplication();
                    if (app.getLoadingDialog() != null) {
                        app.getLoadingDialog().dismiss();
                        app.setLoadingDialog(null);
                    }
                    // Any code beginning with "2" counts as success and sends an empty Error
                    // extra. A code such as "403" is sent as it is, for the dialpad to word.
                    String code = ((RegistrationStatus) msg.obj).getStatusCode();
                    updateDialpad(code.startsWith("2") ? "" : code);
                }
                return true;
            }
        });
        ((App_Sip_On) getApplication()).setCallback(this);
        // The listener is a static field, so the most recently created activity is the one that
        // receives connectivity changes.
        ConnectivityReceiver.listener = this;
        // From Android 7.0 on, a manifest receiver no longer gets CONNECTIVITY_ACTION.
        connectivityReceiver = new ConnectivityReceiver();
        // Registered here and unregistered in onDestroy. The two calls must stay paired, because
        // unregistering a receiver that was never registered throws.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Kept in a field so that onActivityResult can pass request 999 to it; instantiateItem
        // replaces it with the restored fragment after a recreate.
        moreFragment = new MoreFragment();
        final Fragment[] pages = {new DialpadFragment(), new CallLogsFragment(), new ContactsFragment(), moreFragment};
        final String[] titles = {"Dialpad", "Call Logs", "Contacts", "More"};
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // A limit equal to the page count keeps all four fragments alive, so none loses its views
        // or listeners when the user swipes away from it.
        viewPager.setOffscreenPageLimit(pages.length);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Asked only when the fragment manager holds no saved fragment for this position.
                return pages[position];
            }

            /**
             * After a recreate the pager shows the pages it restored, not the new ones above.
             */
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Object page = super.instantiateItem(container, position);
                if (page instanceof MoreFragment) {
                    moreFragment = (MoreFragment) page;
                }
                return page;
            }

            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        // A user who stayed logged in registers again without the settings screen.
        String status = getSharedPreferences("app_logout_settings", MODE_PRIVATE).getString("app_logout_status", "");
        // An empty or "logged_out" status starts nothing here; the user logs in from the settings
        // screen instead.
        if (status.equals("logged_in")) {
            // If SipEngine.endpoint already exists, the "dont_call_app_init" action tells the
            // service not to set it up again; otherwise it takes the full login path.
            startSipService(SipEngine.endpoint == null ? "from_login_activity" : "dont_call_app_init");
        }
    }

    /**
     * The contacts load once the pages have their views: after a recreate, the restored contacts
     * page is already listening in onCreate, before its view exists.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else {
            // Request code 3 matches the answer in onRequestPermissionsResult; if the user denies
            // it, the contacts are never loaded.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 3);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the request is interrupted, so the length is checked
        // before index 0 is read.
        if (requestCode == 3 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        inForeground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        inForeground = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(connectivityReceiver);
        if (instance == this) {
            instance = null;
        }
    }

    public boolean isInForeground() {
        return inForeground;
    }

    /**
     * Codes 2 and 10 were asked by the dialpad, 999 by the "more" page. A settings result that
     * carries the tunnel values starts the VPN.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the dialpad no longer exists, results for codes 2 and 10 are dropped.
        if ((requestCode == 2 || requestCode == 10) && DialpadFragment.getInstance() != null) {
            DialpadFragment.getInstance().onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 999) {
            moreFragment.onActivityResult(requestCode, resultCode, data);
            // Every result for 999 reaches the "more" page. Only an OK result that carries
            // sRemotehost also starts the tunnel.
            if (resultCode == RESULT_OK && data != null && data.hasExtra("sRemotehost")) {
                startVpn(data);
            }
        }
    }

    /**
     * Imports the operator's VPN profile, starts the TLS tunnel with the values from the settings
     * screen, and then finishes the login as SettingsActivity.markLoggedIn does.
     */
    private void startVpn(Intent data) {
        // With disconnectVpnFlag set, the running tunnel service is stopped first, so the new
        // start begins from a stopped service.
        if (data.getBooleanExtra("disconnectVpnFlag", false)) {
            stopVpn();
        }
        new SiponOVPNConfigConverter().importFromAssets();
        Intent tunnel = new Intent(this, SSLDroid.class);
        // A missing port extra becomes 0 and a missing string becomes null; both are passed to
        // SSLDroid unchanged.
        tunnel.putExtra("localPort", data.getIntExtra("sLocalport", 0));
        tunnel.putExtra("remoteHost", data.getStringExtra("sRemotehost"));
        tunnel.putExtra("remotePort", data.getIntExtra("sRemoteport", 0));
        tunnel.putExtra("pkcsPass", data.getStringExtra("sPkcspass"));
        startService(tunnel);
        App_Sip_On app = (App_Sip_On) getApplication();
        // Both flags are set as soon as the service is asked to start, not once the tunnel is
        // confirmed up.
        app.setStunnelRunning(true);
        app.setVpnConnected(true);
        vpnRestarting = false;
        // commit() writes synchronously, so "logged_in" is stored before notifyLogin starts the
        // SIP service, and the next onCreate registers again without the settings screen.
        getSharedPreferences("app_logout_settings", MODE_PRIVATE).edit().putString("app_logout_status", "logged_in").commit();
        notifyLogin();
    }

    /**
     * Stops the tunnel service and clears both application flags; startVpn and signOut call it.
     */
    public void stopVpn() {
        stopService(new Intent(this, SSLDroid.class));
        App_Sip_On app = (App_Sip_On) getApplication();
        app.setStunnelRunning(false);
        app.setVpnConnected(false);
    }

    private void startSipService(String action) {
        loginInProgress = true;
        // The intent action tells MyAppObserverService which start path to take:
        // "from_login_activity" or "dont_call_app_init".
        startService(new Intent(this, MyAppObserverService.class).setAction(action));
    }

    @Override
    public void notifyLogin() {
        // Always takes the full login path, whether or not a SIP endpoint already exists.
        startSipService("from_login_activity");
    }

    @Override
    public void notifyLogout() {
        // Only stops the service; signOut handles the account, the preferences and the tunnel.
        stopService(new Intent(this, MyAppObserverService.class));
    }

    @Override
    public void onConnectivityChanged(boolean connected) {
        if (callStateListener != null) {
            // The listener gets this activity as its context, along with the new state.
            callStateListener.onNetworkStateChanged(this, connected);
        }
        // The dialpad checks the network again while it rebuilds its status line.
        updateDialpad(null);
    }

    @Override
    public void onDisconnected() {
        // Handled exactly like a change to "not connected".
        onConnectivityChanged(false);
    }

    public void setCallStateListener(CallStateListener callStateListener) {
        // One listener of each kind is kept: setting a new one replaces the old one, and null
        // removes it.
        this.callStateListener = callStateListener;
    }

    public void setSettingsListener(SettingsListener settingsListener) {
        this.settingsListener = settingsListener;
    }

    public void setContactsListener(ContactsListener contactsListener) {
        this.contactsListener = contactsListener;
    }

    /**
     * Asks before signing out.
     */
    public void showExitConfirm() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alertdialog_okcancel_layout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        ((TextView) dialog.findViewById(R.id.dialogmessage_textview)).setText("Sign out:\nDo you want to sign out?");
        dialog.findViewById(R.id.dialogok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                signOut();
            }
        });
        dialog.findViewById(R.id.dialogcancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Removes the SIP account, marks the user logged out, brings the VPN down, stops the SIP
     * service and lets the dialpad show it.
     */
    private void signOut() {
        CallStateManager manager = CallStateManager.getInstance();
        // Skipped when there is no manager or no account, so signing out still works when nothing
        // was ever registered.
        if (manager != null && manager.getSipAccount() != null) {
            manager.getSipAccount().delete();
            manager.setSipAccount(null);
            // Leaves the manager with no account and with the status text "UNREGD".
            manager.setRegistrationStatus("UNREGD");
        }
        // Written synchronously, so a restart right after this, as in logoutWithRestart, reads
        // "logged_out" and skips auto-registration in onCreate.
        getSharedPreferences("app_logout_settings", MODE_PRIVATE).edit().putString("app_logout_status", "logged_out").commit();
        // vpnRestarting is raised only when a tunnel was actually up.
        if (((App_Sip_On) getApplication()).isVpnConnected()) {
            vpnRestarting = true;
            stopVpn();
        }
        notifyLogout();
        // Sent with no Error extra, so the dialpad works out the logged-out status itself.
        updateDialpad(null);
    }

    /**
     * Asks the dialpad to rebuild its status line, reload the settings and refresh the balance;
     * error, when given, is the status to show.
     */
    private void updateDialpad(String error) {
        // The action string must match the one the dialpad registers for, because a local
        // broadcast with no matching receiver is simply dropped.
        Intent intent = new Intent("com.lanmero.telecomksa.DialActivity.REQUEST_UPDATE");
        intent.putExtra("Updation", true);
        // With no Error extra the dialpad decides the status itself; an empty string still counts
        // as given and means success.
        if (error != null) {
            intent.putExtra("Error", error);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Ends the active call, signs out, closes the settings screen and starts the app again from the
     * splash screen.
     */
    public void logoutWithRestart(Context context) {
        // Declines any live call first, so it does not outlive the account that signOut deletes.
        if (activeCall != null) {
            CallOpParam prm = new CallOpParam();
            prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
            try {
                activeCall.hangup(prm);
            } catch (Exception e) {
                e.printStackTrace();
            }
            activeCall = null;
        }
        signOut();
        if (settingsListener != null) {
            // Passes false to the settings screen's cancelAndFinish unchanged.
            settingsListener.cancelAndFinish(false);
        }
        Intent intent = new Intent(context, Splash_Activity.class);
        // NEW_TASK is needed because context may not be an activity. CLEAR_TASK removes every
        // screen of the old task, this one included, before the splash screen starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        finish();
    }

    /********************************************
     *  Device contacts
     ********************************************/
    public void loadContacts() {
        // The flag and the listener call come before the restart, so the contacts page shows its
        // loading state at once.
        contactsLoading = true;
        if (contactsListener != null) {
            contactsListener.onDataRefreshed(this, true);
        }
        // restartLoader, not initLoader, so each call queries the provider again instead of
        // handing back the previous cursor.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No projection, selection or arguments: every column of every contact, sorted by display
        // name in ascending order.
        return new CursorLoader(this, ContactsContract.Contacts.CONTENT_URI, null, null, null,
                ContactsContract.Contacts.DISPLAY_NAME + " ASC");
    }

    /**
     * Ends a pull-to-refresh too: contactsLoaded marks a refresh the user asked for.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader owns this cursor and closes it itself, so it is only stored here, never
        // closed.
        contactsCursor = data;
        contactsLoading = false;
        // Ends any refresh the user asked for, whatever value setContactsLoaded set before.
        contactsLoaded = false;
        if (contactsListener != null) {
            contactsListener.onDataRefreshed(this, false);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Cleared when the loader resets, so nothing reads a cursor the loader has closed.
        contactsCursor = null;
    }

    public Cursor getContactsCursor() {
        return contactsCursor;
    }

    public void setContactsCursor(Cursor contactsCursor) {
        this.contactsCursor = contactsCursor;
    }

    public boolean isContactsLoading() {
        return contactsLoading;
    }

    public boolean isContactsLoaded() {
        return contactsLoaded;
    }

    public void setContactsLoaded(boolean contactsLoaded) {
        this.contactsLoaded = contactsLoaded;
    }
}

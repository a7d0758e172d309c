/*
 * Runs the operator login screen: it checks that operator code, username and password are filled
 * in, posts the operator code to a Retrofit login service and, on an authenticated reply, stores
 * the returned switch, bridge, theme and tunnel values before handing a result back to the calling
 * activity. A submit tap flows from onClick to performLogin to requestLogin. That call's
 * asynchronous callback either reports failure or calls saveSettings, then picks
 * validateAllValues, markLoggedIn or a restart through Splash_Activity. State is shared through
 * four SharedPreferences files, static flags on MainActivity and local broadcasts, and
 * MainActivity.getInstance() must already exist when onCreate runs.
 */
package com.lanmero.telecomksa;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatDelegate;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmero.telecomksa.Utililties.KeyboardUtils;
import com.lanmero.telecomksa.Utililties.LoadingDialog;
import com.lanmero.telecomksa.api.LoginApi;
import com.lanmero.telecomksa.interfaces.SettingsListener;
import com.lanmero.telecomksa.models.LoginResponse;
import com.lanmero.telecomksa.sip.core.BridgeSettings;
import com.lanmero.telecomksa.sip.core.CallStateManager;
import com.lanmero.telecomksa.sip.core.SipAccount;

import hu.blint.ssldroid.SSLDroid;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Enumeration;

import javax.security.cert.CertificateException;
import javax.security.cert.CertificateExpiredException;
import javax.security.cert.X509Certificate;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.StringVector;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Login screen that also serves as MainActivity's SettingsListener, so MainActivity can close it
 * through cancelAndFinish; every exit goes through setResult, with RESULT_OK only after an
 * authenticated login or validated tunnel parameters and RESULT_CANCELED otherwise.
 */
public class SettingsActivity extends Activity implements View.OnClickListener, SettingsListener {

    private RelativeLayout submitLayout, cancelLayout;
    /**
     * Holds the last authenticated opcode, username and password; onCreate refills the password
     * field from it and the success path of requestLogin rewrites all three.
     */
    private SharedPreferences loginPrefs;
    private EditText opcodeEditText, usernameEditText, passwordEditText;
    /**
     * The "appsettings" file, reopened in several methods; it carries the server-supplied values
     * written by saveSettings plus flags such as is_from_settings, user_auth_failes and Vip_old.
     */
    private SharedPreferences appSettings;
    /**
     * Created in performLogin and null before the first submit; on success it is passed to the
     * application with setLoadingDialog so it keeps showing after this activity finishes.
     */
    private LoadingDialog progressDialog;
    private App_Sip_On app;
    /**
     * Read once in onCreate and only copied into the BridgeSettings built after a successful
     * login.
     */
    private boolean saveLogin;
    private ImageView backButton;
    /**
     * Stores "app_logout_status", which this class sets to "logged_out" in applySipSettings and to
     * "logged_in" in markLoggedIn.
     */
    private SharedPreferences logoutSettings = null;
    private SharedPreferences credentialsPrefs = null;
    /**
     * True while the password is shown unmasked; the touch listener, the text watcher and
     * hidePassword keep it in step with the field's transformation method and icon.
     */
    private boolean passwordVisible = false;
    private TextView footerText;
    /**
     * Taken from the "isvpnFailed" intent extra and false when the extra is missing; when true, an
     * authenticated login restarts the app through Splash_Activity instead of running the tunnel
     * checks.
     */
    private boolean vpnFailed=false;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Delivers REQUEST_UPDATE broadcasts inside this process through sendUpdateBroadcast.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Binds views, restores saved credentials, installs the password visibility toggle and reads
     * the isvpnFailed extra; no network or login work happens until submit is tapped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Registers this screen with MainActivity before anything else, so MainActivity can
        // dismiss it through cancelAndFinish; onDestroy removes the registration again.
        MainActivity.getInstance().setSettingsListener(this);
        broadcastManager = LocalBroadcastManager.getInstance(SettingsActivity.this);
        app = (App_Sip_On) getApplication();

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        backButton = (ImageView) findViewById(R.id.backbutton);
        backButton.setOnClickListener(this);

        cancelLayout = (RelativeLayout) findViewById(R.id.btn_cancellayout);
        cancelLayout.setOnClickListener(this);

        submitLayout = (RelativeLayout) findViewById(R.id.btn_submitlayout);
        submitLayout.setOnClickListener(this);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

        opcodeEditText = (EditText) findViewById(R.id.edit_opcode);
        usernameEditText = (EditText) findViewById(R.id.edit_uname);
        passwordEditText = (EditText) findViewById(R.id.edit_pwd);

        footerText = (TextView) findViewById(R.id.footer_text);

        passwordEditText.setLongClickable(false);
        passwordEditText.setTextIsSelectable(false);

        appSettings = getSharedPreferences("appsettings", MODE_PRIVATE);
        credentialsPrefs = getSharedPreferences("user_credentials", MODE_PRIVATE);
        logoutSettings = getSharedPreferences("app_logout_settings", MODE_PRIVATE);

        loginPrefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);

        // Opcode and username are first taken from loginPrefs and then overwritten by the
        // appsettings values below, so appsettings wins and a key missing there leaves the field
        // empty even when loginPrefs has it; the password comes only from loginPrefs.
        opcodeEditText.setText(loginPrefs.getString("opcode", ""));
        usernameEditText.setText(loginPrefs.getString("username", ""));

        saveLogin = loginPrefs.getBoolean("saveLogin", false);

        opcodeEditText.setText(appSettings.getString("opcode", ""));
        usernameEditText.setText(appSettings.getString("username", ""));
        passwordEditText.setText(loginPrefs.getString("password", ""));

        // Places the cursor after the trimmed text; for "AB12  " that is position 4, before the
        // trailing spaces.
        opcodeEditText.setSelection(opcodeEditText.getText().toString().trim().length());

        // Starts with the masked-state icon in the right drawable slot, which the touch listener
        // treats as the visibility toggle.
        passwordEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.password_invisible, 0);

        if (getIntent().hasExtra("isvpnFailed")) {
            vpnFailed = getIntent().getExtras().getBoolean("isvpnFailed");
        }

        passwordEditText.setLongClickable(false);
        passwordEditText.setTextIsSelectable(false);

        passwordEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index of the right-hand drawable in the left, top, right, bottom array returned
                // by getCompoundDrawables.
                final int DRAWABLE_RIGHT = 2;
                final String text = passwordEditText.getText().toString().trim();
                // Only a finger lift on a laid-out field whose right drawable has bounds is
                // examined; every other event returns false so the EditText handles it normally.
                if (event.getAction() == MotionEvent.ACTION_UP && passwordEditText.getRight() != 0 && passwordEditText.getCompoundDrawables() != null && passwordEditText.getCompoundDrawables()[DRAWABLE_RIGHT] != null && passwordEditText.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds() != null) {
                    Log.v("pwd", "0");
                    Log.v("pwd", "event.getRawX(): " + event.getRawX());
                    Log.v("pwd", "passwordEditText.getRight(): " + passwordEditText.getRight());
                    Log.v("pwd", "event.getRawY(): " + event.getRawY());
                    Log.v("pwd", "passwordEditText.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width(): " + passwordEditText.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width());
                    Log.v("pwd", "passwordEditText.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().height(): " + passwordEditText.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().height());
                    Log.v("pwd", "passwordEditText.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().height(): " + passwordEditText.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().height());
                    Log.v("pwd", "passwordEditText.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().height(): " + passwordEditText.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().height());
                    // A tap counts as hitting the icon when its raw x is at least the field's
                    // right edge minus the drawable width; with getRight() 900 and a 60-pixel
                    // icon, an x of 840 or more toggles.
                    if (event.getRawX() >= (passwordEditText.getRight() - passwordEditText.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        Log.v("pwd", "1");
                        // Showing the password needs non-empty text: it removes the
                        // transformation, switches to the show_password icon and moves the cursor
                        // to the end, then consumes the event so the tap does nothing else.
                        if (!SettingsActivity.this.passwordVisible) {
                            // Make password Visible
                            if (text != null && text.length() > 0) {
                                Log.v("pwd", "2");
                                SettingsActivity.this.passwordVisible = true;
                                SettingsActivity.this.passwordEditText.setTransformationMethod(null);
                                SettingsActivity.this.passwordEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.show_password, 0);
                                SettingsActivity.this.passwordEditText.setSelection(SettingsActivity.this.passwordEditText.getText().toString().length());
                                return true;
                            } else {
                                Log.v("pwd", "3");
                                // With nothing typed the field is forced back to masked and the
                                // event is passed on, so the tap still focuses the field.
                                SettingsActivity.this.hidePassword(text);
                                return false;
                            }
                        } else {
                            // Hide Password
                            Log.v("pwd", "4");
                            // Tapping the icon while the password is visible masks it again and
                            // consumes the event.
                            hidePassword(text);
                            return true;
                        }
                    }
                } else {
                    Log.v("pwd", "5");
                    return false;
                }
                return false;
            }
        });

        passwordEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Clearing the field while it is unmasked masks it again, so a newly typed
                // password starts hidden.
                if (s == null || ((s.toString()).equalsIgnoreCase("") && SettingsActivity.this.passwordVisible)) {
                    SettingsActivity.this.hidePassword("");
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Chooses the icon from the transformation method rather than passwordVisible: a null
            // method means unmasked and shows show_password, while an empty field always shows the
            // masked icon.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (SettingsActivity.this.passwordEditText != null) {
                    if (SettingsActivity.this.passwordEditText.getText().toString().length() > 0) {
                        if (SettingsActivity.this.passwordEditText.getTransformationMethod() == null) {
                            SettingsActivity.this.passwordEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.show_password, 0);
                        } else {
                            SettingsActivity.this.passwordEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.password_invisible, 0);
                        }
                    } else {
                        SettingsActivity.this.passwordEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.password_invisible, 0);
                    }
                }
            }
        });

        footerText.setText("Version: " + "1.1");

        submitLayout.setEnabled(true);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.getInt("VERSION_CODE", 0);
        // Stores 2 under VERSION_CODE in the default preferences each time this screen is created.
        prefs.edit().putInt("VERSION_CODE", 2).apply();
    }

    /**
     * Masks the password, restores the masked icon and clears passwordVisible; the cursor is moved
     * to the end only for non-empty text, so calls with "" or null leave it where it is.
     */
    private void hidePassword(String text) {
        passwordVisible = false;
        passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
        passwordEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.password_invisible, 0);
        if(text!=null) {
            if (text.length() > 0) {
                passwordEditText.setSelection(SettingsActivity.this.passwordEditText.getText().toString().length());
            }
        }
    }

    /**
     * Back and cancel do the same teardown; submit checks the three fields in order, stopping at
     * the first empty one with focus and a snackbar, and disables the submit button first so
     * repeated taps cannot start a second login.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.backbutton:
                // Closes both the local progress dialog and any dialog the application holds,
                // since an earlier attempt may have handed it over through setLoadingDialog.
                com.lanmero.telecomksa.Utililties.KeyboardUtils.hide(SettingsActivity.this);
                if (progressDialog != null)
                    progressDialog.dismiss();
                if (app.getLoadingDialog() != null) {
                    app.getLoadingDialog().dismiss();
                    app.setLoadingDialog(null);
                }
                setResult(RESULT_CANCELED, getIntent());
                finish();
                break;

            case R.id.btn_submitlayout:

                submitLayout.setEnabled(false);
                KeyboardUtils.hide(SettingsActivity.this);
                // Fields are checked after trimming, so a value of only spaces counts as empty;
                // each failure re-enables submit before returning.
                if (opcodeEditText.getText().toString().trim().length() == 0) {
                    opcodeEditText.requestFocus();
                    submitLayout.setEnabled(true);
                    showSnackbar("Opcode is Required");
                    return;
                }

                if (usernameEditText.getText().toString().trim().length() == 0) {
                    usernameEditText.requestFocus();
                    submitLayout.setEnabled(true);
                    showSnackbar("Username is Required");
                    return;
                }

                if (passwordEditText.getText().toString().trim().length() == 0) {
                    passwordEditText.requestFocus();
                    submitLayout.setEnabled(true);
                    showSnackbar("Password is Required");
                    return;
                }

                // While a call is active the login is not attempted; the dialog's OK asks
                // MainActivity to log out and restart instead.
                if (MainActivity.activeCall != null) {
                    showAlertDialog(SettingsActivity.this, "Please click OK to relaunch App");
                    return;
                }
                performLogin();
                break;

            case R.id.btn_cancellayout:
                KeyboardUtils.hide(SettingsActivity.this);

                if (progressDialog != null)
                    progressDialog.dismiss();
                if (app.getLoadingDialog() != null) {
                    app.getLoadingDialog().dismiss();
                    app.setLoadingDialog(null);
                }
                setResult(RESULT_CANCELED, getIntent());
                finish();
                break;
        }
    }

    /**
     * Shows a title-less dialog with a transparent window background that an outside tap cannot
     * close; OK dismisses it and then calls MainActivity.logoutWithRestart with this activity.
     */
    private void showAlertDialog(Context context, String message) {
        final Dialog mdialog = new Dialog(context);
        mdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View vi = inflator.inflate(R.layout.alertdialog_layout, null, false);
        mdialog.setCanceledOnTouchOutside(false);
        mdialog.setContentView(vi);
        mdialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));

        TextView alertMsg_Textview = (TextView) mdialog
                .findViewById(R.id.dialogmessage_textview);
        alertMsg_Textview.setText(message);

        Button ok_Button = (Button) mdialog
                .findViewById(R.id.dialogok_button);

        ok_Button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mdialog.dismiss();
                MainActivity.getInstance().logoutWithRestart(SettingsActivity.this);
            }
        });

        mdialog.show();
    }

    /**
     * Uses the same layout as showAlertDialog but only informs: the text is the title, a colon, a
     * line break and the message, e.g. "Login Alert:" above "Please provide valid Switch IP", and
     * OK just dismisses.
     */
    private void showMessageDialog(Context context, String title, String message) {
        final Dialog mdialog = new Dialog(context);
        mdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View vi = inflator.inflate(R.layout.alertdialog_layout, null, false);
        mdialog.setCanceledOnTouchOutside(false);
        mdialog.setContentView(vi);
        mdialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));

        TextView alertMsg_Textview = (TextView) mdialog
                .findViewById(R.id.dialogmessage_textview);
        alertMsg_Textview.setText(title + ":" + "\n" + message);

        Button ok_Button = (Button) mdialog
                .findViewById(R.id.dialogok_button);

        ok_Button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mdialog.dismiss();
            }
        });

        mdialog.show();
    }

    /**
     * Shared failure exit of validateAllValues: it re-enables submit, dismisses the progress
     * dialog created in performLogin, which must therefore exist, and shows one fixed snackbar for
     * every kind of failure.
     */
    private void onValidationFailed(String reason, boolean disconnectVpn) {
        this.submitLayout.setEnabled(true);
        progressDialog.dismiss();
        showSnackbar("Insufficient Details" + "\n" + "Please contact your Service provider");
    }

    /**
     * Checks the tunnel parameters saved by saveSettings and, when all pass, finishes this
     * activity with RESULT_OK and those values in the result intent; any failure goes through
     * onValidationFailed and returns false, leaving the activity open. Vip supplies host and port,
     * VUname the local port and Vpwd the PKCS12 password.
     */
    private boolean validateAllValues(boolean isFromVpnFailure, boolean disconnectVpn) {
        String sRemotePort = "";
        String sPkcsPass;
        String sLocalPort;
        String sRemoteHost = "";
        String sRemoteIP;

        appSettings = getSharedPreferences("appsettings", MODE_PRIVATE);
        sRemoteIP = appSettings.getString("Vip", "").trim();
        sLocalPort = appSettings.getString("VUname", "").trim();
        sPkcsPass = appSettings.getString("Vpwd", "").trim();

        // Vip is split at colons and only the first two parts are used: "h:8443" gives host "h"
        // and remote port "8443"; without a colon the host stays empty and validation stops at the
        // host check below.
        if (sRemoteIP.contains(":")) {
            String vipKeys[] = sRemoteIP.split(":");
            if (vipKeys != null) {
                if (vipKeys.length > 0) {
                    sRemoteHost = vipKeys[0];
                    sRemotePort = vipKeys[1];
                }
            }
        }

        int localPort, remotePort;
        try {
            // VUname must parse as an integer from 1025 to 65535; "5000" passes, while "80" or
            // "abc" fail.
            localPort = Integer.parseInt(sLocalPort);
        } catch (NumberFormatException e) {
            onValidationFailed(sLocalPort + "Local port parameter has invalid number format", isFromVpnFailure);
            return false;
        }
        if (localPort < 1025 || localPort > 65535 || localPort == 0) {
            onValidationFailed(localPort + "Local port parameter not in valid range (1025-65535)", isFromVpnFailure);
            return false;
        }
        if (sRemoteHost.length() == 0) {
            onValidationFailed("Remote host should not be empty", isFromVpnFailure);
            return false;
        }
        // The name lookup runs asynchronously and only shows a toast on failure; it does not stop
        // the checks that follow.
        new HostCheckTask().execute(sRemoteHost);
        try {
            // The remote port must parse as an integer from 1 to 65535.
            remotePort = Integer.parseInt(sRemotePort);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            onValidationFailed("Remote port parameter has invalid number format", isFromVpnFailure);
            return false;
        }
        if (remotePort < 1 || remotePort > 65535 || remotePort == 0) {
            onValidationFailed("Remote port parameter not in valid range (1-65535)", isFromVpnFailure);
            return false;
        }
        try {
            // A false return or any exception from the keystore check, including a certificate
            // that is not yet valid, ends validation as a failure.
            if (!validatePkcs12(sPkcsPass, sRemoteIP)) {
                onValidationFailed("Invalid PKCS12 password", isFromVpnFailure);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            onValidationFailed("PKCS12 problem: " + e.getMessage(), isFromVpnFailure);
            return false;
        }

        // Hands the progress dialog to the application so it stays up after this activity finishes
        // with these extras.
        app.setLoadingDialog(progressDialog);
        Intent intent = getIntent();
        // disconnectVpnFlag carries the second argument, which requestLogin passes as
        // MainActivity.vpnRestarting; the other extras are the parsed ports, the host and the
        // keystore password, and displayProgress is always true.
        intent.putExtra("disconnectVpnFlag", disconnectVpn);
        intent.putExtra("sLocalport", localPort);
        intent.putExtra("sRemotehost", sRemoteHost);
        intent.putExtra("sRemoteport", remotePort);
        intent.putExtra("sPkcspass", sPkcsPass);
        intent.putExtra("displayProgress", true);
        // Finishes with RESULT_OK before returning true; requestLogin returns straight away on
        // true.
        setResult(Activity.RESULT_OK, intent);
        finish();

        return true;
    }

    /**
     * Prepares and sends a login: it shows a progress dialog, tears down the current SIP account
     * when the app is not registered, records the current Vip as Vip_old and calls requestLogin; a
     * missing network ends with a No Internet Connection snackbar.
     */
    private void performLogin() {
        submitLayout.setEnabled(false);
        if (NetworkChecker.getInstance(app).isNetworkAvailable()) {
            // onClick already runs on the UI thread, so runOnUiThread runs this at once and
            // progressDialog is set before the checks below use it; the dialog is shown on
            // MainActivity's instance rather than on this activity.
            runOnUiThread(new Runnable() {
                public void run() {
                    progressDialog = LoadingDialog.show(MainActivity.getInstance(), "Registering, Please wait", true, true, null);
                }
            });
            if (App_Sip_On.getInstance() != null) {
                // Only when the app is not registered are the SIP settings reapplied and the
                // current account removed; applySipSettings also broadcasts logged_out.
                if (!App_Sip_On.getInstance().isRegistered()) {
                    if (!NetworkChecker.getInstance(app).isNetworkAvailable()) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        showSnackbar("No Internet Connection");
                        return;
                    }
                    applySipSettings();
                    if (!App_Sip_On.getInstance().isStunnelRunning()) {
                        // Tunnel is down: flag a VPN restart and stop the running VPN
                        MainActivity.vpnRestarting = true;
                        MainActivity.reconnectPending = false;
                        MainActivity.getInstance().stopVpn();
                    }
                }
            }
            // Vip is copied to Vip_old with a synchronous commit before the request because
            // saveSettings later overwrites Vip with the server's value; onResponse compares the
            // two to decide whether the tunnel must restart.
            String vip_old = appSettings.getString("Vip", "").trim();
            SharedPreferences.Editor vipEditor = appSettings.edit();
            vipEditor.putString("Vip_old", vip_old);
            vipEditor.commit();
            if (NetworkChecker.getInstance(app).isNetworkAvailable()) {
                // The app is marked logged in and is_from_settings is set before any reply
                // arrives; the vpnFailed branch of onResponse is the only place in this class that
                // sets them back.
                App_Sip_On.getInstance().setLoggedIn(true);
                Editor updateSettings = appSettings.edit();
                updateSettings.putBoolean("is_from_settings", true);
                updateSettings.commit();
                if (App_Sip_On.getInstance().isStunnelRunning()) {
                    System.out.println("Robin: button stunnel connectedddddddddd");
                } else {
                    System.out.println("Robin: button not connected stunnelllllllllll");
                }
                requestLogin(opcodeEditText.getText().toString().trim(),usernameEditText.getText().toString().trim() , passwordEditText.getText().toString().trim());
            } else {
                submitLayout.setEnabled(true);
                showSnackbar("No Internet Connection");
            }
        } else {
            submitLayout.setEnabled(true);
            showSnackbar("No Internet Connection");
        }
    }

    /**
     * Shows a long snackbar in coordinatorLayout with its text in the app color.
     */
    private void showSnackbar(String message) {
        Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(SettingsActivity.this, R.color.appcolor));
        snackbar.show();
    }

    /**
     * Rebuilds the SIP bridge configuration from appsettings, applies proxy and encryption
     * settings to the current account, then deletes that account, records logged_out and tells
     * listeners; nothing happens when CallStateManager has no instance.
     */
    private void applySipSettings() {
        if (CallStateManager.getInstance() != null) {
            appSettings = getSharedPreferences("appsettings", MODE_PRIVATE);

            if (CallStateManager.getInstance().getBridgeSettings() != null) {
                BridgeSettings bridgeSettings = CallStateManager.getInstance().getBridgeSettings();
                // bridge_status is parsed as an integer for both status and mode, so it must hold
                // a number string as saveSettings stores it; parseInt throws NumberFormatException
                // for the empty default.
                String bridgeStatus = appSettings.getString("bridge_status", "");
                bridgeSettings.setBridgeStatus(Integer.parseInt(bridgeStatus));
                bridgeSettings.setBridgeMode(Integer.parseInt(bridgeStatus));

                // ep and rep are dash-separated triples: "0" or a missing key keeps three zeros,
                // while "10-20-30" sets 10, 20 and 30; fewer than three parts throws
                // ArrayIndexOutOfBoundsException.
                String enpts = appSettings.getString("ep", "0");
                String[] enpt = {"0", "0", "0"};
                if (!enpts.equals("0")) {
                    enpt = enpts.split("-");
                }

                bridgeSettings.setEpOne(Integer.parseInt(enpt[0]));
                bridgeSettings.setEpTwo(Integer.parseInt(enpt[1]));
                bridgeSettings.setEpThree(Integer.parseInt(enpt[2]));

                String repts = appSettings.getString("rep", "0");
                String[] rept = {"0", "0", "0"};
                if (!repts.equals("0")) {
                    rept = repts.split("-");
                }

                bridgeSettings.setRepOne(Integer.parseInt(rept[0]));
                bridgeSettings.setRepTwo(Integer.parseInt(rept[1]));
                bridgeSettings.setRepThree(Integer.parseInt(rept[2]));

                // pt defaults to "0" and must be an integer string.
                String pts = appSettings.getString("pt", "0");
                int pt = Integer.parseInt(pts);
                bridgeSettings.setPt(pt);

                CallStateManager.getInstance().setBridgeSettings(bridgeSettings);

                if (CallStateManager.getInstance() != null) {
                    if (CallStateManager.getInstance().getSipAccount() != null) {
                        SipAccount sipAccount = CallStateManager.getInstance().getSipAccount();
                        AccountConfig accountConfig = CallStateManager.getInstance().getAccountConfig();

                        // Status "0" clears any SIP proxies; any other status clears them and sets
                        // one proxy from the bridge settings, so switch IP s with port 5060 gives
                        // "sip:s:5060".
                        if (bridgeStatus != null && bridgeStatus.equalsIgnoreCase("0")) {
                            if (accountConfig.getSipConfig() != null) {
                                if (accountConfig.getSipConfig().getProxies().size() > 0) {
                                    accountConfig.getSipConfig().getProxies().delete();
                                }
                            }
                        } else {
                            if (accountConfig.getSipConfig() != null) {
                                if (accountConfig.getSipConfig().getProxies().size() > 0) {
                                    accountConfig.getSipConfig().getProxies().delete();
                                }
                            }
                            StringVector sv = new StringVector();
                            sv.clear();
                            sv.add("sip:" + bridgeSettings.getSwitchIp() + ":" + bridgeSettings.getSwitchPort());
                            accountConfig.getSipConfig().setProxies(sv);
                        }

                        if (sipAccount != null) {
                            // SIP and RTP encryption both come from the same bridge settings; the
                            // argument order differs between the two setters, method first for SIP
                            // and protocol first for RTP.
                            sipAccount.setSipEncryption(bridgeSettings.getSipMethod(), bridgeSettings.getSipCipher(), bridgeSettings.getSipKeySize(), bridgeSettings.getSipProtocol());

                            sipAccount.setRTPEncryption(bridgeSettings.getRtpProtocol(), bridgeSettings.getRtpCipher(), bridgeSettings.getRtpKeySize(), bridgeSettings.getRtpMethod());
                        }
                    }
                }
            }

            // The account is deleted after its configuration is updated, and this runs whether or
            // not bridge settings existed.
            if (CallStateManager.getInstance().getSipAccount() != null) {
                CallStateManager.getInstance().getSipAccount().delete();
            }

            // Records logged_out synchronously, notifies the callback listener and broadcasts
            // logged_out, so the SIP session counts as ended until markLoggedIn writes logged_in.
            Editor logoutPrefs = logoutSettings.edit();
            logoutPrefs.putString("app_logout_status", "logged_out");
            logoutPrefs.commit();
            if (CallStateManager.getInstance().getCallbackListener() != null) {
                CallStateManager.getInstance().getCallbackListener().notifyLogout();
            }
            sendUpdateBroadcast(true, "logged_out");
        }
    }

    /**
     * Counterpart of the logout part of applySipSettings: with a network it notifies the callback
     * listener and writes "logged_in" to app_logout_status; without one it only shows a snackbar
     * and writes nothing.
     */
    public void markLoggedIn() {
        if (NetworkChecker.getInstance(app).isNetworkAvailable()) {
            if (CallStateManager.getInstance().getCallbackListener() != null) {
                CallStateManager.getInstance().getCallbackListener().notifyLogin();
            }
            logoutSettings.edit();

            Editor editor = logoutSettings.edit();
            editor.putString("app_logout_status", "logged_in");
            editor.commit();

        } else {
            showSnackbar("No Internet Connection");
        }
    }

    /**
     * Sends only the operator code to the login API and handles the reply asynchronously; the
     * username and password are not sent but are kept for saveSettings and the stored credentials.
     */
    public void requestLogin(final String opcode, final String user, final String pass) {
        LoginApi loginApi = app.getRetrofit().create(LoginApi.class);
        // The body is a JSON object with the opcode and the platform string resource, encoded as
        // UTF-8 and then Base64; Base64.DEFAULT ends its output with a newline, which trim
        // removes.
        String agentJson = "{\"opcode\": \"" + opcode + "\", \"platform\": \"" + getResources().getString(R.string.ostype) + "\"}";
        byte[] data = new byte[0];
        try {
            data = agentJson.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String base64 = Base64.encodeToString(data, Base64.DEFAULT).trim();

        // Retrofit's enqueue runs the request off the UI thread and on Android delivers both
        // callbacks on the main thread, which is why they touch views directly.
        loginApi.login(base64).enqueue(new Callback < LoginResponse > () {
            // Network failure: dismisses progress, re-enables submit, sets user_auth_failes,
            // broadcasts logged_out and picks the connection message only when the throwable's
            // message contains "Connection timed out".
            @Override
            public void onFailure(Call < LoginResponse > call, Throwable t) {
                Log.v("error", call.toString());
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (App_Sip_On.getInstance().isStunnelRunning()) {
                    System.out.println("Robin: onFailure stunnel connectedddddddddd");
                } else {
                    System.out.println("Robin: onFailure not connected stunnelllllllllll");
                }
                submitLayout.setEnabled(true);
                SharedPreferences.Editor editor = appSettings.edit();
                editor.putBoolean("user_auth_failes", true);
                editor.commit();
                sendUpdateBroadcast(true, "logged_out");
                if (t != null && t.getMessage() != null && t.getMessage().contains("Connection timed out")) {
                    showSnackbar("Please check your Internet Connection");
                } else {
                    showSnackbar("Authentication Failed");
                }
            }

            @Override
            public void onResponse(Call < LoginResponse > call, Response < LoginResponse > response) {
                try {
                    // A missing body is treated like an authentication failure, with "No response
                    // from server" as both the broadcast error and the snackbar.
                    if (response == null || response.body() == null) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        submitLayout.setEnabled(true);
                        SharedPreferences.Editor editor = appSettings.edit();
                        editor.putBoolean("user_auth_failes", true);
                        editor.commit();
                        sendUpdateBroadcast(true, "No response from server");
                        showSnackbar("No response from server");
                        return;
                    } else {
                        LoginResponse loginResponse = response.body();
                        String loginStatus = "";
                        System.out.println("Robin: LLLL" + loginResponse.toString());

                        // The status is decoded with App_Sip_On.decodeBase64; a null or empty
                        // status leaves loginStatus empty, which the check below treats as a
                        // failure.
                        if (loginResponse.getStatus() != null && !loginResponse.getStatus().equalsIgnoreCase("")) {
                            loginStatus = App_Sip_On.decodeBase64(loginResponse.getStatus());
                        }
                        // Only a decoded status equal to "Authenticated", ignoring case, proceeds;
                        // any other value sets user_auth_failes and is reported.
                        if (loginStatus == null || !loginStatus.equalsIgnoreCase("Authenticated")) {
                            submitLayout.setEnabled(true);
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            SharedPreferences.Editor editor = appSettings.edit();
                            editor.putBoolean("user_auth_failes", true);
                            editor.commit();
                            // Known statuses get their own text: "Invalid operator", an empty
                            // status as no response, and any other status is shown as received; a
                            // null decoded status falls to the generic Authentication Failed
                            // branch.
                            if (loginResponse != null && loginStatus != null) {
                                if (loginResponse != null && loginStatus.equalsIgnoreCase("Invalid operator")) {
                                    showSnackbar("Invalid operator");
                                    opcodeEditText.requestFocus();
                                    sendUpdateBroadcast(true, "Invalid operator");
                                }else if(loginResponse != null && loginStatus.equalsIgnoreCase("")){
                                    showSnackbar("No response from server");
                                    opcodeEditText.requestFocus();
                                    sendUpdateBroadcast(true, "No response from server");
                                } else {
                                    opcodeEditText.requestFocus();
                                    showSnackbar("" + loginStatus);
                                    sendUpdateBroadcast(true, "logged_out");
                                }
                            }else{
                                showSnackbar("Authentication Failed");
                                sendUpdateBroadcast(true, "Authentication Failed");
                            }
                        } else {
                            // On success a logged_out broadcast is sent first; the login is
                            // recorded again later through markLoggedIn on the paths that call it.
                            sendUpdateBroadcast(true, "logged_out");
                            // The switch IP is decoded here only to check that it is non-empty;
                            // saveSettings receives the still encoded value and decodes it itself.
                            String switchIp = App_Sip_On.decodeBase64(loginResponse.getSwitchIp());
                            if (switchIp != null && !switchIp.trim().equalsIgnoreCase("")) {
                                appSettings = MainActivity.getInstance().getSharedPreferences("appsettings", Context.MODE_PRIVATE);
                                // Login state is read before and after saveLoginState so the
                                // non-bridge branch below can detect a change from logged in to
                                // not logged in.
                                boolean wasUserLoggedIn = App_Sip_On.isUserLoggedIn(SettingsActivity.this);
                                // Every server field is passed still encoded, and only the switch
                                // and bridge addresses and ports are trimmed; a non-numeric kai
                                // makes saveSettings throw, which lands in the catch at the end of
                                // this callback.
                                saveSettings(opcode, user, pass, loginResponse.getSwitchIp().trim(), loginResponse.getSwitchPort().trim(), loginResponse.getBridgeIp().trim(), loginResponse.getBridgePort().trim(),
                                        loginResponse.getHeaderText(), loginResponse.getFooterColor(), loginResponse.getBgGradientStart(), loginResponse.getTabSelectedColor(), loginResponse.getTabNormalColor(), loginResponse.getHeaderFontSize(), loginResponse.getTabContentColor(), loginResponse.getBridgeStatus(), loginResponse.getPt(),
                                        loginResponse.getEp(), loginResponse.getDspo(), loginResponse.getDrpo(), loginResponse.getRep(), loginResponse.getKai(), loginResponse.getVip(), loginResponse.getVUname(), loginResponse.getVpwd(), loginResponse.getIvr(), loginResponse.getFooterText());
                                // Submit stays disabled from here; each failure branch below turns
                                // it back on.
                                submitLayout.setEnabled(false);
                                App_Sip_On.saveLoginState(SettingsActivity.this);
                                boolean isUserLoggedIn = App_Sip_On.isUserLoggedIn(SettingsActivity.this);

                                // The decoded header text is what is stored as the application's
                                // switch IP.
                                final String vpnip = App_Sip_On.decodeBase64(loginResponse.getHeaderText());
                                app.setSwitchIp(vpnip);
                                // A fresh BridgeSettings holding only the credentials and
                                // saveLogin replaces the one held by both the application and
                                // CallStateManager.
                                BridgeSettings bridgeSettings = new BridgeSettings();
                                bridgeSettings.setOpcode(opcodeEditText.getText().toString().trim());
                                bridgeSettings.setUsername(user);
                                bridgeSettings.setPassword(pass);
                                bridgeSettings.setSaveLogin(saveLogin);
                                app.setBridgeSettings(bridgeSettings);

                                App_Sip_On.getInstance().setLoggedIn(true);
                                Editor updateSettings = appSettings.edit();
                                updateSettings.putBoolean("is_from_settings", true);
                                updateSettings.commit();

                                CallStateManager.getInstance().setBridgeSettings(bridgeSettings);

                                // The plain credentials go to loginPrefs, which onCreate uses to
                                // refill the password next time.
                                loginPrefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
                                SharedPreferences.Editor prefsEditor = loginPrefs.edit();
                                prefsEditor.putString("opcode", opcode);
                                prefsEditor.putString("username", user);
                                prefsEditor.putString("password", pass);
                                prefsEditor.commit();

                                App_Sip_On.getInstance().setOpcode(opcode);
                                App_Sip_On.getInstance().setSipUsername(user);
                                App_Sip_On.getInstance().setPassword(pass);

                                // isRegistered decides at the end whether to finish with
                                // RESULT_OK; branches that show an Insufficient Details message
                                // clear it so the screen stays open.
                                boolean isRegistered = true;
                                System.out.println("s: settings 1");
                                // With vpnFailed false the tunnel handling is chosen from the
                                // decoded bridge status and the saved Vip values.
                                if (!vpnFailed) {

                                    String enc_bridge_status = loginResponse.getBridgeStatus();
                                    String bridge_status = App_Sip_On.decodeBase64(enc_bridge_status);

                                    // Vip_old was written in performLogin and Vip by saveSettings,
                                    // so a difference means the server returned a new tunnel
                                    // endpoint.
                                    String vipOld = appSettings.getString("Vip_old", "");
                                    String vip = appSettings.getString("Vip", "").trim();

                                    System.out.println("s: settings vip_enc_old:" + vipOld + "| vip:" + vip);
                                    System.out.println("s: settings l.getVpnip():" + loginResponse.getVip() + "| l.getVpnun():" + loginResponse.getVUname());
                                    App_Sip_On.getInstance();

                                    // Bridge status "1" with a logged-in user goes through the
                                    // tunnel checks; the outer else handles other statuses or a
                                    // user who is not logged in.
                                    if (App_Sip_On.isUserLoggedIn(SettingsActivity.this) &&
                                            bridge_status != null && bridge_status.equalsIgnoreCase("1")) {
                                        if (App_Sip_On.getInstance() != null && App_Sip_On.getInstance().isVpnConnected()) {
                                            if (loginResponse.getVip() != null && !loginResponse.getVip().equalsIgnoreCase("")
                                                    && !vipOld.equalsIgnoreCase(vip)) {
                                                // vipip is not matching, restart vpn with new switch
                                                System.out.println("s: settings diff vip");
                                                // A changed endpoint while the tunnel is up sets
                                                // both restart flags, and validateAllValues finishes
                                                // the activity with the new parameters, so this
                                                // callback returns at once on success.
                                                MainActivity.vpnRestarting = true;
                                                MainActivity.reconnectPending = true;
                                                boolean valid = validateAllValues(false, MainActivity.vpnRestarting);
                                                if (valid) {
                                                    System.out.println("s: settings else else");
                                                    return;
                                                } else {
                                                    submitLayout.setEnabled(true);
                                                    System.out.println("s: settings !validateAllValues");
                                                    isRegistered = false;
                                                    if (progressDialog != null) {
                                                        progressDialog.dismiss();
                                                    }
                                                    showSnackbar("Insufficient Details" + "\n" + "Please check VPN-IP values");
                                                }
                                            } else if (loginResponse.getVip() != null && !loginResponse.getVip().equalsIgnoreCase("")
                                                    && loginResponse.getVUname() != null && !loginResponse.getVUname().equalsIgnoreCase("")) {
                                                // Same endpoint with a username present keeps the
                                                // tunnel, clears both restart flags and records the
                                                // login; the activity then finishes at the
                                                // isRegistered check below.
                                                System.out.println("s: settings same vip");
                                                MainActivity.vpnRestarting = false;
                                                MainActivity.reconnectPending = false;
                                                markLoggedIn();
                                            } else {
                                                System.out.println("s: settings else");
                                                submitLayout.setEnabled(true);
                                                isRegistered = false;
                                                if (progressDialog != null) {
                                                    progressDialog.dismiss();
                                                }
                                                showSnackbar("Insufficient Details" + "\n" + "Please contact your Service provider");
                                            }
                                        } else {
                                            // Tunnel not connected: with a Vip present the
                                            // parameters are validated and returned with
                                            // disconnectVpnFlag false, since both restart flags
                                            // are cleared first.
                                            if (loginResponse.getVip() != null && !loginResponse.getVip().equalsIgnoreCase("")) {
                                                System.out.println("s: settings 8");
                                                MainActivity.vpnRestarting = false;
                                                MainActivity.reconnectPending = false;
                                                boolean valid = validateAllValues(false, MainActivity.vpnRestarting);
                                                if (valid) {
                                                    return;
                                                } else {
                                                    submitLayout.setEnabled(true);
                                                    isRegistered = false;
                                                    if (progressDialog != null) {
                                                        progressDialog.dismiss();
                                                    }
                                                    showSnackbar("Insufficient Details" + "\n" + "Please check VPN-IP values");
                                                }
                                            } else {
                                                submitLayout.setEnabled(true);
                                                isRegistered = false;
                                                if (progressDialog != null) {
                                                    progressDialog.dismiss();
                                                }
                                                showSnackbar("Insufficient Details" + "\n" + "Please contact your Service provider");
                                            }
                                        }
                                    } else {
                                        // Outside bridge mode the tunnel is stopped, SSLDroid
                                        // service included, when it is connected and either the
                                        // user just stopped being logged in or bridge status is
                                        // "0"; vpnRestarting is set while reconnectPending stays
                                        // false.
                                        if (((wasUserLoggedIn && !isUserLoggedIn) || (bridge_status != null && bridge_status.equalsIgnoreCase("0"))) &&
                                                App_Sip_On.getInstance() != null && App_Sip_On.getInstance().isVpnConnected()) {
                                            MainActivity.vpnRestarting = true;
                                            MainActivity.reconnectPending = false;
                                            SettingsActivity.this.stopService(new Intent(SettingsActivity.this, SSLDroid.class));
                                            MainActivity.getInstance().stopVpn();
                                        }
                                        // markLoggedIn runs in this branch whether or not the
                                        // tunnel was stopped.
                                        markLoggedIn();
                                    }
                                    // Reached only on paths that did not already finish through
                                    // validateAllValues; the dialog goes to the application before
                                    // finishing with RESULT_OK.
                                    if (isRegistered != false) {
                                        app.setLoadingDialog(progressDialog);
                                        Intent intent = getIntent();
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    }
                                } else {
                                    // With vpnFailed true every dialog is closed, the login flag
                                    // and is_from_settings are undone and the app restarts from
                                    // Splash_Activity with CLEAR_TOP after this activity finishes.
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    if (App_Sip_On.getInstance() != null && App_Sip_On.getInstance().getLoadingDialog() != null) {
                                        App_Sip_On.getInstance().getLoadingDialog().dismiss();
                                        App_Sip_On.getInstance().setLoadingDialog(null);
                                    }
                                    App_Sip_On.getInstance().setLoggedIn(false);
                                    Editor updateSettings1 = appSettings.edit();
                                    updateSettings1.putBoolean("is_from_settings", false);
                                    updateSettings1.commit();
                                    finish();
                                    Intent in = new Intent(SettingsActivity.this, Splash_Activity.class);
                                    in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(in);
                                }
                            } else {
                                // An empty decoded switch IP keeps the screen open and explains
                                // the problem in a dialog.
                                submitLayout.setEnabled(true);
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                showMessageDialog(SettingsActivity.this, "Login Alert", "Please provide valid Switch IP");
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception thrown while handling a reply, including number parsing in
                    // saveSettings, ends as Authentication Failed with user_auth_failes set and
                    // submit re-enabled.
                    e.printStackTrace();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    SharedPreferences.Editor editor = appSettings.edit();
                    editor.putBoolean("user_auth_failes", true);
                    editor.commit();
                    submitLayout.setEnabled(true);
                    sendUpdateBroadcast(true, "Authentication Failed");
                    showSnackbar("Authentication Failed");
                }
            }
        });
    }

    /**
     * Persists a successful login: raw credentials and the still encoded switch IP go to
     * user_credentials, while appsettings gets the credentials and every server field
     * Base64-decoded; the tunnel values are also kept encoded under the _enc keys.
     */
    public void saveSettings(String opcode, String username, String password, String switchIp,
                             String switchPort, String bridgeIp, String bridgePort, String headerText, String footerColor, String bgGradientStart, String tabSelectedColor, String tabNormalColor,
                             String headerFontSize, String tabContentColor, String bridgeStatus, String pt, String ep, String dspo, String drpo, String rep, String kai,
                             String vip, String vUname, String vpwd, String ivr, String footerText) {

        // switchIp is stored here before it is decoded below, so user_credentials keeps the
        // encoded form.
        Editor credentialsEditor = credentialsPrefs.edit();
        credentialsEditor.putString("opcode", opcode);
        credentialsEditor.putString("username", username);
        credentialsEditor.putString("password", password);
        credentialsEditor.putString("switchip", switchIp);
        credentialsEditor.commit();

        Editor updateSettings = appSettings.edit();
        updateSettings.putString("opcode", opcode);
        updateSettings.putString("username", username);
        updateSettings.putString("password", password);

        switchIp = App_Sip_On.decodeBase64(switchIp.trim());
        switchPort = App_Sip_On.decodeBase64(switchPort);
        bridgeIp = App_Sip_On.decodeBase64(bridgeIp);
        bridgePort = App_Sip_On.decodeBase64(bridgePort);
        headerText = App_Sip_On.decodeBase64(headerText);
        footerColor = App_Sip_On.decodeBase64(footerColor);
        bgGradientStart = App_Sip_On.decodeBase64(bgGradientStart);
        tabSelectedColor = App_Sip_On.decodeBase64(tabSelectedColor);
        tabNormalColor = App_Sip_On.decodeBase64(tabNormalColor);
        headerFontSize = App_Sip_On.decodeBase64(headerFontSize);
        tabContentColor = App_Sip_On.decodeBase64(tabContentColor);
        bridgeStatus = App_Sip_On.decodeBase64(bridgeStatus);
        pt = App_Sip_On.decodeBase64(pt);
        ep = App_Sip_On.decodeBase64(ep);
        dspo = App_Sip_On.decodeBase64(dspo);
        drpo = App_Sip_On.decodeBase64(drpo);
        rep = App_Sip_On.decodeBase64(rep);
        // kai + "" turns a null into the text "null"; the decoded value must parse as an integer,
        // otherwise NumberFormatException leaves this method before appsettings is committed,
        // although user_credentials already has been.
        String kais = App_Sip_On.decodeBase64(kai + "");
        int kaiValue = Integer.parseInt(kais);

        // The decoded tunnel host, user and password are what validateAllValues later reads as
        // Vip, VUname and Vpwd.
        String decryptedVip = App_Sip_On.decodeBase64(vip);
        String decryptedVUname = App_Sip_On.decodeBase64(vUname);
        String decryptedVpwd = App_Sip_On.decodeBase64(vpwd);
        ivr = App_Sip_On.decodeBase64(ivr);
        footerText=App_Sip_On.decodeBase64(footerText);

        updateSettings.putString("switchip", switchIp.trim());
        updateSettings.putString("switch_port", switchPort);
        updateSettings.putString("bridge_ip", bridgeIp.trim());
        updateSettings.putString("bridge_port", bridgePort);
        updateSettings.putString("header_text", headerText);
        updateSettings.putString("footer_color", footerColor);
        updateSettings.putString("bg_gradient_start", bgGradientStart);
        updateSettings.putString("tab_selected_color", tabSelectedColor);
        updateSettings.putString("tab_normal_color", tabNormalColor);
        updateSettings.putString("header_font_size", headerFontSize);
        updateSettings.putString("tab_content_color", tabContentColor);
        updateSettings.putString("bridge_status", bridgeStatus);
        updateSettings.putString("footer_text", footerText);

        updateSettings.putString("pt", pt);

        updateSettings.putString("ep", ep);

        updateSettings.putString("dspo", dspo);
        updateSettings.putString("drpo", drpo);
        updateSettings.putString("rep", rep);
        updateSettings.putInt("kai", kaiValue);

        updateSettings.putString("Vip", decryptedVip);
        updateSettings.putString("VUname", decryptedVUname);
        updateSettings.putString("Vpwd", decryptedVpwd);
        updateSettings.putString("ivr", ivr);

        updateSettings.putString("Vip_enc", vip);
        updateSettings.putString("VUname_enc", vUname);
        updateSettings.putString("Vpwd_enc", vpwd);

        // A completed save clears the failure flag set by the error paths in requestLogin.
        updateSettings.putBoolean("user_auth_failes", false);

        // commit writes synchronously, so the values are stored before checkIvrCountry runs and
        // before onResponse reads Vip back.
        updateSettings.commit();
        App_Sip_On.checkIvrCountry(this);
    }

    /**
     * Empties the three fields, clears the foreground flag and removes the SettingsListener
     * registration made in onCreate when MainActivity still exists.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        opcodeEditText.setText("");
        usernameEditText.setText("");
        passwordEditText.setText("");
        App_Sip_On.isForeground = false;
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().setSettingsListener(null);
        }
    }

    /**
     * Marks the app as in the foreground; onDestroy clears the flag.
     */
    @Override
    protected void onStart() {
        super.onStart();
        App_Sip_On.isForeground = true;
    }

    /**
     * Called by MainActivity through SettingsListener; does the same teardown as the back and
     * cancel buttons and returns RESULT_CANCELED.
     */
    @Override
    public void cancelAndFinish(boolean disconnectVpn) {
        KeyboardUtils.hide(SettingsActivity.this);
        if (progressDialog != null)
            progressDialog.dismiss();
        if (app.getLoadingDialog() != null) {
            app.getLoadingDialog().dismiss();
            app.setLoadingDialog(null);
        }
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }

    /**
     * Publishes a local REQUEST_UPDATE broadcast with a boolean Updation and an Error string,
     * which is either a state such as "logged_out" or a message shown to the user.
     */
    public void sendUpdateBroadcast(boolean updation, String error) {
        Intent intent = new Intent("com.lanmero.telecomksa.DialActivity.REQUEST_UPDATE");
        intent.putExtra("Updation", updation);
        intent.putExtra("Error", error);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Opens one of two bundled PKCS12 files with the given password and checks every private-key
     * entry; problems are reported in a toast and give false, while a certificate that is not yet
     * valid or cannot be converted throws instead. Without an activity from
     * MainActivity.getActivity() no file is opened and the result is true.
     */
    public boolean validatePkcs12(String password, String vip) throws CertificateException {
        boolean result = true;
        try {
            AssetManager am = null;
            if (MainActivity.getActivity() != null) {
                am = MainActivity.getActivity().getApplicationContext().getAssets();
            }
            if (am != null) {
                InputStream in;
                if (vip != null) {
                    // The asset is chosen only by whether vip contains the fixed substring; a null
                    // vip uses st2.p12.
                    if (vip.contains(".111:443")) {
                        in = am.open("st111.p12");
                    } else {
                        in = am.open("st2.p12");
                    }
                } else {
                    in = am.open("st2.p12");
                }
                KeyStore ks = KeyStore.getInstance("PKCS12");
                // A wrong keystore password makes load throw IOException, which is caught below
                // and gives false.
                ks.load(in, password.toCharArray());
                Enumeration < String > en = ks.aliases();
                while (en.hasMoreElements()) {
                    String aliasKey = en.nextElement();
                    // Certificate-only entries are skipped; for key entries, getKey with the same
                    // password throws UnrecoverableKeyException when the key uses a different
                    // password.
                    if (ks.isKeyEntry(aliasKey)) {
                        ks.getKey(aliasKey, password.toCharArray());
                        java.security.cert.Certificate c = ks.getCertificate(aliasKey);
                        // The certificate is converted to the javax type so checkValidity compares
                        // it with the current time; only expiry is caught here, so a not-yet-valid
                        // certificate escapes as CertificateException.
                        X509Certificate cc = X509Certificate.getInstance(c.getEncoded());
                        try {
                            cc.checkValidity();
                        } catch (CertificateExpiredException e) {
                            Toast.makeText(getBaseContext(), "PKCS12 problem: " + e.getMessage(), Toast.LENGTH_LONG).show();
                            return false;
                        }
                    }
                }
            }
        } catch (KeyStoreException ex) {
            Toast.makeText(getBaseContext(), "PKCS12 problem: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            result = false;
        } catch (NoSuchAlgorithmException ex) {
            Toast.makeText(getBaseContext(), "PKCS12 problem: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            result = false;
        } catch (java.security.cert.CertificateException ex) {
            Toast.makeText(getBaseContext(), "PKCS12 problem: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            result = false;
        } catch (IOException ex) {
            Toast.makeText(getBaseContext(), "PKCS12 problem: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            result = false;
        } catch (UnrecoverableKeyException ex) {
            Toast.makeText(getBaseContext(), "PKCS12 problem: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            result = false;
        }
        return result;
    }

    /**
     * Resolves the remote host name off the UI thread and shows a toast when it cannot be
     * resolved; validateAllValues starts it but does not wait for it.
     */
    private final class HostCheckTask extends AsyncTask < String,
            Object,
            Object > {
        @Override
        protected Object doInBackground(String...params) {
            return checkHostReachable(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showHostResult((Boolean) o);
        }

        /**
         * Reachability defaults to true: with no active, available network the lookup is skipped,
         * and only UnknownHostException marks the host unreachable, so this checks name resolution
         * rather than an open connection.
         */
        protected Boolean checkHostReachable(String...params) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            String host = params[0];
            boolean reachable = true;
            if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable()) {
                try {
                    InetAddress.getByName(host);
                } catch (UnknownHostException he) {
                    reachable = false;
                }
            }
            return reachable;
        }

        /**
         * Runs on the UI thread through onPostExecute; a reachable host shows nothing.
         */
        protected void showHostResult(Boolean reachable) {
            if (!reachable) {
                Toast.makeText(getBaseContext(), ("Remote host not found, please recheck..."), Toast.LENGTH_LONG).show();
            }
        }
    }
}

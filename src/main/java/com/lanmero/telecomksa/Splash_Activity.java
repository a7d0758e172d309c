/*
 * Shows the splash screen, makes sure a country code is stored, then opens MainActivity. onCreate
 * reads the stored login status, defaulting to a first-run value, starts OnClearFromRecentService
 * and clears notifications. onResume gets the country code from the SIM network, asking for
 * READ_PHONE_STATE if needed, then calls scheduleNavigation. After five seconds,
 * scheduleNavigation creates a CallStateManager if none exists and launches MainActivity. The
 * shared Handler ties these steps together: onPause and each new schedule drop any pending launch.
 */
package com.lanmero.telecomksa;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.lanmero.telecomksa.sip.core.CallStateManager;

public class Splash_Activity extends Activity {

    private static int startDelay = 0;
    /**
     * Delay in milliseconds before the launch, so the splash stays for 5 seconds once navigation
     * is scheduled; leaving the screen restarts the wait.
     */
    private static int splashDelay = 5000;
    private App_Sip_On app;
    private CallStateManager sipManager = null;
    private SharedPreferences pref = null;
    private String status = "";
    private final Handler handler = new Handler();
    /**
     * Set when the phone permission is refused; the splash then opens MainActivity without a
     * country code instead of asking again.
     */
    private boolean permissionDenied = false;

    /**
     * finish() after startActivity removes the splash from the back stack, so pressing back in
     * MainActivity does not return here.
     */
    private void launchActivity(Intent intent) {
        startActivity(intent);
        finish();
    }

    private void scheduleNavigation() {
        // Start home activity. A launch still pending is replaced, so only one runs.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                // Every recognised status leads to MainActivity; for any other stored value the
                // run does nothing and the splash stays open.
                if (status.equals("logged_in") || status.equals("app_first_time_start_after_installation") || status.equals("login_failure_kill")) {

                    if (CallStateManager.getInstance() == null) {

                        sipManager = new CallStateManager();

                        // MainActivity is opened whether or not initialize succeeds.
                        if (sipManager.initialize()) {
                            if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                            }
                        }
                    }

                    Intent intent = new Intent(Splash_Activity.this, MainActivity.class);
                    launchActivity(intent);
                } else if (status.equals("logged_out")) {

                    if (CallStateManager.getInstance() == null) {

                        sipManager = new CallStateManager();

                        if (sipManager.initialize()) {
                        }
                    }

                    Intent intent = new Intent(Splash_Activity.this, MainActivity.class);
                    launchActivity(intent);
                }
            }

        }, splashDelay);

    }

    public void cancelNotifications(){

        NotificationManager n = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        n.cancelAll();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        app = (App_Sip_On) getApplicationContext();

        pref = getSharedPreferences(
                "app_logout_settings", Context.MODE_PRIVATE);

        if (pref.contains("app_logout_status")) {
            status = pref.getString("app_logout_status", "");
        } else {
            // A first run, with no status saved yet, is routed the same way as a logged-in start.
            status = "app_first_time_start_after_installation";
        }


        // Started here so its onTaskRemoved can clean up when the user removes the app from
        // recents.
        startService(new Intent(getBaseContext(), OnClearFromRecentService.class));

        cancelNotifications();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    TelephonyManager tManager = (TelephonyManager) this
                            .getSystemService(Context.TELEPHONY_SERVICE);

                    // A granted result schedules navigation here. If onResume then runs, it finds
                    // the stored code and schedules again, and scheduleNavigation's removal of the
                    // pending launch keeps it to one.
                    if (ActivityCompat.checkSelfPermission(Splash_Activity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        if (tManager != null && tManager.getNetworkCountryIso() != null) {
                            String countryCodeValue = tManager.getNetworkCountryIso();
                            System.out.println("countryCodeeee:" + countryCodeValue);
                            // The ISO code is stored upper-cased, so "us" becomes "US".
                            app.setCountryCode(Splash_Activity.this, countryCodeValue.toUpperCase());
                            scheduleNavigation();
                        } else {
                            // Without a telephony manager or country ISO, no navigation is
                            // scheduled, so the splash stays until it is resumed again.
                            Toast.makeText(Splash_Activity.this, "Please check/insert SIM", Toast.LENGTH_LONG).show();
                        }
                    }

                } else {
                    permissionDenied = true;
                }
                return;
        }
    }

    /**
     * A pending launch is dropped while the splash is away; onResume schedules it again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With a stored country code, or once the permission was refused, navigation is
        // scheduled directly.
        String countryIso = app.getCountryCode(Splash_Activity.this);

        // On a first run where the permission was granted earlier, the ISO is read right away;
        // without the permission, the system prompt appears and the flow continues in
        // onRequestPermissionsResult with request code 1.
        if ((countryIso == null || countryIso.equalsIgnoreCase("")) && !permissionDenied) {

            if (ContextCompat.checkSelfPermission(Splash_Activity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(Splash_Activity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
            } else {
                TelephonyManager tManager = (TelephonyManager) this
                        .getSystemService(Context.TELEPHONY_SERVICE);

                if (tManager != null && tManager.getNetworkCountryIso() != null) {
                    String countryCodeValue = tManager.getNetworkCountryIso();
                    System.out.println("countryCodeeee:" + countryCodeValue);
                    app.setCountryCode(Splash_Activity.this, countryCodeValue.toUpperCase());
                    scheduleNavigation();
                } else {
                    // Same message as the permission path; a later resume tries again.
                    Toast.makeText(Splash_Activity.this, "Please check/insert SIM", Toast.LENGTH_LONG).show();
                }

            }
        } else {
            scheduleNavigation();
        }
    }


}

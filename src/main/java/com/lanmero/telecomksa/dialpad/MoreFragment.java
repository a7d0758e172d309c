/*
 * Shows a menu screen with rows to open settings, share an invitation text and sign out, all
 * routed through one click handler by view id. A partial wake lock is taken in onStart and
 * released in onStop, so the CPU stays awake while the screen is started. Settings is launched by
 * the host activity with request code 999. An OK result for that code becomes the host activity's
 * own result, with any connection extras copied over, and the pager then returns to its first
 * page.
 */
package com.lanmero.telecomksa.dialpad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmero.telecomksa.MainActivity;
import com.lanmero.telecomksa.R;
import com.lanmero.telecomksa.SettingsActivity;
import com.lanmero.telecomksa.sip.core.CallStateManager;

public class MoreFragment extends Fragment implements View.OnClickListener {
    private LinearLayout settingsLayout, signoutLayout, inviteLayout;
    /**
     * A new lock replaces this one on every onStart, and it is held only from onStart until
     * onStop.
     */
    PowerManager.WakeLock wakeLock;
    private SharedPreferences logoutPrefs = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainLayoutView = inflater.inflate(R.layout.activity_more, new LinearLayout(getActivity()), true);
        logoutPrefs = getActivity().getSharedPreferences("app_logout_settings", Context.MODE_PRIVATE);
        settingsLayout = (LinearLayout) mainLayoutView.findViewById(R.id.settings_layout);
        inviteLayout = (LinearLayout) mainLayoutView.findViewById(R.id.invite_layout);
        signoutLayout = (LinearLayout) mainLayoutView.findViewById(R.id.signout_layout);
        settingsLayout.setOnClickListener(this);
        inviteLayout.setOnClickListener(this);
        signoutLayout.setOnClickListener(this);
        TextView footerTextView = (TextView) mainLayoutView.findViewById(R.id.footer_text);
        footerTextView.setVisibility(View.VISIBLE);
        footerTextView.setText("Version: 1.1");

        // Releases a lock that is still held when the view is rebuilt.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        return mainLayoutView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("Tester: 12.4");
        // Only an OK result for request 999, the settings launch in onClick, is handled. Every
        // other result is ignored.
        if ((requestCode == 999) && (resultCode == Activity.RESULT_OK)) {
            // When the result carries disconnectVpnFlag, its connection extras are copied onto the
            // host activity's intent so that whoever started that activity receives them. Missing
            // ints default to 0 and missing booleans to false.
            if (data != null && data.hasExtra("disconnectVpnFlag")) {
                boolean disconnectVpnFlag = data.getBooleanExtra("disconnectVpnFlag", false);
                int localPort = data.getIntExtra("sLocalport", 0);
                int remotePort = data.getIntExtra("sRemoteport", 0);
                String remoteHost = data.getStringExtra("sRemotehost");
                String pkcsPass = data.getStringExtra("sPkcspass");
                boolean displayProgress = data.getBooleanExtra("displayProgress", false);
                Intent intent = getActivity().getIntent();
                intent.putExtra("disconnectVpnFlag", disconnectVpnFlag);
                intent.putExtra("sLocalport", localPort);
                intent.putExtra("sRemotehost", remoteHost);
                intent.putExtra("sRemoteport", remotePort);
                intent.putExtra("sPkcspass", pkcsPass);
                intent.putExtra("displayProgress", displayProgress);
                getActivity().setResult(Activity.RESULT_OK, intent);
            } else {
                getActivity().setResult(Activity.RESULT_OK);
            }
            // Moves the pager back to page 0 after settings closes, but only when MainActivity and
            // its pager exist.
            if (MainActivity.getInstance() != null && MainActivity.getInstance().viewPager != null)
                MainActivity.getInstance().viewPager.setCurrentItem(0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        PowerManager manager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        // A partial lock keeps the CPU running even when the screen turns off.
        wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ContactsWakeLock");
        wakeLock.acquire();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    public void onClick(View v) {
        // Each case matches one row wired up in onCreateView, and any other id does nothing.
        switch (v.getId()) {
            case R.id.invite_layout:
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.setType("text/html");
                share.putExtra(Intent.EXTRA_SUBJECT, "Brightline Calls Invitation");
                share.putExtra(Intent.EXTRA_TEXT, "Hey,I just downloaded Brightline Calls on my Android.It is smart phone VOIP calling App for crystal clear Voice to place low cost international calls.Please contact your near Brightline Calls for UserName and Password");
                startActivity(Intent.createChooser(share, "Share"));
                break;
            case R.id.settings_layout:
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                // Marks the call state inactive before settings opens. The null check covers the
                // case where no CallStateManager instance exists yet.
                if (CallStateManager.getInstance() != null)
                    CallStateManager.getInstance().setActive(false);
                // Started from the activity rather than the fragment, so the result for request
                // 999 is delivered to the activity's onActivityResult.
                getActivity().startActivityForResult(intent, 999);
                break;
            case R.id.signout_layout:
                // MainActivity owns the sign-out confirmation, and this line assumes its instance
                // exists.
                MainActivity.getInstance().showExitConfirm();
                break;
        }
    }
}

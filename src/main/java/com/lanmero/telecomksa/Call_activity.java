/*
 * Runs the screen for one SIP call: onCreate reads the number, call log entry, origin and call
 * type from the intent, sets up audio or a ringtone, places the call and holds a proximity wake
 * lock. Call state arrives as Messages with what 2 carrying a CallInfo on the handler published in
 * currentHandler, and onCallStateChanged turns each into status text, the timer or a finish on
 * disconnect. The end button, the back dialog and network loss end the call through onCallEnded or
 * declineAndFinish; static flags, MainActivity.activeCall and the "OnCALL" preference share the
 * call's state with the rest of the app.
 */
package com.lanmero.telecomksa;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmero.telecomksa.contacts.ContactLookup;
import com.lanmero.telecomksa.listeners.CallStateListener;
import com.lanmero.telecomksa.dialpad.DialpadFragment;
import com.lanmero.telecomksa.sip.core.BridgeSettings;
import com.lanmero.telecomksa.sip.core.CallStateManager;
import com.lanmero.telecomksa.sip.core.SipCall;
import com.lanmero.telecomksa.sip.core.SipEngine;
import com.lanmero.telecomksa.model.CallLogEntry;
import com.lanmero.telecomksa.model.Contact;
import com.lanmero.telecomksa.Utililties.KeyboardUtils;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsua_call_flag;
import org.pjsip.pjsua2.pjsua_call_media_status;

public class Call_activity extends Activity implements Handler.Callback, View.OnClickListener, CallStateListener {


    /**
     * Set to this screen's uiHandler in onCreate and set back to null by onCallEnded,
     * declineAndFinish and onDestroy, so anything posting call state here must check for null
     * first.
     */
    public static Handler currentHandler;
    /**
     * The last CallInfo accepted by handleMessage, meaning a message with what 2 whose reason
     * matched neither alert text.
     */
    private static CallInfo lastCallInfo = null;
    /**
     * Becomes true only when the call reaches the CONFIRMED state and is cleared on disconnect or
     * teardown. The hold and mute buttons and the hold broadcast do nothing until it is set.
     */
    public static boolean isCallAnswered = false;
    /**
     * Reset to true each time onCreate places a call. toggleHold sets it to false when an unhold
     * request cannot be sent, and after that both hold and unhold are skipped until the next
     * placed call.
     */
    public static boolean holdAllowed = true;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null when no call screen
     * exists.
     */
    private static Call_activity instance;
    KeyboardUtils keyboardUtils;
    TextView statusText;
    LinearLayout contactLayout;
    App_Sip_On app;
    public  AudioManager audioManager;
    private Chronometer callTimer;
    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;
    /**
     * Built with this activity as its Callback, so every message sent to it is handled by
     * handleMessage on the thread that created the activity.
     */
    private final Handler uiHandler = new Handler(this);
    private LinearLayout holdLayout;
    private LinearLayout endCallLayout;
    private LinearLayout speakerLayout;
    private LinearLayout addUserLayout;
    private LinearLayout muteLayout;
    /**
     * These three flags mirror what the hold, mute and speaker icons show; the click handlers flip
     * them before or alongside the audio calls.
     */
    private boolean onHold = false;
    private boolean muted = false;
    private boolean speakerOn = false;
    /**
     * Editor and preferences for the "loginPrefs" file, in which the "OnCALL" flag is written true
     * on every call state change and false by resetCallUi.
     */
    private SharedPreferences.Editor prefEditor;
    private SharedPreferences prefs;
    private BroadcastReceiver updateReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AppCompatImageView speakerImage;
    private AppCompatImageView holdImage;
    private AppCompatImageView muteImage;
    private AppCompatImageView addUserImage;
    private AppCompatImageView endCallImage;
    private String remoteNumber;
    private TextView usernameText;
    private SipCall sipCall = null;
    /**
     * Holds ":" plus the port after placeCall, or an empty string, and is appended to the host in
     * the SIP URI.
     */
    private String portSuffix = "";
    /**
     * Rewritten on every chronometer tick. At teardown a value above zero sends the balance
     * broadcast, while zero sets RESULT_CANCELED; it is cleared right after that choice.
     */
    private long callDurationMs = 0l;
    private ImageView contactImage;
    /**
     * Starts as a player built from the ring resource in onCreate; playRingtone swaps it for one
     * playing the system default ringtone.
     */
    private MediaPlayer ringtonePlayer = null;
    private boolean ringtonePlaying = false;
    /**
     * Gain factors passed to adjustTxLevel and adjustRxLevel on the audio media. Unmute restores
     * rxLevel, so it must stay the normal receive level.
     */
    private float rxLevel = 1.5f, txLevel = 1.5f;
    private int mediaStatus = 0;
    private CoordinatorLayout coordinatorLayout;
    private NotificationManager notificationManager;
    /**
     * The audio mode in effect before this screen changed it. onCallEnded and declineAndFinish
     * restore it, while onDestroy sets MODE_NORMAL instead.
     */
    private int originalAudioMode;
    /**
     * Taken from the "call_type" extra. 1 means a ringtone is played and later stopped; any other
     * value, including the default 0, switches audio to MODE_IN_COMMUNICATION.
     */
    private int callType = 0;
    /**
     * When it equals "from_callogview", ignoring case, resetCallUi also asks the call log view to
     * refresh.
     */
    private String callFrom;


    /**
     * Maps one CallInfo onto the screen. Exact invite states are checked first: DISCONNECTED,
     * CONFIRMED, CONNECTING and CALLING. Only when none matches does the last status code pick the
     * Ringing text, so a state change always takes priority over a provisional code.
     */
    private void onCallStateChanged(CallInfo ci) {
        endCallLayout.setEnabled(true);
        // The flag is written true even for a disconnect; resetCallUi in that branch sets it back
        // to false before the screen finishes.
        prefEditor = prefs.edit();
        prefEditor.putBoolean("OnCALL", true);
        prefEditor.commit();
        pjsip_inv_state callState = ci.getState();
        System.out.println("D1 call state: " + callState);
        Log.v("call state", callState + "");

        try {
            if (ci != null) {
                // Teardown order matters here. resetCallUi stops the timer, so callDurationMs is
                // frozen before it is read. For example, a 65 second call leaves 65000 and sends
                // the balance update, while a call never answered leaves 0 and sets
                // RESULT_CANCELED.
                if (ci.getState().equals(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)) {
                    endCallLayout.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    stopRingtone();
                    isCallAnswered = false;
                    statusText.setText("Call disconnected from other side");
                    resetCallUi();
                    // The final CallInfo goes to CallDurationTask, which runs against the dialpad
                    // fragment's activity because this one finishes a few lines later.
                    new CallDurationTask(DialpadFragment.getInstance().getActivity()).execute(ci);
                    if(callDurationMs>0l){
                        sendBalanceUpdate(true);
                    } else{
                        setResult(RESULT_CANCELED);
                    }
                    callDurationMs = 0l;
                    finish();
                } else if (ci.getState().equals(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED)) {
                    endCallLayout.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    stopRingtone();
                    startCallTimer();
                    isCallAnswered = true;
                    statusText.setText("Call Answered");
                    CallStateManager.getInstance().setInCall(true);
                    try {
                        if (sipCall != null && sipCall.getAudioMedia() != null) {
                            // Gains are applied to the capture device media of the endpoint, and
                            // only when the call already has audio media. Any failure is printed
                            // and the state update still goes ahead.
                            if (SipEngine.endpoint != null && SipEngine.endpoint.audDevManager() != null && SipEngine.endpoint.audDevManager().getCaptureDevMedia() != null){
                                SipEngine.endpoint.audDevManager().getCaptureDevMedia().adjustTxLevel(txLevel);
                                SipEngine.endpoint.audDevManager().getCaptureDevMedia().adjustRxLevel(rxLevel);
                            }
                        }
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }
                } else if (ci.getState().equals(pjsip_inv_state.PJSIP_INV_STATE_CONNECTING)) {
                    statusText.setText("Connecting");
                    try {
                        if (sipCall != null && sipCall.getAudioMedia() != null) {
                            if (SipEngine.endpoint != null && SipEngine.endpoint.audDevManager() != null && SipEngine.endpoint.audDevManager().getCaptureDevMedia() != null){
                                SipEngine.endpoint.audDevManager().getCaptureDevMedia().adjustTxLevel(txLevel);
                                SipEngine.endpoint.audDevManager().getCaptureDevMedia().adjustRxLevel(rxLevel);
                            }
                        }
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }
                } else if (ci.getState().equals(pjsip_inv_state.PJSIP_INV_STATE_CALLING)) {
                    statusText.setText("Calling");
                } else if (ci.getLastStatusCode() == pjsip_status_code.PJSIP_SC_RINGING) {
                    statusText.setText("Ringing");
                    try {
                        if (sipCall != null) {
                            if (sipCall.getAudioMedia() != null){
                                sipCall.getAudioMedia().adjustTxLevel(txLevel);
                                sipCall.getAudioMedia().adjustRxLevel(rxLevel);
                            }
                        }
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }
                } else if (ci.getLastStatusCode() == pjsip_status_code.PJSIP_SC_RINGING || ci.getLastStatusCode() == pjsip_status_code.PJSIP_SC_PROGRESS) {
                    statusText.setText("Ringing");
                    try {
                        if (sipCall != null && sipCall.getAudioMedia() != null) {
                            if (SipEngine.endpoint != null && SipEngine.endpoint.audDevManager() != null && SipEngine.endpoint.audDevManager().getCaptureDevMedia() != null){
                                SipEngine.endpoint.audDevManager().getCaptureDevMedia().adjustTxLevel(txLevel);
                                SipEngine.endpoint.audDevManager().getCaptureDevMedia().adjustRxLevel(rxLevel);
                            }
                        }
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }
                } else if (ci.getState().equals(pjsip_inv_state.PJSIP_INV_STATE_EARLY)) {
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    public static Call_activity getInstance() {
        return instance;
    }

    /**
     * Accepts only "on" or "off"; any other string changes neither the flag nor the speaker. It
     * uses the application context's AudioManager rather than the field.
     */
    private void setSpeakerMode(String str) {
        AudioManager audioManager = (AudioManager) this.getApplicationContext().getSystemService(AUDIO_SERVICE);
        if (str.equals("on")) {
            speakerOn = true;
            audioManager.setSpeakerphoneOn(true);
        } else if (str.equals("off")) {
            speakerOn = false;
            audioManager.setSpeakerphoneOn(false);
        }
    }

    /**
     * Mute works by setting the receive level of the call's audio media to 0, and unmute puts back
     * rxLevel. The flag is set only after the level call succeeds, so a failure, such as having no
     * call, leaves muted unchanged.
     */
    private void setMuteMode(String str) {
        try {
            if (str.equals("mute")) {
                sipCall.getAudioMedia().adjustRxLevel(0);
                muted = true;
            } else if (str.equals("unmute")) {
                sipCall.getAudioMedia().adjustRxLevel(rxLevel);
                muted = false;
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Needs coordinatorLayout, which onCreate looks up before its first possible snackbar. The
     * text is recoloured with the primary colour.
     */
    private void showSnackbar(String message) {
        Snackbar snackbar = Snackbar
                .make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(getResources().getColor(R.color.colorPrimary));
        snackbar.show();
    }

    /**
     * Shows a modal dialog that touches outside cannot close. OK ends the call and finishes the
     * screen; Cancel only dismisses and is hidden when hideCancel is true. The handleMessage
     * alerts use that to leave ending the call as the only choice.
     */
    private void showAlertDialog(String title, String message, boolean hideCancel) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialoglayout = inflater.inflate(R.layout.alertdialog_okcancel_layout, null, false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(dialoglayout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        TextView dialogMsgtext = (TextView) dialog.findViewById(R.id.dialogmessage_textview);
        dialogMsgtext.setText(title + ":" + "\n" + message);
        Button dialogOkayButton = (Button) dialog.findViewById(R.id.dialogok_button);
        dialogOkayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SipEngine.resetAudio();
                // The click runs on the main thread, so this Handler posts to the main looper. The
                // delay of 0 makes onCallEnded run after finish below has returned.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Call_activity.this.onCallEnded(false);
                        if(CallStateManager.getInstance()!=null){
                            CallStateManager.getInstance().setCallFinished(true);
                        }
                    }
                }, 0);
                finish();
            }
        });
        Button dialogCnlButton = (Button) dialog.findViewById(R.id.dialogcancel_button);
        if (hideCancel)
            dialogCnlButton.setVisibility(View.GONE);
        else
            dialogCnlButton.setVisibility(View.VISIBLE);
        dialogCnlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Points the SIP audio devices at fixed playback and capture indices before playing, then
     * loops the system default ringtone through a new MediaPlayer.
     */
    private void playRingtone() {

        if (SipEngine.endpoint != null &&SipEngine.endpoint.audDevManager() != null) {
             try {
                 SipEngine.endpoint.audDevManager().setPlaybackDev(-2);
                 SipEngine.endpoint.audDevManager().setCaptureDev(-1);
             } catch (Exception ex){
                 ex.printStackTrace();
             }
        }
            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:
                    Log.i("MyApp", "Silent mode");
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    Log.i("MyApp", "Vibrate mode");
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    Log.i("MyApp", "Normal mode");
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    break;
            }
        // The default ringtone comes from the user's system setting, not from the app's ring
        // resource.
        Uri alert = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // A player already looping and playing is stopped and released first, so two ringtones
        // never overlap.
        if (ringtonePlayer != null && ringtonePlayer.isLooping() && ringtonePlayer.isPlaying()) {
            ringtonePlayer.setLooping(false);
            ringtonePlayer.stop();
            ringtonePlayer.release();
            ringtonePlayer = null;
            ringtonePlaying = false;
        }
        // The player that onCreate made from the ring resource is released before it is replaced.
        if (ringtonePlayer != null) {
            ringtonePlayer.release();
        }
        // The player is left unprepared for the prepare below. A data source that fails throws
        // into the catch, which leaves ringtonePlaying false.
        ringtonePlayer = new MediaPlayer();
        try {
            ringtonePlayer.setDataSource(getApplicationContext(), alert);
            if (!ringtonePlayer.isLooping() && !ringtonePlayer.isPlaying()) {
                ringtonePlayer.prepare();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build();
                    ringtonePlayer.setAudioAttributes(audioAttributes);
                } else {
                    ringtonePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                }
                // Looping is turned on after start. ringtonePlaying becomes true only here, so
                // stopRingtone acts only on a player that really started.
                ringtonePlayer.start();
                ringtonePlayer.setLooping(true);
                ringtonePlaying = true;
            }
        } catch (Exception ex) {
            ringtonePlaying = false;
            ex.printStackTrace();
        }

    }


    /**
     * Callback from the listener that onCreate registered with MainActivity. Losing connectivity
     * ends the call through declineAndFinish; regaining it does nothing.
     */
    @Override
    public void onNetworkStateChanged(Context context, boolean connected) {
        if (!connected) {
            declineAndFinish();
        }
    }

    /**
     * Posts an ongoing notification that cannot be swiped away and reopens this screen when
     * tapped. Because it reads the number from callLog, the launching intent must carry a
     * "call_log" extra.
     */
    private void showCallNotification() {

        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(this, Call_activity.class);

        notificationIntent.putExtra("islocalextention", false);
        notificationIntent.putExtra("phno", callLog.getNumber());
        notificationIntent.putExtra("call_log", callLog);
        // The "notification" extra tells onCreate not to place the call again when the screen is
        // relaunched from the notification.
        notificationIntent.putExtra("notification", true);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT, a later call reuses the same pending intent
        // with the newest extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);

        mBuilder.setAutoCancel(false);
        mBuilder.setTicker("Calling");
        mBuilder.setContentTitle("Skyline Voice");
        mBuilder.setContentText("Calling..");
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setOngoing(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(R.drawable.ic_launcher);
        } else {
            mBuilder.setSmallIcon(R.drawable.ic_launcher);
        }
        Notification notification = mBuilder.build();

        // Uses notification id 1; onDestroy removes it by cancelling every notification of the
        // app.
        notificationManager.notify(1, notification);
    }

    /**
     * Builds the hold receiver. onStart registers it and onDestroy unregisters it, so it stays
     * active while the screen is stopped. "Updation" true puts an answered call on hold, and false
     * or missing takes it off hold, following the same rules as the hold button.
     */
    private void createCallReceiver() {
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getBooleanExtra("Updation", false)) {
                    if (isCallAnswered && onHold == false) {
                        holdImage.setImageResource(R.drawable.ic_pause_active);
                        onHold = true;
                        muteLayout.setEnabled(false);
                        toggleHold("hold");
                    }
                } else {
                    if (isCallAnswered && onHold) {
                        holdImage.setImageResource(R.drawable.ic_pause_1);
                        onHold = false;
                        muteLayout.setEnabled(true);
                        toggleHold("unhold");
                    }
                }
            }
        };
    }


    /**
     * Stopping and releasing run on a new thread, so the caller returns before playback has
     * actually stopped.
     */
    private void stopRingtone() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    if (ringtonePlayer != null && ringtonePlaying && ringtonePlayer.isPlaying()) {
                        ringtonePlayer.stop();
                        ringtonePlayer.release();
                        ringtonePlaying = false;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * Deserialized from the "call_log" extra. It supplies the displayed number, the contact lookup
     * key and the notification's extras, and it stays null without that extra.
     */
    private CallLogEntry callLog = null;

    /**
     * Needs a registered SIP account in CallStateManager; without one the user is told to
     * re-register and the screen finishes. The request carries one audio stream and no video, and
     * the URI is built from the bridge's switch host and port.
     */
    public void placeCall() {

        if(CallStateManager.getInstance()!=null&& CallStateManager.getInstance().getSipAccount()!=null){
            SipEngine.resetAudio();
            sipCall = new SipCall(CallStateManager.getInstance().getSipAccount(), 0);
            BridgeSettings bridgeSettings = null;
            CallOpParam prm = new CallOpParam();
            CallSetting opt = prm.getOpt();
            opt.setAudioCount(1);
            opt.setVideoCount(0);
            if(CallStateManager.getInstance()!=null) {
                bridgeSettings = CallStateManager.getInstance().getBridgeSettings();
            }
            String portNo = "-";
            String host = "";
            if(bridgeSettings !=null){
                host = bridgeSettings.getSwitchIp();
                portNo = bridgeSettings.getSwitchPort();
            }
            // a port of "0" falls back to the default SIP port
            if (portNo.equals("0"))
                this.portSuffix = "5060";
            else
                this.portSuffix = portNo;
            if (portSuffix.equals("0")){
                this.portSuffix = "";
            } else {
                this.portSuffix  =":" + portSuffix;
            }
            String sipUri;
            if(portSuffix.equals(""))
            {
                sipUri = "sip:" + this.remoteNumber+"@" + host  ;
            }else
            {
                sipUri = "sip:" + this.remoteNumber +"@" + host + portSuffix;
            }
            // A call is made only while MainActivity.activeCall is empty. On success this call
            // becomes the active call and CallStateManager is marked in call. An exception from
            // makeCall is printed and leaves no active call.
            if(MainActivity.activeCall==null){
                try {
                    App_Sip_On.getInstance().setCallParam(prm);
                    if (SipEngine.endpoint != null && SipEngine.endpoint.audDevManager() != null) {
                        SipEngine.endpoint.audDevManager().setPlaybackDev(-2);
                        SipEngine.endpoint.audDevManager().setCaptureDev(-1);
                    }
                    sipCall.makeCall(sipUri, prm);
                    MainActivity.activeCall = sipCall;
                    CallStateManager.getInstance().setInCall(true);
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }

        } else{
            Toast.makeText(this, "Please Re-register to connect call ", Toast.LENGTH_LONG).show();
            this.finish();
        }
    }


    /**
     * Hides the status text, shows the timer and counts from now. Each tick formats elapsed
     * milliseconds as HH:MM:SS: 3725000 ms gives h 1, m 125000/60000 = 2 and s 5000/1000 = 5, so
     * "01:02:05".
     */
    public void startCallTimer() {
        statusText.setVisibility(View.GONE);
        callTimer.setVisibility(View.VISIBLE);
        callTimer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            public void onChronometerTick(Chronometer chronometer) {
                callDurationMs = SystemClock.elapsedRealtime() - chronometer.getBase();
                int h = (int) (callDurationMs / 3600000);
                int m = (int) (callDurationMs - h * 3600000) / 60000;
                int s = (int) (callDurationMs - h * 3600000 - m * 60000) / 1000;
                String hh = h < 10 ? "0" + h : h + "";
                String mm = m < 10 ? "0" + m : m + "";
                String ss = s < 10 ? "0" + s : s + "";
                chronometer.setText(hh + ":" + mm + ":" + ss);
            }
        });
        callTimer.setBase(SystemClock.elapsedRealtime());
        callTimer.start();
    }

    /**
     * Sends a hold or unhold request based on the first media entry of the call. If the call info
     * cannot be read it returns quietly. The callers have already flipped onHold and the icon, so
     * the UI changes even when no request is sent.
     */
    protected void toggleHold(String str) {
        CallInfo ci = null;
        try {
            ci = sipCall.getInfo();
        } catch (Exception ex) {
            return;
        }
        try {
            CallMediaInfo cmi = ci.getMedia().get(0);
            String status = cmi.getStatus().toString();
            if (str.equals("hold")) {
                // Hold is requested only for media that is currently active, and it goes through
                // MainActivity.activeCall rather than sipCall.
                if (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE && holdAllowed == true) {
                    CallOpParam prm = new CallOpParam(true);
                    MainActivity.activeCall.setHold(prm);
                }
            } else if (str.equals("unhold")) {
                // Unhold is sent as a re-INVITE with the UNHOLD flag, and only for audio media
                // that is not active. In every other case holdAllowed is cleared.
                if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO && holdAllowed == true && !(cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE)) {
                    CallOpParam prm = new CallOpParam();
                    CallSetting callSetting = prm.getOpt();
                    callSetting.setAudioCount(1);
                    callSetting.setVideoCount(0);
                    callSetting.setFlag(pjsua_call_flag.PJSUA_CALL_UNHOLD.swigValue());
                    sipCall.reinvite(prm);
                } else {
                    holdAllowed = false;
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Handles the end button. The posted runnable disables the button, runs onCallEnded and marks
     * the call finished only after this method returns, so the UI reset, the balance or cancel
     * result and finish come first. With valFromIntent true, onCallEnded skips the SIP hangup but
     * still releases the call.
     */
    public void hangUpCall(final boolean valFromIntent) {

        try{
            SipEngine.resetAudio();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    endCallLayout.setEnabled(false);
                    Call_activity.this.onCallEnded(valFromIntent);
                    if (CallStateManager.getInstance() != null) {
                        CallStateManager.getInstance().setCallFinished(true);
                    }
                }
            }, 0);
            endCallLayout.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            resetCallUi();
            if(callDurationMs>0l){
                sendBalanceUpdate(true);
            } else{
                setResult(RESULT_CANCELED);
            }
            callDurationMs = 0l;
            finish();
        } catch(Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Sends an in-process broadcast on the dial screen's update action, with the flag in the
     * "Balance" extra.
     */
    public void sendBalanceUpdate(boolean value) {
        Intent intent = new Intent("com.lanmero.telecomksa.DialActivity.REQUEST_UPDATE");
        intent.putExtra("Balance", value);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Clears the "OnCALL" flag and stops and hides the timer, which freezes callDurationMs. A call
     * placed from the call log view also triggers a refresh of that list.
     */
    public void resetCallUi() {

        if(callFrom!=null&&callFrom.equalsIgnoreCase("from_callogview")){
            sendCallLogUpdate(true);
        }
        prefEditor = prefs.edit();
        prefEditor.putBoolean("OnCALL", false);
        prefEditor.commit();
        callTimer.stop();
        callTimer.setText("00:00:00");
        callTimer.setVisibility(View.GONE);
    }

    public void sendCallLogUpdate(boolean value) {
        Intent intent = new Intent("com.lanmero.telecomksa.CallLog_ViewActivity.REQUEST_UPDATE");
        intent.putExtra("update_callLogsViewList", value);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Final teardown. It restores audio, clears the shared handler and the answered flag, and
     * stops the ringtone for an incoming type call. For an active call it sends a hangup only when
     * the network is up and valFromIntent is false, then always marks the call hung up and
     * releases it. Finally it drops the wake lock, turns off the speaker and finishes.
     */
    public void onCallEnded(final boolean valFromIntent) {
        if (audioManager != null) {
            audioManager.setMode(originalAudioMode);
        }
        currentHandler = null;
        isCallAnswered = false;
        if(CallStateManager.getInstance()!=null){
            CallStateManager.getInstance().setInCall(false);
        }
        if (callType == 1) {
            stopRingtone();
        }
        if (MainActivity.activeCall != null) {
            CallOpParam hangupParam = new CallOpParam();
            if (callType == 1) {
                stopRingtone();
            }
            // The hangup carries the DECLINE status code, and the same param is stored in
            // App_Sip_On before the call is released.
            hangupParam.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
            try {
                if (NetworkChecker.getInstance(this).isNetworkAvailable()) {

                    if (valFromIntent) {
                    } else {
                        MainActivity.activeCall.hangup(hangupParam);
                    }
                } else {
                    showSnackbar("No Internet Connection");
                }
                App_Sip_On.getInstance().setCallHungUp(true);
                App_Sip_On.getInstance().setCallParam(hangupParam);
                App_Sip_On.getInstance().releaseCall(MainActivity.activeCall);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        releaseWakeLock();
        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(originalAudioMode);
        audioManager.setSpeakerphoneOn(false);
        finish();
    }

    /**
     * Ends the call after a network loss, using the same post-then-reset order as hangUpCall. The
     * posted part tries the SIP hangup only when the network checker reports a connection, and
     * marks the call hung up only then. Release, the finished flag and finish happen in every
     * case.
     */
    public void declineAndFinish() {
        try {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (audioManager != null) {
                        audioManager.setMode(originalAudioMode);
                    }
                    endCallLayout.setEnabled(false);
                    currentHandler = null;
                    isCallAnswered = false;
                    if(CallStateManager.getInstance()!=null){
                        CallStateManager.getInstance().setInCall(false);
                    }
                    if (MainActivity.activeCall != null) {
                        CallOpParam hangupParam = new CallOpParam();
                        hangupParam.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
                        try {
                            if (NetworkChecker.getInstance(app).isNetworkAvailable()) {
                                MainActivity.activeCall.hangup(hangupParam);
                                App_Sip_On.getInstance().setCallHungUp(true);
                            } else {
                                showSnackbar("No Internet Connection");
                            }
                            App_Sip_On.getInstance().setCallParam(hangupParam);
                            App_Sip_On.getInstance().releaseCall(MainActivity.activeCall);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (CallStateManager.getInstance() != null) {
                        CallStateManager.getInstance().setCallFinished(true);
                    }
                    finish();
                }
            }, 0);
            endCallLayout.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            resetCallUi();
            if (callDurationMs > 0l) {
                sendBalanceUpdate(true);
            } else {
                setResult(RESULT_CANCELED);
            }
            callDurationMs = 0l;
            finish();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates the proximity screen-off lock once and reuses it. It is acquired with no timeout and
     * only when not already held, so repeat calls do not stack. It needs powerManager, which
     * onCreate sets first.
     */
    public void acquireWakeLock() {
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "incall");
        }
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    /**
     * Safe to call repeatedly: it releases only a lock that exists and is currently held.
     */
    public void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }


    /**
     * Every message's obj is cast to CallInfo before what is checked, so each message sent to
     * currentHandler must carry one. Either of the two known reason texts opens a dialog whose
     * only button ends the call, whatever what is. Otherwise only what 2 is handled, and any other
     * value returns false.
     */
    @Override
    public boolean handleMessage(Message msg) {

        String lastReason = ((CallInfo) msg.obj).getLastReason();
        if (lastReason != null && lastReason.equalsIgnoreCase("Call Limit Exceeded, Please contact your Provider.")) {
            showAlertDialog("Call Alert", "Call Limit Exceeded, Please contact your Provider.", true);
            return true;
        } else if (lastReason != null && lastReason.equalsIgnoreCase("Invalid IP or IP Updated , Please Re-Register through Settings")) {
            showAlertDialog("Call Alert", "Invalid IP or IP Updated , Please Re-Register through Settings", true);
            return true;
        } else if (msg.what != 2) {
            return false;
        } else {
            lastCallInfo = (CallInfo) msg.obj;
            onCallStateChanged(lastCallInfo);
            return true;
        }
    }

    /**
     * Back never leaves the call directly; it asks for confirmation and keeps Cancel visible.
     */
    @Override
    public void onBackPressed() {
        showAlertDialog("End Call", "Do You Want to End this Call?",false);
    }

    /**
     * Hold and mute work only after answer and exclude each other: holding disables the mute
     * button and muting disables the hold button. The speaker works at any time. Add-user opens
     * the system contact insert screen with an empty name and phone.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.holdbutton_layout:
                if (isCallAnswered) {
                    if (onHold == false) {
                        holdImage.setImageResource(R.drawable.ic_pause_active);
                        onHold = true;
                        muteLayout.setEnabled(false);
                        toggleHold("hold");
                    } else {
                        holdImage.setImageResource(R.drawable.ic_pause_1);
                        onHold = false;
                        muteLayout.setEnabled(true);
                        toggleHold("unhold");
                    }
                } else {
                    Toast.makeText(this, "Hold can be enabled after Call is Answered.", Toast.LENGTH_SHORT).show();
                }
                return;
            case R.id.mutebutton_layout:
                if (isCallAnswered) {
                    if (muted == true) {
                        muteImage.setImageResource(R.drawable.ic_mute);
                        holdLayout.setEnabled(true);
                        setMuteMode("unmute");
                    } else {
                        muteImage.setImageResource(R.drawable.ic_mute_active);
                        holdLayout.setEnabled(false);
                        setMuteMode("mute");
                    }
                } else {
                    Toast.makeText(this, "Mute can be enabled after Call is Answered.", Toast.LENGTH_SHORT).show();
                }
                return;

            case R.id.speakerbuttton_layout:

                if (speakerOn == true) {
                    speakerImage.setImageResource(R.drawable.ic_speaker1);
                    setSpeakerMode("off");
                } else {
                    speakerImage.setImageResource(R.drawable.ic_speaker1_active);
                    setSpeakerMode("on");
                }
                return;

            case R.id.adduserbutton_layout:
                // The proximity lock is released first so the screen stays on while the contact
                // form is in use.
                releaseWakeLock();
                Intent intent = new Intent(
                        ContactsContract.Intents.Insert.ACTION);
                intent.setType("vnd.android.cursor.dir/contact");
                intent.putExtra(ContactsContract.Intents.Insert.NAME, "");
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, "");
                startActivityForResult(intent, 0);
        }
    }

    /**
     * The order of setup matters. The handler and instance are published first so early call state
     * can arrive, and the original audio mode is saved before any change. The receiver is created
     * before onStart registers it. A call is placed only with a network and only when the screen
     * was not reopened from the notification.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        Call_activity.currentHandler = this.uiHandler;
        instance = this;
        setContentView(R.layout.call_activity);
        MainActivity.getInstance().setCallStateListener(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        app = ((App_Sip_On) getApplication());
        prefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        // Every extra is optional. Without "phno", remoteNumber stays null and ends up inside the
        // SIP URI.
        if (getIntent().hasExtra("phno")) {
            this.remoteNumber = getIntent().getExtras().getString("phno");
        }
        if (getIntent().hasExtra("call_log")) {
            callLog = (CallLogEntry) getIntent().getExtras().getSerializable("call_log");
        }
        if (getIntent().hasExtra("call_from")) {
            callFrom = getIntent().getExtras().getString("call_from");
        }
        if (getIntent().hasExtra("call_type")) {
            callType = getIntent().getExtras().getInt("call_type");
        }
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        originalAudioMode = audioManager.getMode();

        try {
            ringtonePlayer = MediaPlayer.create(getApplicationContext(), R.raw.ring);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        keyboardUtils = new KeyboardUtils();
        usernameText = (TextView) findViewById(R.id.text_username);
        contactImage = (ImageView) findViewById(R.id.image_from);
        contactLayout = (LinearLayout)findViewById(R.id.contact_layout);
        coordinatorLayout = (CoordinatorLayout)findViewById(R.id.callingcoordinatorLayout);
        String name = "Unknown";
        // without a saved contact the number itself is shown as the name
        if (callLog != null && callLog.getNumber() != null && !callLog.getNumber().equalsIgnoreCase("")) {
            name = callLog.getNumber();
            // The contact's name replaces the number only when the lookup returns a non-empty
            // name.
            Contact contact = ContactLookup.findContact(this, callLog.getNumber());
            if (contact != null && contact.getName() != null && !contact.getName().equalsIgnoreCase("")) {
                name = contact.getName();
            }
            contactImage.setImageResource(R.drawable.ic_contactpicture);
            contactImage.setVisibility(View.VISIBLE);
            contactLayout.setBackgroundColor(getResources().getColor(R.color.grey_bg));
        }
        usernameText.setText(name);
        endCallLayout = (LinearLayout) findViewById(R.id.endcall_layout);
        holdLayout = (LinearLayout) findViewById(R.id.holdbutton_layout);
        holdLayout.setOnClickListener(this);

        muteLayout = (LinearLayout) findViewById(R.id.mutebutton_layout);
        muteLayout.setOnClickListener(this);
        speakerLayout = (LinearLayout) findViewById(R.id.speakerbuttton_layout);
        speakerLayout.setOnClickListener(this);

        addUserLayout = (LinearLayout) findViewById(R.id.adduserbutton_layout);
        addUserLayout.setOnClickListener(this);

        speakerImage = (AppCompatImageView) findViewById(R.id.speakerimageview);

        holdImage = (AppCompatImageView) findViewById(R.id.holdimageview);

        muteImage = (AppCompatImageView) findViewById(R.id.muteimageview);

        addUserImage = (AppCompatImageView) findViewById(R.id.adduserbutton);

        endCallImage = (AppCompatImageView) findViewById(R.id.endcallimageview);

        statusText = (TextView) findViewById(R.id.text_callstatus);
        callTimer = (Chronometer) findViewById(R.id.chronometer);

        // Incoming type calls ring first. Other calls switch straight to the communication audio
        // mode used for voice calls.
        if (callType == 1) {
            SipEngine.resetAudio();
            playRingtone();
        } else {
            SipEngine.resetAudio();
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }

        // Picks gain levels from the part of the device model after its first '-'. For example, a
        // model of "AB-J5" splits into "AB" and "J5", and the leading 'J' selects the first
        // branch.
        String model = Build.MODEL;
        if(model!=null && model.contains("-")){
            String[] modelParts = model.split("-");
            if (modelParts != null && modelParts.length > 0 && modelParts[1] != null) {
                if(modelParts[1].charAt(0) == 'J' || modelParts[1].charAt(0) == 'j'){
                    rxLevel = 1.5f;

                } else if (modelParts[1].charAt(0) == 'A' || modelParts[1].charAt(0) == 'A'){
                    txLevel = 1.5f;
                    rxLevel = 1.5f;
                }
            }
        } else if (model!=null && model.contains("Lenovo")){
            txLevel = 1.5f;
            rxLevel = 1.5f;
        }

        // The end image, not its surrounding layout, carries the click, and it passes false so a
        // real SIP hangup is sent.
        endCallImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    SipEngine.resetAudio();
                    Call_activity.this.hangUpCall(false);
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });


        statusText = (TextView) findViewById(R.id.text_callstatus);
        callTimer = (Chronometer) findViewById(R.id.chronometer);
        localBroadcastManager= LocalBroadcastManager.getInstance(this);
        createCallReceiver();
        // After placing the call the speaker is forced off, the hold permission is reset and the
        // notification is posted. Without a network, no call is placed and the screen stays open
        // with a snackbar.
        if(NetworkChecker.getInstance(app).isNetworkAvailable()){
            if(!getIntent().hasExtra("notification")) {
                callTimer.setText("00:00:00");
                callTimer.setVisibility(View.GONE);
                statusText.setVisibility(View.VISIBLE);

                SipEngine.resetAudio();
                placeCall();

                holdAllowed = true;
                setSpeakerMode("off");
                speakerOn = false;
                showCallNotification();
            }
        } else{
            showSnackbar("No Internet Connection");
        }
        // The wake lock is acquired on every creation, whether or not a call was placed, and
        // released at the latest in onDestroy.
        acquireWakeLock();
    }

    /**
     * Undoes what onCreate and onStart set up: the static references, the player, the audio mode
     * and speaker, the notifications, the call-screen flag, the wake lock, the receiver, the SIP
     * audio device and the listener in MainActivity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
        currentHandler = null;
        if (ringtonePlayer != null) {
            ringtonePlaying = false;
            ringtonePlayer.release();
        }
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
            audioManager.abandonAudioFocus(null);
        }

        if (notificationManager != null) {
            notificationManager.cancelAll();

        }
        App_Sip_On.isCallScreenActive = false;
        releaseWakeLock();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);

        if (SipEngine.endpoint != null &&SipEngine.endpoint.audDevManager() != null) {
            // Detaches the SIP endpoint from any sound device once the screen is gone.
            SipEngine.endpoint.audDevManager().setNoDev();
        }
        MainActivity.getInstance().setCallStateListener(null);
    }

    /**
     * Volume keys always adjust the voice call stream and show the system volume UI, whatever
     * stream is current. Both keys are consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                    audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                    audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                return true;
        }
        return false;
    }

    /**
     * These window flags let the call screen appear over the lock screen and wake the display.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    /**
     * Marks the call screen as active and starts listening for hold and unhold requests. Both stay
     * in effect until onDestroy, not onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        App_Sip_On.isCallScreenActive = true;
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("com.lanmero.telecomksa.Call_activity.REQUEST_UPDATE"));
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}

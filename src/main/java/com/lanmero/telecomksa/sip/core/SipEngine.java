/*
 * Owns the single static pjsua2 Endpoint, plus the static listener and handler that SipAccount and
 * SipCall forward to. init attaches the listener first and starts the endpoint only if none
 * exists. It then deletes any previous account held by CallStateManager and creates a new one from
 * the saved login, so only one account registers at a time. The static helpers act on the shared
 * endpoint and on MyAppObserverService.currentCall.
 */
package com.lanmero.telecomksa.sip.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.lanmero.telecomksa.App_Sip_On;
import com.lanmero.telecomksa.MyAppObserverService;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Starts the SIP stack and registers the account saved by the login. Events go to the attached
 * listener; messages such as an incoming call go through the listener's Handler.Callback.
 */
public class SipEngine {

    /**
     * Static, so it outlives SipEngine instances; later init calls reuse it instead of creating
     * the library again.
     */
    public static Endpoint endpoint = null;
    static SipEventListener listener = null;
    static Handler messageHandler = null;

    /**
     * Starts the endpoint once, then replaces the account with one built from the saved switch ip,
     * port, username and password, which registers with the switch.
     */
    public void init(SipEventListener listener, String filesDir) {
        // Attached before the account is created, so registration results for the new account
        // already find the listener.
        attach(listener);
        try {
            if (endpoint == null) {
                Endpoint ep = new Endpoint();
                ep.libCreate();
                ep.libInit(new EpConfig());
                ep.libStart();
                endpoint = ep;
            }
            SharedPreferences settings = App_Sip_On.getInstance().getSharedPreferences("appsettings", Context.MODE_PRIVATE);
            String user = settings.getString("username", "");
            String port = settings.getString("switch_port", "0");
            // a port of "0" means the default SIP port
            String server = settings.getString("switchip", "") + ":" + ("0".equals(port) ? "5060" : port);
            AccountConfig config = new AccountConfig();
            config.setIdUri("sip:" + user + "@" + server);
            config.getRegConfig().setRegistrarUri("sip:" + server);
            // The realm "*" lets this credential answer any realm's challenge, and data type 0
            // marks the password as plain text.
            config.getSipConfig().getAuthCreds().add(new AuthCredInfo("digest", "*", user, 0, settings.getString("password", "")));

            CallStateManager manager = CallStateManager.getInstance();
            if (manager.getSipAccount() != null) {
                // The old account is deleted first so it stops registering before its replacement
                // is created.
                manager.getSipAccount().delete();
            }
            if (manager.getBridgeSettings() == null) {
                manager.setBridgeSettings(new BridgeSettings());
            }
            SipAccount account = new SipAccount();
            manager.setAccountConfig(config);
            manager.setSipAccount(account);
            account.create(config);
        } catch (Exception e) {
            // Errors are printed and not rethrown; the caller learns the registration outcome only
            // through the listener.
            e.printStackTrace();
        }
    }

    /**
     * The listener (MyAppObserverService) also relays the engine's messages as a Handler.Callback.
     */
    public void attach(SipEventListener listener) {
        SipEngine.listener = listener;
        // The listener must also implement Handler.Callback, or this cast throws
        // ClassCastException.
        messageHandler = new Handler(Looper.getMainLooper(), (Handler.Callback) listener);
    }

    /**
     * Frees the sound devices; the call screen picks them again for the next call.
     */
    public static void resetAudio() {
        // Does nothing before init has created the endpoint.
        if (endpoint != null) {
            endpoint.audDevManager().setNoDev();
        }
    }

    /**
     * Tells the caller of the incoming call that the phone is ringing (180).
     */
    public static void onIncomingCall() {
        // Needs the call that SipAccount.onIncomingCall stored; with none there, nothing is sent.
        if (MyAppObserverService.currentCall != null) {
            CallOpParam prm = new CallOpParam();
            prm.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
            try {
                MyAppObserverService.currentCall.answer(prm);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Holds application-wide state for a SIP calling app, shared by its screens through plain getters
 * and setters. That state covers registration, login, network and call flags, plus the current
 * SipCall and call parameters. Static helpers read and write the private "appsettings"
 * preferences: country code, the AE flag, the login mark and bridge status. Each helper reassigns
 * the shared static appSettings field before using it. onCreate must run first: it sets the
 * instance returned by getInstance, reloads the switch IP and opcode, stores the server URL,
 * builds the Retrofit client and records the network country code. That client's HTTPS connections
 * trust the CA certificate bundled as a raw resource.
 */
package com.lanmero.telecomksa;

import okhttp3.OkHttpClient;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.lanmero.telecomksa.Utililties.LoadingDialog;

import com.lanmero.telecomksa.sip.core.BridgeSettings;
import com.lanmero.telecomksa.sip.core.SipCall;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.pjsip.pjsua2.CallOpParam;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class App_Sip_On extends Application {

    /**
     * variables
     **/
    public BridgeSettings bridgeSettings = null;
    public CallOpParam callParam;
    private String sipServer, accountName, proxyHost, proxyPort;
    private SipCall sipCall;
    /**
     * Only loggedIn has an explicit initializer here; the other flags in this declaration start
     * false through Java's default for boolean fields.
     */
    private boolean vpnConnected, stunnelRunning,
            keepAlive, registered, contactsLoaded,
            callRinging, autoLogin, loginInProgress, loggedIn = false;
    public boolean connected = false;
    /**
     * These start as "" rather than null, and onCreate then loads the stored values from
     * "appsettings" into them.
     */
    private String switchIp = "", opcode = "";
    private String sipUsername;
    private String password;
    private String statusMessage;
    private int networkEventCount;
    private boolean callFinished, callHungUp;
    /** Raised by the settings screen while it is shown, and by the call screen while it runs. */
    public static boolean isForeground = false;
    public static boolean isCallScreenActive = false;

    public boolean ready = false;
    private Retrofit retrofit;

    private SharedPreferences userPrefs = null;
    public boolean bridgeEnabled = false;
    /**
     * This field is static and is reassigned by every static helper, by getBridgeStatus and by
     * onCreate. Each method fetches the preferences again rather than relying on an earlier
     * assignment.
     */
    private static SharedPreferences appSettings = null;
    private int pendingState;

    public static boolean flagA = false;
    public static boolean flagB = false;
    public static boolean flagC = false;
    /**
     * These are static, so the dialog set through setLoadingDialog or setDialog on any instance is
     * the one every instance's getters return.
     */
    public static LoadingDialog loadingDialog;
    public int retryCount = 0;
    public static Dialog dialog;
    /**
     * onCreate sets this to the Application object Android creates; getInstance constructs one
     * itself only while this is still null.
     */
    private static App_Sip_On instance;

    /**
     * Reads the whole stream as ISO-8859-1 text line by line and appends "\n" after each line, so
     * "a\r\nb" comes back as "a\nb\n". Any exception is logged and the method returns null,
     * because response is assigned only after the loop. The stream is closed only when reading
     * succeeds.
     */
    public static String readStream(InputStream in) {
        String response = null;
        try {
            // The 8 is the BufferedReader's buffer size, not a line limit; longer lines are still
            // read whole.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;

            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            in.close();
            response = sb.toString();
        } catch (Exception e) {
            Log.e("Buffer Error", "Error converting result " + e.toString());
        }
        return response;
    }

    /**
     * Builds a TLS context whose only trust anchor is the certificate in the raw resource ca. It
     * parses one X.509 certificate, stores it under alias "ca" in an empty in-memory key store of
     * the default type, and initializes a trust manager factory from that store. Any failure
     * reading or parsing the resource propagates as one of the declared exceptions.
     */
    protected static SSLContext createSslContext(Context context) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        Certificate caCert = null;
        // The try-with-resources closes the raw resource stream even when parsing throws.
        try (InputStream in = context.getResources().openRawResource(R.raw.ca)) {
            caCert = certificateFactory.generateCertificate(in);
            System.out.println("ca=" + ((X509Certificate) caCert).getSubjectDN());
        }
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // Loading with null creates an empty key store, so the bundled certificate becomes its
        // only entry.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", caCert);


        String trustManagerFactoryAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(trustManagerFactoryAlgorithm);
        trustManagerFactory.init(keyStore);
        // Passing null key managers to init below means no client certificate is offered during
        // the handshake.
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Trust only the bundled CA certificate
        sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
        return sslContext;
    }

    public static void setAeEnabled(Context context, boolean status) {
        // commit saves synchronously, so a following isAeEnabled call already sees the new value.
        appSettings = context.getSharedPreferences("appsettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appSettings.edit();
        editor.putBoolean("aeEnable", status);
        editor.commit();
    }

    public static String getCountryCode(Context context) {
        appSettings = context.getSharedPreferences("appsettings", Context.MODE_PRIVATE);
        return appSettings.getString("countryCode", "");
    }

    /**
     * Sets the aeEnable flag by comparing the stored "ivr" value with the stored country code,
     * ignoring case, and an empty ivr stores false. For a comma-separated ivr, each mismatching
     * entry writes false until one matches and writes true; ivr "IN,SA" with country "SA" writes
     * false, then true. A single value stores true only on an exact match.
     */
    public static void checkIvrCountry(Context context) {
        appSettings = context.getSharedPreferences("appsettings", Context.MODE_PRIVATE);
        String countryCode = appSettings.getString("countryCode", "");
        String ivr = appSettings.getString("ivr", "");
        if (ivr == null || ivr.equalsIgnoreCase("")) {
            if (ivr == null || ivr.toUpperCase().equalsIgnoreCase("")) {
                //set Ae_Enable false.
                App_Sip_On.setAeEnabled(context, false);
            } else {
                //set Ae_Enable true.
                App_Sip_On.setAeEnabled(context, true);
            }

        } else {
            if (ivr.contains(",")) {
                // Entries are not trimmed, so ivr "IN, SA" holds " SA", which never matches "SA".
                // An ivr of just "," splits into no entries, so nothing is written and the
                // previous flag stays.
                String[] split = ivr.split(",");
                if (split != null && split.length > 0) {
                    for (int i = 0; i < split.length; i++) {
                        if (split[i].toUpperCase().equalsIgnoreCase(countryCode.toUpperCase())) {
                            App_Sip_On.setAeEnabled(context, true);
                            break;
                        }else{
                            //set Ae_Enable false.
                            App_Sip_On.setAeEnabled(context, false);
                        }

                    }
                }
            } else {
                if (countryCode.toUpperCase().equalsIgnoreCase(ivr.toUpperCase())) {
                    App_Sip_On.setAeEnabled(context, true);
                } else {
                    App_Sip_On.setAeEnabled(context, false);
                }
            }
        }

    }

    public static void setCountryCode(Context context, String countryCode) {
        appSettings = context.getSharedPreferences("appsettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appSettings.edit();
        editor.putString("countryCode", countryCode);
        editor.commit();
    }

    public static boolean isAeEnabled(Context context) {
        appSettings = context.getSharedPreferences("appsettings", Context.MODE_PRIVATE);
        return appSettings.getBoolean("aeEnable", false);
    }

    /**
     * Uses this Application as the context and returns "" when no bridge status has been stored.
     */
    public String getBridgeStatus() {
        appSettings = App_Sip_On.this.getSharedPreferences("appsettings", Context.MODE_PRIVATE);
        return appSettings.getString("bridge_status", "");

    }


    //decode value Base64 format.
    public static String decodeBase64(String coded) {
        // Null and the literal text "null" in any case both give "", and otherwise the decoded
        // bytes are read as UTF-8. Base64.decode throws IllegalArgumentException on malformed
        // input, which is not caught here.
        String value = "";
        if (coded != null && !coded.equalsIgnoreCase("null")) {
            byte[] valueDecoded = Base64.decode(coded, Base64.DEFAULT);
            try {
                value = new String(valueDecoded, "UTF-8");

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Returns the object recorded by onCreate; it constructs an App_Sip_On directly only when
     * called before onCreate has run.
     */
    public static synchronized App_Sip_On getInstance() {
        if (instance == null) {
            instance = new App_Sip_On();
        }
        return instance;
    }

    public static boolean isFlagA() {
        return flagA;
    }

    public static boolean isFlagB() {
        return flagB;
    }

    public static boolean isFlagC() {
        return flagC;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setDialog(Dialog dialog) {
        App_Sip_On.dialog = dialog;
    }

    /**
     * Builds the Retrofit client for url with Gson conversion and gives OkHttp the socket factory
     * from createSslContext. If building the TLS context fails, each error is only printed and the
     * client keeps OkHttp's default socket factory. Retrofit rejects a base URL whose path does
     * not end in "/". The result replaces the retrofit field, so getRetrofit returns the client
     * for the most recent URL.
     */
    public void initRetrofit(Context context, String url) {
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder().baseUrl(url);


        OkHttpClient.Builder okhttpBuilder = new OkHttpClient().newBuilder();
        try {
            okhttpBuilder.sslSocketFactory(App_Sip_On.createSslContext(context).getSocketFactory());
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (KeyStoreException e1) {
            e1.printStackTrace();
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (KeyManagementException e1) {
            e1.printStackTrace();
        } catch (CertificateException e1) {
            e1.printStackTrace();
        }
        retrofit = retrofitBuilder
                .client(okhttpBuilder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        setRetrofit(retrofit);

    }


    /********************************************
     *  Getters
     ********************************************/
    public String getSipUsername() {
        return sipUsername;
    }

    public String getSipServer() {
        return sipServer;
    }

    public BridgeSettings getBridgeSettings() {
        return bridgeSettings;
    }

    public CallOpParam getCallParam() {
        return callParam;
    }

    public SipCall getSipCall() {
        return sipCall;
    }
    public LoadingDialog getLoadingDialog() {
        return loadingDialog;
    }


    public String getProxyHost() {
        return proxyHost;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public boolean isRegistered() {
        return registered;
    }

    public boolean isContactsLoaded() {
        return contactsLoaded;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public boolean isLoginInProgress() {
        return loginInProgress;
    }

    public boolean isCallRinging() {
        return callRinging;
    }

    public boolean isVpnConnected() {
        return vpnConnected;
    }

    public boolean isStunnelRunning() {
        return stunnelRunning;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public boolean isReady() {
        return ready;
    }

    /********************************************
     *  Setters
     ********************************************/
    public void setCallParam(CallOpParam callParam) {
        this.callParam = callParam;
    }

    public void setBridgeSettings(BridgeSettings bridgeSettings) {
        this.bridgeSettings = bridgeSettings;
    }

    public void setVpnConnected(boolean vpnConnected) {
        this.vpnConnected = vpnConnected;
    }

    public void setSipServer(String sipServer) {
        this.sipServer = sipServer;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setSipCall(SipCall sipCall) {
        this.sipCall = sipCall;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public void setContactsLoaded(boolean contactsLoaded) {
        this.contactsLoaded = contactsLoaded;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public void setLoginInProgress(boolean loginInProgress) {
        this.loginInProgress = loginInProgress;
    }

    public void setCallRinging(boolean callRinging) {
        this.callRinging = callRinging;
    }

    public void setStunnelRunning(boolean stunnelRunning) {
        this.stunnelRunning = stunnelRunning;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setSipUsername(String sipUsername) {
        this.sipUsername = sipUsername;
    }


    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public void setRetrofit(Retrofit retrofit) {
        this.retrofit = retrofit;
    }

    /**
     * Stores the callback in CallbackHolder's static field, so it is shared by the whole process
     * rather than held per instance.
     */
    public void setCallback(CallbackHolder.Callback callback) {
        CallbackHolder.callback = callback;
    }

    /**
     * Persists url under "url" in the "user_credentials" preferences with a synchronous commit,
     * then rebuilds the Retrofit client so later requests go to that address.
     */
    public void saveServerUrl(Context context, String url) {
        userPrefs = context.getSharedPreferences("user_credentials", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userPrefs.edit();
        editor.putString("url", url);
        editor.commit();
        initRetrofit(context, url);
    }

    public void setPendingState(int pendingState) {
        this.pendingState = pendingState;
    }

    public void setLoadingDialog(LoadingDialog loadingDialog) {
        App_Sip_On.loadingDialog = loadingDialog;
    }

    public void setOpcode(String opcode) {
        this.opcode = opcode;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSwitchIp(String switchIp) {
        this.switchIp = switchIp;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public int getNetworkEventCount() {
        return networkEventCount;
    }

    public void setNetworkEventCount(int networkEventCount) {
        this.networkEventCount = networkEventCount;
    }

    public void setCallFinished(boolean callFinished) {
        this.callFinished = callFinished;
    }

    public void setCallHungUp(boolean callHungUp) {
        this.callHungUp = callHungUp;
    }

    /**
     * Forgets the ended call, so it is no longer the application's current call.
     */
    public void releaseCall(SipCall call) {
        // Compares references, so passing null or a different SipCall leaves the current call in
        // place; a late end event for an older call cannot clear a newer one.
        if (call != null && call == sipCall) {
            sipCall = null;
        }
    }

    /**
     * The network counts as fast enough for calls when it is connected and is not a 2G mobile
     * network.
     */
    public boolean isSpeedTestPassed(Context context) {
        // A missing ConnectivityManager, no active network, or a network not yet connected all
        // count as failing.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        // Any non-mobile connection, such as Wi-Fi or Ethernet, passes without a subtype check.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        // Only the five listed 2G subtypes fail; every other mobile subtype passes, including
        // unknown ones.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return false;
            default:
                return true;
        }
    }

    /**
     * Marks in "appsettings" that the operator accepted this user's login.
     */
    public static void saveLoginState(Context context) {
        appSettings = context.getSharedPreferences("appsettings", Context.MODE_PRIVATE);
        // Written with commit, so isUserLoggedIn returns true right afterwards; a user who was
        // never marked reads the default false.
        appSettings.edit().putBoolean("user_logged_in", true).commit();
    }

    public static boolean isUserLoggedIn(Context context) {
        appSettings = context.getSharedPreferences("appsettings", Context.MODE_PRIVATE);
        return appSettings.getBoolean("user_logged_in", false);
    }


    public void setBridgeEnabled(boolean bridgeEnabled) {
        this.bridgeEnabled = bridgeEnabled;
    }


    /********************************************
     *  System Callbacks
     ********************************************/
    @Override
    public void onCreate() {
        super.onCreate();
        // Recorded first, so any code that runs afterwards gets this Application object from
        // getInstance.
        instance = this;
        appSettings = App_Sip_On.this.getSharedPreferences("appsettings", Context.MODE_PRIVATE);
        // switchIp and opcode hold cached copies of the stored values, or "" when none are saved.
        switchIp = appSettings.getString("switchip", "");
        // This runs on every start, overwriting any URL saved earlier and rebuilding the Retrofit
        // client.
        saveServerUrl(App_Sip_On.this, "https://server.example/ahs/webservices/");
        opcode = appSettings.getString("opcode", "");

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
            if (manager.getNetworkCountryIso() != null) {
                // getNetworkCountryIso gives the registered network's ISO country code in lower
                // case, for example "sa", which is stored upper-cased as "SA". It can be empty
                // when there is no network.
                String currentCountryCode = manager.getNetworkCountryIso();
                System.out.println("countryCodeeee:" + currentCountryCode);
                setCountryCode(this, currentCountryCode.toUpperCase());

            }
        // Prints uncaught exceptions, then hands them to the handler it replaces, which ends the
        // process.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, final Throwable e) {
                e.printStackTrace();
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(t, e);
                }
            }
        });


    }

}

// Stand-in for the pjsua2 SIP stack: this class plays the operator's SIP switch.
package org.pjsip.pjsua2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The switch's users, registrations and calls. Tests and runs drive the far end through the
 * static methods here. Every callback to the app is posted to the main looper, never made inside
 * the call that caused it; a reset() drops callbacks still queued.
 */
public final class StandInSwitch {

    /** One call as the switch sees it. */
    static final class Leg {
        final int id;
        final Account acc;
        final String remoteUri;
        Call call;
        pjsip_inv_state state;
        pjsip_status_code code;
        String reason;
        pjsua_call_media_status media = pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE;
        long confirmedAt = -1;
        long endedAt = -1;

        Leg(int id, Account acc, String remoteUri, pjsip_inv_state state, pjsip_status_code code) {
            this.id = id;
            this.acc = acc;
            this.remoteUri = remoteUri;
            this.state = state;
            this.code = code;
            this.reason = code.reason;
        }
    }

    private static String host;
    private static int port = -1;
    private static final HashMap<String, String> users = new HashMap<String, String>();
    private static final ArrayList<Account> registered = new ArrayList<Account>();
    private static final ArrayList<Leg> legs = new ArrayList<Leg>();
    private static String lastDialedUri;
    private static int generation;

    private StandInSwitch() {
    }

    /** Forgets users, registrations and calls; the address becomes unset. */
    public static synchronized void reset() {
        host = null;
        port = -1;
        users.clear();
        registered.clear();
        legs.clear();
        lastDialedUri = null;
        generation++;
    }

    public static synchronized void listen(String host, int port) {
        StandInSwitch.host = host;
        StandInSwitch.port = port;
    }

    public static synchronized void addUser(String user, String password) {
        users.put(user, password);
    }

    public static synchronized String lastDialedUri() {
        return lastDialedUri;
    }

    /** The far end answers the newest call in progress. */
    public static synchronized void answer() {
        remote(newestLive(), null, pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, pjsip_status_code.PJSIP_SC_OK, "OK");
    }

    /** The far end hangs up the newest call in progress. */
    public static void hangUp() {
        hangUp(200, "Normal call clearing");
    }

    public static synchronized void hangUp(int code, String reason) {
        remote(newestLive(), null, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED,
                pjsip_status_code.swigToEnum(code), reason);
    }

    /**
     * A call from fromUri to the newest registered account, which gets onIncomingCall with the
     * returned id. Returns -1 when no account is registered.
     */
    public static synchronized int callIn(String fromUri) {
        if (registered.isEmpty()) {
            return -1;
        }
        final Account acc = registered.get(registered.size() - 1);
        final int id = legs.size();
        legs.add(new Leg(id, acc, fromUri, pjsip_inv_state.PJSIP_INV_STATE_INCOMING, pjsip_status_code.PJSIP_SC_TRYING));
        post(() -> acc.onIncomingCall(new OnIncomingCallParam(id)));
        return id;
    }

    static synchronized void register(final Account acc, AccountConfig cfg) {
        String uri = cfg.getRegConfig().registrarUri;
        if (uri == null || uri.isEmpty()) {
            return;
        }
        registered.remove(acc);
        ArrayList<AuthCredInfo> creds = cfg.getSipConfig().getAuthCreds().items;
        AuthCredInfo cred = creds.isEmpty() ? null : creds.get(0);
        final pjsip_status_code code;
        if (!isSwitchAddress(uri)) {
            code = pjsip_status_code.PJSIP_SC_REQUEST_TIMEOUT;
        } else if (cred == null || cred.data == null || !cred.data.equals(users.get(cred.username))) {
            code = pjsip_status_code.PJSIP_SC_FORBIDDEN;
        } else {
            code = pjsip_status_code.PJSIP_SC_OK;
            registered.add(acc);
        }
        final int expiration = code == pjsip_status_code.PJSIP_SC_OK ? 300 : 0;
        post(() -> acc.onRegState(new OnRegStateParam(code, code.reason, expiration)));
    }

    static synchronized void unregister(Account acc) {
        registered.remove(acc);
        for (Leg leg : legs) {
            if (leg.acc == acc && leg.state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                change(leg, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, pjsip_status_code.PJSIP_SC_OK, "Normal call clearing");
                notifyCall(leg);
            }
        }
    }

    static synchronized void bind(Call call, int callId) {
        if (callId >= 0 && callId < legs.size()) {
            call.leg = legs.get(callId);
            call.leg.call = call;
        }
    }

    static synchronized void makeCall(Call call, String dstUri) {
        Leg leg = new Leg(legs.size(), call.acc, dstUri, pjsip_inv_state.PJSIP_INV_STATE_CALLING, pjsip_status_code.PJSIP_SC_TRYING);
        legs.add(leg);
        lastDialedUri = dstUri;
        call.leg = leg;
        leg.call = call;
        notifyCall(leg);
        remote(leg, pjsip_inv_state.PJSIP_INV_STATE_CALLING, pjsip_inv_state.PJSIP_INV_STATE_EARLY,
                pjsip_status_code.PJSIP_SC_RINGING, "Ringing");
    }

    static synchronized void answerLocal(Call call, pjsip_status_code code) {
        if (!live(call.leg)) {
            return;
        }
        if (code == null) {
            code = pjsip_status_code.PJSIP_SC_OK;
        }
        int cls = code.swigValue() / 100;
        change(call.leg, cls == 1 ? pjsip_inv_state.PJSIP_INV_STATE_EARLY
                : cls == 2 ? pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED
                : pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, code, code.reason);
        notifyCall(call.leg);
    }

    static synchronized void hangupLocal(Call call, pjsip_status_code code) {
        if (!live(call.leg)) {
            return;
        }
        if (code == null) {
            code = pjsip_status_code.PJSIP_SC_DECLINE;
        }
        change(call.leg, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, code, code.reason);
        notifyCall(call.leg);
    }

    static synchronized void setMedia(Call call, pjsua_call_media_status from, pjsua_call_media_status to) {
        if (live(call.leg) && call.leg.media == from) {
            call.leg.media = to;
            notifyCall(call.leg);
        }
    }

    static synchronized void release(Call call) {
        if (live(call.leg)) {
            change(call.leg, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, pjsip_status_code.PJSIP_SC_OK, "Normal call clearing");
        }
        if (call.leg != null && call.leg.call == call) {
            call.leg.call = null;
        }
    }

    static synchronized CallInfo info(Call call) {
        Leg leg = call.leg;
        if (leg == null) {
            return new CallInfo(pjsip_inv_state.PJSIP_INV_STATE_NULL, null, "", "", 0,
                    pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE);
        }
        int sec = 0;
        if (leg.confirmedAt >= 0) {
            long end = leg.endedAt >= 0 ? leg.endedAt : SystemClock.elapsedRealtime();
            sec = (int) ((end - leg.confirmedAt) / 1000);
        }
        return new CallInfo(leg.state, leg.code, leg.reason, leg.remoteUri, sec, leg.media);
    }

    private static boolean live(Leg leg) {
        return leg != null && leg.state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
    }

    private static Leg newestLive() {
        for (int i = legs.size() - 1; i >= 0; i--) {
            if (live(legs.get(i))) {
                return legs.get(i);
            }
        }
        return null;
    }

    private static void change(Leg leg, pjsip_inv_state state, pjsip_status_code code, String reason) {
        leg.state = state;
        leg.code = code;
        leg.reason = reason;
        if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED && leg.confirmedAt < 0) {
            leg.media = pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE;
            leg.confirmedAt = SystemClock.elapsedRealtime();
        } else if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            leg.media = pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE;
            leg.endedAt = SystemClock.elapsedRealtime();
        }
    }

    /** Queues onCallState for the call object bound to the leg now. */
    private static void notifyCall(Leg leg) {
        final Call call = leg.call;
        if (call != null) {
            post(() -> call.onCallState(new OnCallStateParam()));
        }
    }

    /**
     * A change coming from the far end: it happens when the main looper gets to it (if the call
     * is still in progress, and still in state from when that is given), then onCallState follows.
     */
    private static void remote(final Leg leg, final pjsip_inv_state from, final pjsip_inv_state state,
                               final pjsip_status_code code, final String reason) {
        if (leg == null) {
            return;
        }
        post(() -> {
            Call call;
            synchronized (StandInSwitch.class) {
                if (!live(leg) || (from != null && leg.state != from)) {
                    return;
                }
                change(leg, state, code, reason);
                call = leg.call;
            }
            if (call != null) {
                call.onCallState(new OnCallStateParam());
            }
        });
    }

    private static void post(final Runnable r) {
        final int gen = generation;
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (StandInSwitch.class) {
                if (gen != generation) {
                    return;
                }
            }
            r.run();
        });
    }

    /** True when uri (sip:[user@]host[:port][;params]) points at the switch; the port defaults to 5060. */
    private static boolean isSwitchAddress(String uri) {
        if (host == null) {
            return false;
        }
        String s = uri.replaceFirst("^sips?:", "");
        s = s.substring(s.indexOf('@') + 1);
        int semi = s.indexOf(';');
        if (semi >= 0) {
            s = s.substring(0, semi);
        }
        int colon = s.lastIndexOf(':');
        String h = colon >= 0 ? s.substring(0, colon) : s;
        String p = colon >= 0 ? s.substring(colon + 1) : "5060";
        return h.equalsIgnoreCase(host) && p.equals(String.valueOf(port));
    }
}

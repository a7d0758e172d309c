// Stand-in for the profile store of the OpenVPN-profile library.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import de.blinkt.openvpn.VpnProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Each profile is serialized to files/<uuid>.vp; the list of uuids is kept in the
 * SharedPreferences "VPNList" under "vpnlist".
 */
public class ProfileManager {

    private static final String PREFS_NAME = "VPNList";
    private static final String PREFS_KEY = "vpnlist";

    private static ProfileManager instance;

    private final Map<String, VpnProfile> profiles = new LinkedHashMap<String, VpnProfile>();

    private ProfileManager() {
    }

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            instance.loadProfileList(context);
        }
        return instance;
    }

    private void loadProfileList(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Set<String> uuids = prefs.getStringSet(PREFS_KEY, new HashSet<String>());
        for (String uuid : uuids) {
            File file = profileFile(context, uuid);
            ObjectInputStream in = null;
            try {
                in = new ObjectInputStream(new FileInputStream(file));
                VpnProfile profile = (VpnProfile) in.readObject();
                profiles.put(profile.getUuid().toString(), profile);
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private static File profileFile(Context context, String uuid) {
        return new File(context.getFilesDir(), uuid + ".vp");
    }

    public VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (profile.name != null && profile.name.equals(name))
                return profile;
        }
        return null;
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.getUuid().toString(), profile);
    }

    public void writeProfile(Context context, VpnProfile profile) {
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(profileFile(context, profile.getUuid().toString())));
            out.writeObject(profile);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void saveProfileList(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putStringSet(PREFS_KEY, new HashSet<String>(profiles.keySet()));
        editor.commit();
    }
}

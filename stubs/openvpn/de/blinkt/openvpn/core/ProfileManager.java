// Stand-in for the OpenVPN engine's profile manager (de.blinkt.openvpn, not served): profiles are
// kept as serialized files in the app's files folder, their names and the last connected one in the
// default shared preferences.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.blinkt.openvpn.VpnProfile;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ProfileManager {
    static final String LAST_CONNECTED = "lastConnectedProfile";
    private static ProfileManager instance;
    private final Map<String, VpnProfile> profiles = new HashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            for (String name : prefs(context).getStringSet("vpnlist", new HashSet<String>())) {
                try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName(name)))) {
                    instance.profiles.put(name, (VpnProfile) in.readObject());
                } catch (Exception e) {
                    VpnStatus.logException("load profile " + name, e);
                }
            }
        }
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static String fileName(String name) {
        return "profile-" + name + ".vp";
    }

    public VpnProfile getProfileByName(String name) {
        return profiles.get(name);
    }

    public void addProfile(VpnProfile profile) {
        // Profiles are keyed by name here, so adding one whose name is already held replaces the
        // older one, while the real manager keys profiles by UUID, so two profiles there may share
        // a name and getProfileByName searches among them.
        profiles.put(profile.mName, profile);
    }

    public void saveProfile(Context context, VpnProfile profile) {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName(profile.mName), Context.MODE_PRIVATE))) {
            out.writeObject(profile);
        } catch (Exception e) {
            VpnStatus.logException("save profile " + profile.mName, e);
        }
    }

    public void saveProfileList(Context context) {
        prefs(context).edit().putStringSet("vpnlist", new HashSet<>(profiles.keySet())).apply();
    }

    /**
     * The profile last connected, or null.
     */
    public static VpnProfile getLastConnectedProfile(Context context) {
        String name = prefs(context).getString(LAST_CONNECTED, null);
        return name == null ? null : getInstance(context).getProfileByName(name);
    }

    static void setConnectedVpnProfile(Context context, VpnProfile profile) {
        prefs(context).edit().putString(LAST_CONNECTED, profile.mName).apply();
    }

    /**
     * Marks the user's disconnect: no profile is to be resumed.
     */
    public static void setConnectedVpnProfileDisconnected() {
        prefs(ICSOpenVPNApplication.getInstance()).edit().remove(LAST_CONNECTED).apply();
    }
}

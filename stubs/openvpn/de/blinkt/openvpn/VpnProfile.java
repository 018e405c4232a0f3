// Stand-in for the OpenVPN engine's profile (de.blinkt.openvpn, not served by any registry):
// only the members the app uses. A profile is a parsed client configuration plus credentials.
package de.blinkt.openvpn;

import com.blinkvpn.free.app.R;

import de.blinkt.openvpn.core.Connection;

import java.io.Serializable;

public class VpnProfile implements Serializable {
    public static final String INLINE_TAG = "[[INLINE]]";

    public String mName;
    public String mUsername;
    public String mPassword;
    public Connection[] mConnections = new Connection[0];
    public String mCaFilename;
    public String mClientCertFilename;
    public String mClientKeyFilename;
    public String mTLSAuthFilename;
    public String mPKCS12Filename;
    public boolean mUseCustomConfig;
    public String mCustomConfigOptions = "";

    public VpnProfile(String name) {
        mName = name;
    }

    /**
     * R.string.no_error_found when the profile can start, else the string naming what is missing.
     */
    public int checkProfile() {
        if (mConnections.length == 0 || mConnections[0].mServerName == null || mConnections[0].mServerName.isEmpty()) {
            return R.string.no_remote_defined;
        }
        return R.string.no_error_found;
    }

    /**
     * Whether the value holds inline file data rather than a file name.
     */
    public static boolean isEmbedded(String value) {
        return value != null && value.contains(INLINE_TAG);
    }
}

/*
 * Checks two helpers of VpnConfigConverter: inlining files a config refers to and choosing a name
 * for an imported profile. Inlining yields a [[NAME]] marker, the file name, an [[INLINE]] marker
 * and the contents, Base64-encoded when asked. Private methods are reached by reflection, and the
 * parsed profile is injected into the converter's field so the naming rule can be tested without a
 * full conversion.
 */
package com.valtavo.app.vpn;

import android.os.Environment;
import android.util.Base64;

import com.valtavo.app.AppHarness;
import com.valtavo.app.retrofit.model.Credentials;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;

public class VpnConfigConverterTest extends AppHarness {

    @Test
    public void referencedFilesAreInlinedWithTheirNames() throws Exception {
        File ca = new File(app().getFilesDir(), "ca.crt");
        try (FileOutputStream out = new FileOutputStream(ca)) {
            out.write("-----BEGIN CERTIFICATE-----".getBytes("UTF-8"));
        }
        // A no-op listener and empty credentials are enough because no conversion is run.
        VpnConfigConverter converter = new VpnConfigConverter(profile -> { }, new Credentials());
        assertEquals("[[NAME]]ca.crt[[INLINE]]-----BEGIN CERTIFICATE-----", converter.toInlineString(ca, false));
        assertEquals("[[NAME]]ca.crt[[INLINE]]" + Base64.encodeToString("-----BEGIN CERTIFICATE-----".getBytes("UTF-8"), Base64.DEFAULT),
                converter.toInlineString(ca, true));

        // The key file sits at the top of external storage while the config refers to it under
        // keys/, so the lookup has to find it by file name alone.
        File key = new File(Environment.getExternalStorageDirectory(), "ta.key");
        key.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(key)) {
            out.write("key".getBytes("UTF-8"));
        }
        Method inline = VpnConfigConverter.class.getDeclaredMethod("inlineFile", String.class, VpnConfigConverter.FileType.class, boolean.class);
        inline.setAccessible(true);
        assertEquals("[[NAME]]ta.key[[INLINE]]key", inline.invoke(converter, "keys/ta.key", VpnConfigConverter.FileType.TLS_AUTH_FILE, false));
    }

    @Test
    public void importedProfileNamesAvoidClashes() throws Exception {
        VpnConfigConverter converter = new VpnConfigConverter(profile -> { }, new Credentials());
        Method unique = VpnConfigConverter.class.getDeclaredMethod("uniqueProfileName", String.class);
        unique.setAccessible(true);
        VpnProfile parsed = new VpnProfile("converted Profile");
        setField(converter, "profile", parsed);
        // While the parsed profile keeps its default name, the given name is used if no stored
        // profile has it.
        assertEquals("protectedme", unique.invoke(converter, "protectedme"));

        ProfileManager.getInstance(app()).addProfile(new VpnProfile("protectedme"));
        // A clash falls back to imported profile, and a clash on that appends a number starting at
        // 2.
        assertEquals("imported profile", unique.invoke(converter, "protectedme"));
        ProfileManager.getInstance(app()).addProfile(new VpnProfile("imported profile"));
        assertEquals("imported profile2", unique.invoke(converter, "protectedme"));

        parsed.mName = "office";
        // A name taken from the parsed config is used as is, in place of the given name.
        assertEquals("office", unique.invoke(converter, "protectedme"));
    }
}

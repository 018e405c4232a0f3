/*
 * Background task that builds an OpenVPN profile from a config bundled in the app assets and hands
 * it to a listener on the main thread. When credentials are present, doInBackground reuses a
 * stored profile named after the asset. Otherwise it parses the config, inlines the files the
 * config references, copies in the username and password and saves the result through
 * ProfileManager. The profile field carries the result from the background step to onPostExecute.
 * It stays null when there are no credentials or the import fails.
 */
package com.valtavo.app.vpn;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import com.valtavo.app.retrofit.model.Credentials;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ICSOpenVPNApplication;
import de.blinkt.openvpn.core.ProfileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import timber.log.Timber;

public class VpnConfigConverter extends AsyncTask<Void, Void, Void> {

    /**
     * Kinds of file a config may reference; in this class only PKCS12 changes handling, because
     * toInlineString base64-encodes its bytes.
     */
    public enum FileType {
        PKCS12(0),
        CLIENT_CERTIFICATE(1),
        CA_CERTIFICATE(2),
        OVPN_CONFIG(3),
        KEYFILE(4),
        TLS_AUTH_FILE(5),
        USERPW_FILE(6),
        CRL_FILE(7);

        private int value;

        FileType(int value) {
            this.value = value;
        }
    }

    public interface ProfileImportListener {
        void onProfileImported(VpnProfile profile);
    }

    private String userPasswordFile;
    private VpnProfile profile;
    private ProfileImportListener listener;
    /**
     * Set to a found PKCS12 file's name without its .p12 suffix, or to a fixed label when the file
     * cannot be found.
     */
    private String pkcs12Name = null;
    private Vector<String> messages = new Vector<>();
    private transient List<String> pathSegments = new Vector<>();
    private String extraConfig;
    private Context context;
    private Credentials credentials;

    public VpnConfigConverter(ProfileImportListener listener, Credentials credentials) {
        this.listener = listener;
        this.credentials = credentials;
        this.context = ICSOpenVPNApplication.getInstance();
    }

    @Override
    protected Void doInBackground(Void... args) {

        if (credentials != null) {

            try {
                String configFileName = "protectedme.ovpn";
                InputStream is = context.getAssets().open(configFileName);

                if (configFileName != null) {
                    // Stripping the extension gives the name used in the lookup below, so a
                    // profile that was already imported is reused instead of parsed again.
                    configFileName = configFileName.replace(".ovpn", "").replace(".conf", "");
                }
                VpnProfile existingProfile = ProfileManager.getInstance(context).getProfileByName(configFileName);
                if (existingProfile != null) {
                    Timber.d("Profile already exists, no need to import");
                    profile = existingProfile;
                } else {
                    // parseConfig sets profile to null on any read or parse error.
                    parseConfig(is, configFileName);
                    if (profile == null) {
                        Timber.d("Importing the config had error, cannot save it");
                    } else {
                        // Set before saveProfile so the stored profile holds them.
                        profile.mUsername = credentials.username;
                        profile.mPassword = credentials.password;

                        saveProfile();
                    }

                }
                is.close();
            } catch (FileNotFoundException fnfe) {
                Timber.d("Could not read profile to import");
            } catch (SecurityException se) {
                Timber.d("Could not read profile to import:" + se.getMessage());
            } catch (IOException e) {
                Timber.d("Could not read profile to import:" +  e.getMessage());
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void pool) {

        super.onPostExecute(pool);
        // Runs on the main thread; profile may be null here.
        listener.onProfileImported(profile);
    }

    private void parseConfig(InputStream is, String profileName) {

        ConfigParser configParser = new ConfigParser();
        try {
            InputStreamReader isr = new InputStreamReader(is);
            configParser.parseConfig(isr);
            // The profile has to exist before inlining, because inlining rewrites its file fields.
            // The name is chosen last so that uniqueProfileName sees any name the config set.
            profile = configParser.convertProfile();

            inlineReferencedFiles(configParser);
            showCustomConfig();

            profile.mName = uniqueProfileName(profileName);
            Timber.d("Done reading config file.");

        } catch (IOException e) {
            profile = null;
            Timber.d("Error reading config file");
            Timber.e(e.getMessage());
        } catch (ConfigParser.ConfigParseError e) {
            profile = null;
            Timber.d("Error reading config file");
            Timber.e(e.getMessage());
        }
    }

    private void showCustomConfig() {
        if (profile.mUseCustomConfig) {
            Timber.d("Your configuration had a few configuration options that are not mapped to " +
                    "UI configurations. These options were added as custom configuration options. " +
                    "The custom configuration is displayed below:");
            String customConfig = profile.mCustomConfigOptions;
            // A leading comment line is dropped; with no newline, indexOf gives -1 and
            // substring(0) keeps the whole text.
            if (customConfig.startsWith("#")) {
                customConfig = customConfig.substring(customConfig.indexOf('\n') + 1);
            }
            Timber.d(customConfig);

        }
    }

    void inlineReferencedFiles(ConfigParser configParser) {
        // The file is looked up here only to set pkcs12Name; the inlining below looks it up again.
        if (profile.mPKCS12Filename != null) {
            File f = findFile(profile.mPKCS12Filename);
            if (f != null) {
                this.pkcs12Name = f.getName().replace(".p12", "");
            } else {
                this.pkcs12Name = "Imported PKCS12";
            }
        }

        // Each field becomes an inline string when its file is found and read. It stays as written
        // when the file is not found, and becomes null when the file is found but reading fails.
        profile.mCaFilename = inlineFile(profile.mCaFilename, FileType.CA_CERTIFICATE, false);
        profile.mClientCertFilename = inlineFile(profile.mClientCertFilename, FileType.CLIENT_CERTIFICATE, false);
        profile.mClientKeyFilename = inlineFile(profile.mClientKeyFilename, FileType.KEYFILE, false);
        profile.mTLSAuthFilename = inlineFile(profile.mTLSAuthFilename, FileType.TLS_AUTH_FILE, false);

        profile.mPKCS12Filename = inlineFile(profile.mPKCS12Filename, FileType.PKCS12, false);
        this.userPasswordFile = configParser.getAuthUserPassFile();

        // The auth file goes into userPasswordFile rather than the profile, and saveProfile
        // applies it.
        this.userPasswordFile = inlineFile(configParser.getAuthUserPassFile(), FileType.USERPW_FILE, false);
    }

    private String inlineFile(String filename, FileType fileType, boolean asPath) {
        if (filename == null) {
            return null;
        } else {
            if (!VpnProfile.isEmbedded(filename)) {
                File f = this.findReferencedFile(filename, fileType);
                // With asPath the absolute path is returned instead of the contents; every call in
                // this class passes false.
                return f != null ? (asPath ? f.getAbsolutePath() : this.toInlineString(f, fileType == FileType.PKCS12)) : filename;
            } else {
                return filename;
            }
        }
    }

    String toInlineString(File file, boolean isBase64) {
        byte[] fileData;
        try {
            fileData = this.readFileBytes(file);
        } catch (IOException e) {
            Timber.e(e.getLocalizedMessage());
            return null;
        }

        // PKCS12 data is binary and gets base64; other files are decoded with the platform default
        // charset. For example, a file named ca.crt yields [[NAME]]ca.crt[[INLINE]] followed by
        // its text.
        String data = isBase64 ? Base64.encodeToString(fileData, Base64.DEFAULT) : new String(fileData);
        return "[[NAME]]" + file.getName() + "[[INLINE]]" + data;
    }

    private byte[] readFileBytes(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        long length = file.length();
        // Files over 2 MiB (2,097,152 bytes) are refused.
        if (length > 1024 * 1024 * 2) {
            throw new IOException("File size of file to import too large.");
        } else {
            byte[] bytes = new byte[(int) length];

            int offset;
            int numRead;

            // read may return fewer bytes than requested, so the loop advances offset until the
            // array is full or read returns -1 at end of stream.
            for (offset = 0; offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0; offset += numRead) {

            }

            is.close();
            return bytes;
        }
    }

    /**
     * Looks in each candidate base directory for suffixes of the referenced path, shortest first.
     * For a/b/c.crt it tries c.crt, then b/c.crt, then a/b/c.crt, and returns the first readable
     * file. A null or empty path gives null.
     */
    private File findFile(String path) {
        if (path != null && !path.equals("")) {
            File sdcard = Environment.getExternalStorageDirectory();
            File root = new File("/");

            HashSet<File> possibleBaseDirectories = new HashSet<>();

            // Check all path components to ovpn file
            for (int i = pathSegments.size() - 1; i >= 0; i--) {
                String subpath = "";
                for (int j = 0; j <= i; j++) {
                    subpath = subpath + "/" + pathSegments.get(j);
                }
                // Also try skipping path segments
                if (subpath.indexOf(':') != -1 && subpath.lastIndexOf('/') > subpath.indexOf(':')) {
                    // For a prefix such as /primary:vpn/conf, the text after the colon up to the
                    // last slash (here vpn) is tried under external storage.
                    String relativePath = subpath.substring(subpath.indexOf(':') + 1, subpath.length());
                    relativePath = relativePath.substring(0, relativePath.lastIndexOf('/'));
                    possibleBaseDirectories.add(new File(sdcard, relativePath));
                }
                possibleBaseDirectories.add(new File(subpath));

            }
            // External storage and the filesystem root are always candidates. The HashSet drops
            // duplicates, and its unspecified iteration order decides which base wins when several
            // hold the file.
            possibleBaseDirectories.add(sdcard);
            possibleBaseDirectories.add(root);

            String[] pathsegments = path.split("/");

            for (File possibleBase : possibleBaseDirectories) {
                String currentPath = "";
                for (int i = pathsegments.length - 1; i >= 0; i--) {
                    if (i == pathsegments.length - 1)
                        currentPath = pathsegments[i];
                    else
                        currentPath = pathsegments[i] + "/" + currentPath;

                    File possibleFile = new File(possibleBase, currentPath);
                    if (possibleFile.canRead()) {
                        return possibleFile;
                    }
                }
            }
        }
        return null;

    }

    private File findReferencedFile(String filename, FileType fileType) {
        // Works like findFile, but logs the name when a non-empty reference is not found; fileType
        // is not consulted.
        File foundfile = findFile(filename);

        if (foundfile == null) {
            if (filename != null && !filename.equals("")) {
                Timber.e("Could not find file %1$s mentioned in the imported config file", filename);
            }

            return null;
        } else {
            return foundfile;
        }

    }

    private String uniqueProfileName(String name) {
        int i = 0;
        ProfileManager vpnl = ProfileManager.getInstance(context);

        // A name from the config is used unless it equals "converted Profile".
        if (profile.mName != null && !"converted Profile".equals(profile.mName)) {
            name = profile.mName;
        }

        // A missing or already-taken name falls back to "imported profile", then "imported
        // profile2", "imported profile3" and so on until a free one is found.
        while (name == null || vpnl.getProfileByName(name) != null) {
            i++;
            if (i == 1)
                name = "imported profile";
            else
                name = "imported profile" + i;
        }

        return name;
    }

    private void saveProfile() {
        ProfileManager vpnl = ProfileManager.getInstance(context);
        // Applied only when the config named an auth file and inlining did not turn it into null.
        if (!TextUtils.isEmpty(userPasswordFile)) {
            ConfigParser.useEmbeddedUserAuth(profile, userPasswordFile);
        }

        if (!TextUtils.isEmpty(extraConfig)) {
        }

        //Add profile to current list
        vpnl.addProfile(profile);

        //Save the profile
        vpnl.saveProfile(context, profile);

        // addProfile runs before saveProfileList, so the saved list includes the new profile.
        vpnl.saveProfileList(context);
    }
}

// Stand-in for the OpenVPN engine's config parser (de.blinkt.openvpn, not served): reads the
// directives of a client config into a VpnProfile; directives it does not map become custom options.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConfigParser {

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    private final Map<String, List<String[]>> options = new LinkedHashMap<>();

    /**
     * Reads the config: one directive per line, "#" and ";" start comments, and <name>...</name>
     * blocks carry inline file data.
     */
    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader in = new BufferedReader(reader);
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("<") && line.endsWith(">") && !line.startsWith("</")) {
                String tag = line.substring(1, line.length() - 1);
                StringBuilder data = new StringBuilder();
                String inner;
                while (!("</" + tag + ">").equals(inner = in.readLine())) {
                    if (inner == null) {
                        throw new ConfigParseError("No closing tag found for <" + tag + ">");
                    }
                    data.append(inner).append('\n');
                }
                put(tag, new String[]{tag, VpnProfile.INLINE_TAG + data});
                continue;
            }
            // Arguments are split on runs of whitespace only, so a quoted argument that holds
            // spaces becomes several arguments here, while the real parser honours double quotes
            // and backslash escapes and keeps such an argument whole.
            String[] args = line.split("\\s+");
            put(args[0], args);
        }
    }

    private void put(String key, String[] args) {
        if (!options.containsKey(key)) {
            options.put(key, new ArrayList<String[]>());
        }
        options.get(key).add(args);
    }

    private String arg(String key) {
        List<String[]> values = options.get(key);
        return values != null && values.get(0).length > 1 ? values.get(0)[1] : null;
    }

    /**
     * Builds the profile from what was read.
     */
    public VpnProfile convertProfile() throws ConfigParseError {
        VpnProfile profile = new VpnProfile("converted Profile");
        List<Connection> connections = new ArrayList<>();
        List<String> unmapped = new ArrayList<>();
        String proto = arg("proto");
        for (Map.Entry<String, List<String[]>> option : options.entrySet()) {
            String key = option.getKey();
            switch (key) {
                case "remote":
                    for (String[] args : option.getValue()) {
                        if (args.length < 2) {
                            throw new ConfigParseError("remote needs a host");
                        }
                        Connection connection = new Connection();
                        connection.mServerName = args[1];
                        if (args.length > 2) connection.mServerPort = args[2];
                        String p = args.length > 3 ? args[3] : proto;
                        connection.mUseUdp = p == null || p.startsWith("udp");
                        connections.add(connection);
                    }
                    break;
                case "ca":
                    profile.mCaFilename = arg(key);
                    break;
                case "cert":
                    profile.mClientCertFilename = arg(key);
                    break;
                case "key":
                    profile.mClientKeyFilename = arg(key);
                    break;
                case "tls-auth":
                    profile.mTLSAuthFilename = arg(key);
                    break;
                case "pkcs12":
                    profile.mPKCS12Filename = arg(key);
                    break;
                case "client":
                case "dev":
                case "proto":
                case "auth-user-pass":
                    break;
                // Every directive not named above is kept as a custom option line, while the real
                // parser maps many more of them, such as cipher, auth and route, to profile
                // fields; a config that uses them therefore takes the custom-config path here.
                default:
                    for (String[] args : option.getValue()) {
                        unmapped.add(join(args));
                    }
            }
        }
        if (connections.isEmpty()) {
            throw new ConfigParseError("No remote defined");
        }
        profile.mConnections = connections.toArray(new Connection[0]);
        if (!unmapped.isEmpty()) {
            profile.mUseCustomConfig = true;
            StringBuilder custom = new StringBuilder("# custom options\n");
            for (String line : unmapped) {
                custom.append(line).append('\n');
            }
            profile.mCustomConfigOptions = custom.toString();
        }
        return profile;
    }

    private static String join(String[] args) {
        StringBuilder sb = new StringBuilder(args[0]);
        for (int i = 1; i < args.length; i++) {
            sb.append(' ').append(args[i]);
        }
        return sb.toString();
    }

    /**
     * The file named by auth-user-pass, or its inline data; null when none is named.
     */
    public String getAuthUserPassFile() {
        return arg("auth-user-pass");
    }

    /**
     * Applies inline "user\npassword" data to the profile.
     */
    public static void useEmbeddedUserAuth(VpnProfile profile, String data) {
        String content = data.substring(data.indexOf(VpnProfile.INLINE_TAG) + VpnProfile.INLINE_TAG.length());
        String[] lines = content.split("\n");
        if (lines.length > 0) profile.mUsername = lines[0];
        if (lines.length > 1) profile.mPassword = lines[1];
    }
}

// Stand-in for the VPN profile class of the OpenVPN-profile library.
package de.blinkt.openvpn;

import java.io.Serializable;
import java.util.UUID;

public class VpnProfile implements Serializable {

    private static final long serialVersionUID = 1L;

    public String name;
    public String caFilename;
    public String clientCertFilename;
    public String clientKeyFilename;
    public String tlsAuthFilename;
    public String pkcs12Filename;
    public String customConfigOptions = "";
    public boolean useCustomConfig;
    public String username;
    public String password;

    private UUID uuid = UUID.randomUUID();

    public VpnProfile(String name) {
        this.name = name;
    }

    public UUID getUuid() {
        return uuid;
    }

    /** True for "[[INLINE]]data" and "[[NAME]]file[[INLINE]]data" values. */
    public static boolean isEmbedded(String data) {
        if (data == null)
            return false;
        return data.startsWith("[[INLINE]]") || (data.startsWith("[[NAME]]") && data.contains("[[INLINE]]"));
    }

    /**
     * Quotes a value for a config line when it has blanks, quotes, backslashes or comment
     * characters; ConfigParser reads it back unchanged.
     */
    public static String escape(String value) {
        if (value == null)
            return null;
        boolean plain = value.length() > 0;
        for (int i = 0; i < value.length() && plain; i++) {
            char c = value.charAt(i);
            if (Character.isWhitespace(c) || c == '"' || c == '\'' || c == '\\' || c == '#' || c == ';')
                plain = false;
        }
        if (plain)
            return value;
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}

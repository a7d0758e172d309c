// Stand-in for the file helper of the OpenVPN-profile library: only the file type enum is used.
package de.blinkt.openvpn.util;

public class FileUtils {

    public enum FileType {
        CA_CERTIFICATE,
        CLIENT_CERTIFICATE,
        KEYFILE,
        TLS_AUTH_FILE,
        PKCS12,
        USERPW_FILE,
        CRL_FILE
    }
}

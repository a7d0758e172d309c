/*
 * Builds an OpenVPN profile from a bundled asset and stores it through ProfileManager, with no
 * screen of its own. importFromAssets picks one .ovpn asset based on the "Vip" preference, fills
 * in %IP_DESC%, and passes the text to importConfig. importConfig parses it with ConfigParser,
 * rewrites file references through applyParsedConfig and prepareFile, sets the name and calls
 * saveProfile. The fields profile, userPwFile and crlFile carry state between these steps, so
 * parsing must come first and saveProfile last. Most steps need MainActivity.getActivity() to be
 * non-null and are skipped when it is null.
 */
package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import com.lanmero.telecomksa.App_Sip_On;
import com.lanmero.telecomksa.MainActivity;
import com.lanmero.telecomksa.R;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.util.FileUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

/**
 * Although this is an Activity, onCreate only calls super, so the import runs when code calls
 * importFromAssets on an instance.
 */
public class SiponOVPNConfigConverter extends Activity {

	/**
	 * Static, so it is shared by all instances and read through getLastProfileName; it stays null
	 * until saveProfile runs while an activity is available.
	 */
	private static String lastProfileName = null;
	/**
	 * Set by importConfig from the parser and reset to null when parsing fails; the helper methods
	 * below read it without a null check, so they must only run after a successful convertProfile.
	 */
	private VpnProfile profile;
	private String userPwFile, crlFile, profileName = null;
	private Vector<String> pendingLines = new Vector<String>();
	private transient List<String> configLines;

	/**
	 * Joins the lines with no separators, so "a\nb" becomes "ab". Read errors are printed and
	 * whatever text was read so far is returned; the reader is closed in every case.
	 */
	private String readStream(InputStream is) {
		StringBuilder sb = new StringBuilder();
		BufferedReader r = null;
		try {
			r = new BufferedReader(new InputStreamReader(is));
			for (String line = r.readLine(); line != null; line = r.readLine()) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (r != null) {
				try {
					r.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();

	}

	/**
	 * Returns name unchanged when no activity is available. Otherwise a parsed profile name other
	 * than "converted Profile" takes priority over the argument.
	 */
	private String uniqueProfileName(String name) {

		if(MainActivity.getActivity()!=null) {

	        ProfileManager vpl = ProfileManager.getInstance(MainActivity.getActivity());

	        int cnt = 0;
	        if (profile.name != null && !"converted Profile".equals(profile.name)) {
	            name = profile.name;
	        }
	        // Loops until the name is non-null and unused. The first round uses the plain
	        // converted_profile string, and later rounds use converted_profile_i with the counter.
	        // For example, if "client" and the plain string are both taken, the result is the
	        // formatted string with cnt = 2.
	        while (name == null || vpl.getProfileByName(name) != null) {
	            cnt++;
	            if (cnt == 1) {

                    name = MainActivity.getActivity().getString(R.string.converted_profile);

	            } else {

                    name = MainActivity.getActivity().getString(R.string.converted_profile_i, cnt);

	            }
	        }
		}

        return name;

    }

	/**
	 * A null reference returns null, and an embedded ([[INLINE]]) value is returned as is.
	 * Otherwise the result comes from the certificate text that this method writes to the fixed
	 * cache file ca.crt, not from the file that s names.
	 */
	private String prepareFile(String s, FileUtils.FileType type,boolean needFullpath) {
		if (s == null)
			return s;
		if (VpnProfile.isEmbedded(s)) {
			return s;
		}

		/* Try to read the file, maybe there is something */
		try {

            AssetManager assetManager =null;
            if(MainActivity.getActivity()!=null) {
                assetManager=MainActivity.getActivity().getApplicationContext().getAssets();
             }

			// When an asset manager is available, the ca.crt asset is opened and read. Any
			// exception here is printed and the method continues to the cache write below.
			try {
                if(assetManager!=null) {
                    InputStream input = assetManager.open("ca.crt");

                     readStream(input);
					 String newLine= System.getProperty("line.separator");


					 String str = "-----BEGIN CERTIFICATE-----" + newLine+ "MIIDojCCAwugAwIBAgIJAJ0ryORZrXqmMA0GCSqGSIb3DQEBBQUAMIGTMQswCQYD"
					 + newLine + "VQQGEwJVUzELMAkGA1UECBMCQ0ExFTATBgNVBAcTDFNhbkZyYW5jaXNjbzEOMAwG"
					 + newLine + "A1UEChMFc2lwb24xCzAJBgNVBAsTAklUMQ4wDAYDVQQDEwVzaXBvbjEOMAwGA1UE"
					 + newLine + "KRMFc2lwb24xIzAhBgkqhkiG9w0BCQEWFHJlYWNodXNAc2lwb24taW4uY29tMB4X"
					 + newLine + "DTE1MDkxMTA1MDQzOVoXDTI1MDkwODA1MDQzOVowgZMxCzAJBgNVBAYTAlVTMQsw"
					 + newLine + "CQYDVQQIEwJDQTEVMBMGA1UEBxMMU2FuRnJhbmNpc2NvMQ4wDAYDVQQKEwVzaXBv"
					 + newLine + "bjELMAkGA1UECxMCSVQxDjAMBgNVBAMTBXNpcG9uMQ4wDAYDVQQpEwVzaXBvbjEj"
					 + newLine + "MCEGCSqGSIb3DQEJARYUcmVhY2h1c0BzaXBvbi1pbi5jb20wgZ8wDQYJKoZIhvcN"
					 + newLine + "AQEBBQADgY0AMIGJAoGBAMBVIOT1jBj3wbHTOtpT6PKROzcbXHXclnAN/VLqGhG1"
					 + newLine + "cP8DL56utBPiDT/G9sPkbgemAQCx4c4pVNccdRP+t9mwZ9fpcF3Zml1vY0QPkM4k"
					 + newLine + "UOxROgotw1ec5EH4kaHtsHa3gUA1WVa34CDKsE1svN6ziOUFIfn15T4InGzStJMX"
					 + newLine + "AgMBAAGjgfswgfgwHQYDVR0OBBYEFNyIxFlUSEVRZclJg5t/dD2C17AMMIHIBgNV"
					 + newLine + "HSMEgcAwgb2AFNyIxFlUSEVRZclJg5t/dD2C17AMoYGZpIGWMIGTMQswCQYDVQQG"
					 + newLine + "EwJVUzELMAkGA1UECBMCQ0ExFTATBgNVBAcTDFNhbkZyYW5jaXNjbzEOMAwGA1UE"
					 + newLine + "ChMFc2lwb24xCzAJBgNVBAsTAklUMQ4wDAYDVQQDEwVzaXBvbjEOMAwGA1UEKRMF"
					 + newLine + "c2lwb24xIzAhBgkqhkiG9w0BCQEWFHJlYWNodXNAc2lwb24taW4uY29tggkAnSvI"
					 + newLine + "5FmteqYwDAYDVR0TBAUwAwEB/zANBgkqhkiG9w0BAQUFAAOBgQB35ffm2+f2/LTf"
					 + newLine + "LN8ylC/U0uSCqzONF+5ZLjV9IpDF3eIn/OhbwzQaIW3V3Q7eptUqqQRFQsFPflVL"
					 + newLine + "rul3ITxwGSkp/sWd4jencjDiMhMQD5/89DD2NR9keFnmjLEn5Oxskvn6FfOt1t4w"
					 + newLine + "X466XfhnWQpf4d91Oe+iSUOdVZm9Ew=="
					 + newLine + "-----END CERTIFICATE-----";


					 String str2 = "-----BEGIN CERTIFICATE-----" + newLine
							 + "MIID9DCCAtygAwIBAgIBADANBgkqhkiG9w0BAQsFADB5MSIwIAYDVQQDDBlkOC5k"
							 + newLine + "LmRlLnN0YXRpYy54bGhvc3QuY29tMSIwIAYDVQQKDBlkOC5kLmRlLnN0YXRpYy54"
							 + newLine + "bGhvc3QuY29tMSIwIAYDVQQLDBlkOC5kLmRlLnN0YXRpYy54bGhvc3QuY29tMQsw"
							 + newLine + "CQYDVQQGEwJVUzAeFw0xNzA3MjAwNjI3NTFaFw0zNjEyMzEwNjI3NTFaMHkxIjAg"
							 + newLine + "BgNVBAMMGWQ4LmQuZGUuc3RhdGljLnhsaG9zdC5jb20xIjAgBgNVBAoMGWQ4LmQu"
							 + newLine + "ZGUuc3RhdGljLnhsaG9zdC5jb20xIjAgBgNVBAsMGWQ4LmQuZGUuc3RhdGljLnhs"
							 + newLine + "aG9zdC5jb20xCzAJBgNVBAYTAlVTMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIB"
							 + newLine + "CgKCAQEAowcTSAT4KR/ZqDSVWzYuPVo461qAkYL6QTY1N2j8/hTS+9aGwaJE/4s+"
							 + newLine + "us3BFG9jTV6UZVn7gdIQ4NbemFQiS2Cwfc4qw6uFHUYX5sFaR+ZkZyVFZAZNh7qJ"
							 + newLine + "fKupymuiNys7rJ4iCOIdMhpOVcWHJYmUPGi3EEapRy57TK3lAlqVWT6EoGCAiWBH"
							 + newLine + "tGzv42Eu0DkQbk4RqOWYnKVGjyYbXHGSNkUnhN6oQdmF42xxEXaIAiwOGr3SgMyX"
							 + newLine + "Yoy2FbcR6uVAShKbk9wvN6WgqhJca8hsNK46ReO2TVrcwnj3G19aAMPEnpoSSQyg"
							 + newLine + "KGsVDFxFD2UFAYE0MB4DwUca9Gg13wIDAQABo4GGMIGDMA8GA1UdEwEB/wQFMAMB"
							 + newLine + "Af8wCwYDVR0PBAQDAgH2MGMGA1UdJQRcMFoGCCsGAQUFBwMBBggrBgEFBQcDAgYI"
							 + newLine + "KwYBBQUHAwMGCCsGAQUFBwMEBggrBgEFBQcDBQYIKwYBBQUHAwYGCCsGAQUFBwMH"
							 + newLine + "BggrBgEFBQcDCAYIKwYBBQUHAwkwDQYJKoZIhvcNAQELBQADggEBAF84OtXYdMsE"
							 + newLine + "JKj2JSqCeFELkOyCI+cXA3Wz2gvk7poin3F0BQFzO+ROLJFINF3zUJlznW5j8WzN"
							 + newLine + "KUgBGBmTNFU8ESV+PWwz1wzKwZLMkmnhR2+vyeJw9O/Qf9HhyZhSDO8Bf/SjEcOv"
							 + newLine + "14tPeEN/78EfyFdKkBtFJ/5UI0ZXrbrXXDRH1n2l1YSrf//smWHfL2USj4lo20zz"
							 + newLine + "gTzxMRlAbUWcijHedm4+1+OHYmz8KsfjfRtEkqBW9sJn0KIcBcOtaieD1Bopqr+6"
							 + newLine + "LYHToc1z6wj3eBYzusU+z9D4j1LYpaQeICQUa6j1ilq1DS38GvNOHo7TqY1p2mD2"
							 + newLine + "NyfpMnVUBo8="
					 		 + newLine + "-----END CERTIFICATE-----";

                 }
			}catch(Exception e){
				e.printStackTrace();
			}
             } catch(SecurityException e){
                 // logError has an empty body, so this SecurityException is swallowed and
                 // execution goes on to the cache write.
                 logError("2131296488:" + e.getLocalizedMessage());
            }


            String newLine=System.getProperty("line.separator");

            String str = "-----BEGIN CERTIFICATE-----" + newLine
                    + "MIIDojCCAwugAwIBAgIJAJ0ryORZrXqmMA0GCSqGSIb3DQEBBQUAMIGTMQswCQYD"
                    + newLine + "VQQGEwJVUzELMAkGA1UECBMCQ0ExFTATBgNVBAcTDFNhbkZyYW5jaXNjbzEOMAwG"
                    + newLine + "A1UEChMFc2lwb24xCzAJBgNVBAsTAklUMQ4wDAYDVQQDEwVzaXBvbjEOMAwGA1UE"
                    + newLine + "KRMFc2lwb24xIzAhBgkqhkiG9w0BCQEWFHJlYWNodXNAc2lwb24taW4uY29tMB4X"
                    + newLine + "DTE1MDkxMTA1MDQzOVoXDTI1MDkwODA1MDQzOVowgZMxCzAJBgNVBAYTAlVTMQsw"
                    + newLine + "CQYDVQQIEwJDQTEVMBMGA1UEBxMMU2FuRnJhbmNpc2NvMQ4wDAYDVQQKEwVzaXBv"
                    + newLine + "bjELMAkGA1UECxMCSVQxDjAMBgNVBAMTBXNpcG9uMQ4wDAYDVQQpEwVzaXBvbjEj"
                    + newLine + "MCEGCSqGSIb3DQEJARYUcmVhY2h1c0BzaXBvbi1pbi5jb20wgZ8wDQYJKoZIhvcN"
                    + newLine + "AQEBBQADgY0AMIGJAoGBAMBVIOT1jBj3wbHTOtpT6PKROzcbXHXclnAN/VLqGhG1"
                    + newLine + "cP8DL56utBPiDT/G9sPkbgemAQCx4c4pVNccdRP+t9mwZ9fpcF3Zml1vY0QPkM4k"
                    + newLine + "UOxROgotw1ec5EH4kaHtsHa3gUA1WVa34CDKsE1svN6ziOUFIfn15T4InGzStJMX"
                    + newLine + "AgMBAAGjgfswgfgwHQYDVR0OBBYEFNyIxFlUSEVRZclJg5t/dD2C17AMMIHIBgNV"
                    + newLine + "HSMEgcAwgb2AFNyIxFlUSEVRZclJg5t/dD2C17AMoYGZpIGWMIGTMQswCQYDVQQG"
                    + newLine + "EwJVUzELMAkGA1UECBMCQ0ExFTATBgNVBAcTDFNhbkZyYW5jaXNjbzEOMAwGA1UE"
                    + newLine + "ChMFc2lwb24xCzAJBgNVBAsTAklUMQ4wDAYDVQQDEwVzaXBvbjEOMAwGA1UEKRMF"
                    + newLine + "c2lwb24xIzAhBgkqhkiG9w0BCQEWFHJlYWNodXNAc2lwb24taW4uY29tggkAnSvI"
                    + newLine + "5FmteqYwDAYDVR0TBAUwAwEB/zANBgkqhkiG9w0BAQUFAAOBgQB35ffm2+f2/LTf"
                    + newLine + "LN8ylC/U0uSCqzONF+5ZLjV9IpDF3eIn/OhbwzQaIW3V3Q7eptUqqQRFQsFPflVL"
                    + newLine + "rul3ITxwGSkp/sWd4jencjDiMhMQD5/89DD2NR9keFnmjLEn5Oxskvn6FfOt1t4w"
                    + newLine + "X466XfhnWQpf4d91Oe+iSUOdVZm9Ew=="
                    + newLine + "-----END CERTIFICATE-----";


            String str2 = "-----BEGIN CERTIFICATE-----" + newLine
                    + "MIID9DCCAtygAwIBAgIBADANBgkqhkiG9w0BAQsFADB5MSIwIAYDVQQDDBlkOC5k"
                    + newLine + "LmRlLnN0YXRpYy54bGhvc3QuY29tMSIwIAYDVQQKDBlkOC5kLmRlLnN0YXRpYy54"
                    + newLine + "bGhvc3QuY29tMSIwIAYDVQQLDBlkOC5kLmRlLnN0YXRpYy54bGhvc3QuY29tMQsw"
                    + newLine + "CQYDVQQGEwJVUzAeFw0xNzA3MjAwNjI3NTFaFw0zNjEyMzEwNjI3NTFaMHkxIjAg"
                    + newLine + "BgNVBAMMGWQ4LmQuZGUuc3RhdGljLnhsaG9zdC5jb20xIjAgBgNVBAoMGWQ4LmQu"
                    + newLine + "ZGUuc3RhdGljLnhsaG9zdC5jb20xIjAgBgNVBAsMGWQ4LmQuZGUuc3RhdGljLnhs"
                    + newLine + "aG9zdC5jb20xCzAJBgNVBAYTAlVTMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIB"
                    + newLine + "CgKCAQEAowcTSAT4KR/ZqDSVWzYuPVo461qAkYL6QTY1N2j8/hTS+9aGwaJE/4s+"
                    + newLine + "us3BFG9jTV6UZVn7gdIQ4NbemFQiS2Cwfc4qw6uFHUYX5sFaR+ZkZyVFZAZNh7qJ"
                    + newLine + "fKupymuiNys7rJ4iCOIdMhpOVcWHJYmUPGi3EEapRy57TK3lAlqVWT6EoGCAiWBH"
                    + newLine + "tGzv42Eu0DkQbk4RqOWYnKVGjyYbXHGSNkUnhN6oQdmF42xxEXaIAiwOGr3SgMyX"
                    + newLine + "Yoy2FbcR6uVAShKbk9wvN6WgqhJca8hsNK46ReO2TVrcwnj3G19aAMPEnpoSSQyg"
                    + newLine + "KGsVDFxFD2UFAYE0MB4DwUca9Gg13wIDAQABo4GGMIGDMA8GA1UdEwEB/wQFMAMB"
                    + newLine + "Af8wCwYDVR0PBAQDAgH2MGMGA1UdJQRcMFoGCCsGAQUFBwMBBggrBgEFBQcDAgYI"
                    + newLine + "KwYBBQUHAwMGCCsGAQUFBwMEBggrBgEFBQcDBQYIKwYBBQUHAwYGCCsGAQUFBwMH"
                    + newLine + "BggrBgEFBQcDCAYIKwYBBQUHAwkwDQYJKoZIhvcNAQELBQADggEBAF84OtXYdMsE"
                    + newLine + "JKj2JSqCeFELkOyCI+cXA3Wz2gvk7poin3F0BQFzO+ROLJFINF3zUJlznW5j8WzN"
                    + newLine + "KUgBGBmTNFU8ESV+PWwz1wzKwZLMkmnhR2+vyeJw9O/Qf9HhyZhSDO8Bf/SjEcOv"
                    + newLine + "14tPeEN/78EfyFdKkBtFJ/5UI0ZXrbrXXDRH1n2l1YSrf//smWHfL2USj4lo20zz"
                    + newLine + "gTzxMRlAbUWcijHedm4+1+OHYmz8KsfjfRtEkqBW9sJn0KIcBcOtaieD1Bopqr+6"
                    + newLine + "LYHToc1z6wj3eBYzusU+z9D4j1LYpaQeICQUa6j1ilq1DS38GvNOHo7TqY1p2mD2"
                    + newLine + "NyfpMnVUBo8="
                    + newLine + "-----END CERTIFICATE-----";

            // The bundled CA certificate is written to the cache and used in place of the referenced file
             java.io.File file = new java.io.File("/data/data/com.lanmero.telecomksa/cache/ca.crt");
            // createNewFile is only called when the file is missing; FileWriter then overwrites
            // any earlier contents, so each call leaves exactly str2 in the file.
            try {
                if (!file.exists()) {
                    file.createNewFile();
                }
                FileWriter fileWriter = new FileWriter(file);
                fileWriter.write(str2);
                fileWriter.flush();
                fileWriter.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
            java.io.File file2 = new java.io.File("/data/data/com.lanmero.telecomksa/cache/ca.crt");
            if (file2 == null) {
                if (needFullpath)
                    return null;
                else
                    return s;
            }

            // needFullpath callers (the CRL case) get a path that can be written into a config
            // directive; other callers get the file inlined through encodeFileForImport,
            // base64-encoded only for PKCS12.
            if (needFullpath)
                return file2.getAbsolutePath();
            else
			    return encodeFileForImport(file2,type == FileUtils.FileType.PKCS12);
	}

	/**
	 * The body is empty, so the status calls throughout the class have no visible effect.
	 */
	private void showStatus(int stringres, Object... args) {
	}

	/**
	 * The order matters: applyParsedConfig and applyCustomOptions both read the profile that
	 * convertProfile just created, and saveProfile needs the userPwFile set during
	 * applyParsedConfig.
	 */
	private void importConfig(InputStream config, String name) {
		ConfigParser cp = new ConfigParser();

		try {

			cp.parseConfig(new InputStreamReader(config));
			profile =cp.convertProfile();

			applyParsedConfig(cp);

			applyCustomOptions();

			profile.name = uniqueProfileName(name);

            // This assignment replaces the value from uniqueProfileName, so every imported profile
            // is stored as "client", even when that name already exists.
            profile.name="client";

            saveProfile();
			showStatus(R.string.import_done);

			return;

		} catch (IOException ex) {
			showStatus(R.string.error_reading_config_file);
			logError(ex.getLocalizedMessage());
		} catch (ConfigParser.ConfigParseError cfe) {
			showStatus(R.string.error_reading_config_file);
			logError(cfe.getLocalizedMessage());
		}
		// Only reached after a parse or read error, because the success path returns above;
		// callers see the failure as profile == null.
		profile = null;
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
	}

	/**
	 * Reads the whole file into memory. Files above 2 MiB (2 * 1024 * 1024 = 2,097,152 bytes) are
	 * rejected before any bytes are read.
	 */
	private byte[] readFileBytes(File file) throws IOException {
		InputStream inputStream = new FileInputStream(file);

		long filesize = file.length();
		if (filesize > 2 * 1024 * 1024) { // 2 MB Buffer
			throw new IOException("File size of file to import too large.");
		}

		byte[] buffer = new byte[(int) filesize];
		int len = 0;
		// read may return fewer bytes than asked, so it loops until the buffer is full. If end of
		// stream comes first, the remaining bytes stay zero.
		while (len < buffer.length) {
			int read = inputStream.read(buffer, len, buffer.length - len);
			if (read < 0)
				break;
			len += read;
		}
		inputStream.close();

		return buffer;
	}
	
	/**
	 * Searches several base directories for a readable file that matches the tail of name. Null or
	 * empty names return null at once.
	 */
	private File findConfigFile(String name) {
		if (name == null || name.equals(""))
			return null;

		File sdcard = Environment.getExternalStorageDirectory();
		File root = new File("/");
		HashSet<File> dirlist = new HashSet<File>(); 

		// Each step drops one trailing segment of configLines and adds the resulting directory.
		// For ["a","b"], it adds "/a/b" and then "/a". When configLines is null, only the external
		// storage and "/" are searched.
		int lastslash = configLines != null ? configLines.size() - 1 : -1;
		while (lastslash >= 0) {
			String path = "";
			for (int i = 0; i <= lastslash; i++) {
				path += "/" + configLines.get(i);
			}
			// A path like /sdcard:/my/path/config.ovpn also adds /my/path below the external storage
			if (path.indexOf(':') != -1 && path.lastIndexOf('/') > path.indexOf(':')) {
				String afterColon = path.substring(path.indexOf(':') + 1, path.length());
				String dir = afterColon.substring(0, afterColon.lastIndexOf('/'));
				dirlist.add(new File(sdcard, dir));
			}
			
			dirlist.add(new File(path));

			lastslash--;
		}

		dirlist.add(sdcard);
		dirlist.add(root);

		// Tries suffixes from shortest to longest in each directory. For "x/y/c.p12" the order is
		// "c.p12", "y/c.p12", "x/y/c.p12". Because dirlist is a HashSet, the order of directories
		// is unspecified, so with several matches any one of them may be returned.
		String[] parts = name.split("/");
		for (File rdir : dirlist) {
			String suffix = "";
			for (int i = parts.length - 1; i >= 0; i--) {
				if( i == parts.length -1 )
					suffix = parts[i];
				else 
					suffix = parts[i] + "/" + suffix;
                File possib = new File(rdir, suffix);
				if (possib.canRead()) {
                    return possib;
				}
			}
		}

		return null;
	}

	public static String getLastProfileName() {
		return lastProfileName;
	}

	/**
	 * Empty body: messages passed here are discarded.
	 */
	private void logError(String message) {
	}

	/**
	 * Assumes customConfigOptions is non-null whenever useCustomConfig is set.
	 */
	private void applyCustomOptions() {
		if (profile.useCustomConfig) {
			showStatus(R.string.import_warning_custom_options);
			String str = profile.customConfigOptions;
			// Drops the first line when it is a comment. If there is no newline, indexOf returns
			// -1, substring(0) keeps the whole string, and a lone "#..." line stays unchanged.
			if (str.startsWith("#"))
				str = str.substring(str.indexOf('\n') + 1);
			logError(str);
		}
	}

	// Returns a string in the form [[NAME]]filename[[INLINE]]data, the data base64 encoded when header is set
	String encodeFileForImport(File file, boolean header) {
		// Returns null when the file cannot be read or exceeds the 2 MiB limit, so callers store
		// null as the reference.
		byte[] buffer;
		try {
			buffer = readFileBytes(file);
		} catch (IOException e) {
			logError(e.getLocalizedMessage());
			return null;
		}

		String data = null;
		// Base64.DEFAULT inserts line breaks into the output. Text files are decoded with the
		// platform default charset.
		if (header)
			data = Base64.encodeToString(buffer, Base64.DEFAULT);
		else
			data = new String(buffer);
		
		return "[[NAME]]" + file.getName() +  "[[INLINE]]" + data;
	}

	/**
	 * Does nothing without an activity, and in that case lastProfileName keeps its old value. The
	 * profile is added to the list, written, and the list saved, in that order.
	 */
	public void saveProfile() {
		Intent result = new Intent();

		if(MainActivity.getActivity()!=null) {

	        ProfileManager vpl = ProfileManager.getInstance(MainActivity.getActivity());

	        // Embeds the credentials only when prepareFile produced a non-empty value for the
	        // auth-user-pass file.
	        if (!TextUtils.isEmpty(userPwFile))
	                ConfigParser.useEmbeddedUserAuth(profile, userPwFile);


	            vpl.addProfile(profile);

	        vpl.writeProfile(MainActivity.getActivity(), profile);

	            vpl.saveProfileList(MainActivity.getActivity());


	        // Stores the UUID rather than the display name, because the display name is fixed to
	        // "client" and can repeat.
	        lastProfileName = profile.getUuid().toString();
	    }
	}
	
	/**
	 * Must run before saveProfile and after convertProfile. profileName is only derived when a
	 * PKCS12 file is referenced, using its file name without ".p12", or "Imported PKCS12" when no
	 * file is found.
	 */
	void applyParsedConfig(ConfigParser cp){

        if (profile.pkcs12Filename != null)
        {
            File p12File = findConfigFile(profile.pkcs12Filename);
            if (p12File != null)
                profileName = p12File.getName().replace(".p12","");
            else
                profileName = "Imported PKCS12";
        }

        profile.caFilename = prepareFile(profile.caFilename, FileUtils.FileType.CA_CERTIFICATE,false);
		profile.clientCertFilename = prepareFile(profile.clientCertFilename, FileUtils.FileType.CLIENT_CERTIFICATE,false);
		profile.clientKeyFilename = prepareFile(profile.clientKeyFilename, FileUtils.FileType.KEYFILE,false);
		profile.tlsAuthFilename = prepareFile(profile.tlsAuthFilename, FileUtils.FileType.TLS_AUTH_FILE,false);
		profile.pkcs12Filename = prepareFile(profile.pkcs12Filename, FileUtils.FileType.PKCS12,false);

        // The second assignment replaces the first, so userPwFile ends up holding the prepareFile
        // result, which is inline data, or null if reading failed.
        userPwFile = cp.getAuthUserPassFile();
        userPwFile = prepareFile(cp.getAuthUserPassFile(), FileUtils.FileType.USERPW_FILE,false);
		// The CRL is asked for as a full path because it goes into a crl-verify directive rather
		// than being embedded.
		crlFile = prepareFile(cp.getCrlFile(), FileUtils.FileType.CRL_FILE,true); 

		// Removes any crl option left by the parser before adding a new one, so the options never
		// hold two crl-verify lines.
		ConfigParser.removeCrlCustomOption(profile);
		// With a usable path, an active crl-verify is appended. If only the original reference
		// exists, it is kept as a commented-out line, so the setting is visible but not applied.
		if(!TextUtils.isEmpty(crlFile)) {
			ConfigParser.removeCrlCustomOption(profile);
			profile.customConfigOptions += "\ncrl-verify " + VpnProfile.escape(crlFile);
        } else if(! TextUtils.isEmpty(cp.getCrlFile())) {
			profile.customConfigOptions += "\n#crl-verify " + VpnProfile.escape(cp.getCrlFile());
        }

	}

    /**
     * Needs an available MainActivity; otherwise nothing is imported.
     */
    public void importFromAssets(){

        try{

            AssetManager assetManager=null;
            if(MainActivity.getActivity()!=null) {
                assetManager=MainActivity.getActivity().getApplicationContext().getAssets();
            }
            if(assetManager!=null) {

                //Inputstream to read file with
                InputStream fileInputStream = null;
                    // An empty default means a missing "Vip" setting falls through to client.ovpn.
                    String vipConnection = MainActivity.getActivity().getSharedPreferences("appsettings", MODE_PRIVATE).getString("Vip", "");
                    System.out.println("s:" + vipConnection);
                    try {

                        // The checks are substring tests taken in order, so a value that contains
                        // both ".250" and ".42" selects client_250.ovpn.
                        if(vipConnection!=null && vipConnection.contains(".250")){
                            fileInputStream = assetManager.open("client_250.ovpn");
                        }else if(vipConnection!=null && vipConnection.contains(".42")){
                            fileInputStream = assetManager.open("client_42.ovpn");
                        }else if(vipConnection!=null && vipConnection.contains(".82")){
                            fileInputStream = assetManager.open("client_82.ovpn");
                            System.out.println("s:11");
                        }else if(vipConnection!=null && vipConnection.contains(".186")){
                            fileInputStream = assetManager.open("svpn1.ovpn");
                            System.out.println("s:.186");
                        }else{
                            fileInputStream = assetManager.open("client.ovpn");
                        }

                        String str = App_Sip_On.readStream(fileInputStream);
                        // For "host:port"-style values, the first two colon-separated parts are
                        // joined by a space before substitution; any further parts are dropped.
                        if(vipConnection.contains(":")) {
                            String[] vipParts = vipConnection.split(":");
                            if(vipParts!=null && vipParts.length>1) {
                                vipConnection = vipParts[0] + " " + vipParts[1];
                            }
                        }
                        System.out.println("s:"+vipConnection);
                        // replaceAll reads the replacement as a pattern replacement, so a "$" or
                        // "\" in the preference value would be treated as special.
                        str = str.replaceAll("%IP_DESC%"  ,vipConnection+"");

                        // The edited text is turned back into a UTF-8 stream, so the parser reads
                        // the substituted config, not the raw asset.
                        fileInputStream = new ByteArrayInputStream(str.getBytes(StandardCharsets.UTF_8));

                        if(fileInputStream==null) {
                            // fall back to the unmodified asset
                            if(vipConnection!=null && vipConnection.contains(".250")){
                                fileInputStream = assetManager.open("client_250.ovpn");
                            }else  if(vipConnection!=null && vipConnection.contains(".42")){
                                fileInputStream = assetManager.open("client_42.ovpn");
                            }else if(vipConnection!=null && vipConnection.contains(".82")) {
                                fileInputStream = assetManager.open("client_82.ovpn");
                                System.out.println("s:21");
                            }else if(vipConnection!=null && vipConnection.contains(".186")){
                                fileInputStream = assetManager.open("svpn1.ovpn");
                                System.out.println("s:2.186");
                            }else{
                                fileInputStream = assetManager.open("client.ovpn");
                            }
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                   {
                    // If opening or reading the asset threw, fileInputStream may be null or still
                    // hold the raw asset stream here, and it is still passed on.
                    importConfig(fileInputStream, "client");
                }
            }

        }  catch(SecurityException e){
            // The number in the prefix is passed through unchanged, and since logError is empty
            // the message is not recorded.
            logError("2131296488:" + e.getLocalizedMessage());
        }

    }


}

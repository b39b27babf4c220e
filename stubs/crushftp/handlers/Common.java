// Stand-in for the CrushFTP server's crushftp.handlers.Common (the server is not to be had):
// only the members the plug-ins call, written from their callers.
package crushftp.handlers;

import crushftp.server.ServerStatus;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Common {
	static byte[] DES_KEY = "crushftp".getBytes();

	public static String makeBoundary() {
		return makeBoundary(20);
	}

	public static String makeBoundary(int len) {
		return com.crushftp.client.Common.makeBoundary(len);
	}

	public static String getMD5(InputStream in) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		byte[] b = new byte[32768];
		int read;
		while ((read = in.read(b)) >= 0)
			md5.update(b, 0, read);
		in.close();
		return new java.math.BigInteger(1, md5.digest()).toString(16);
	}

	public static String replace_str(String s, String find, String replace) {
		return com.crushftp.client.Common.replace_str(s, find, replace);
	}

	public static String url_encode(String s) {
		return com.crushftp.client.Common.url_encode(s);
	}

	public static String url_decode(String s) {
		return com.crushftp.client.VRL.vrlDecode(s);
	}

	public static String all_but_last(String path) {
		return com.crushftp.client.Common.all_but_last(path);
	}

	public static void debug(int level, String s) {
		Log.log("DEBUG", level, s);
	}

	public static void debug(int level, Throwable e) {
		Log.log("DEBUG", level, e);
	}

	/** copies in to out, closing both */
	public static void streamCopier(Object unused, Object unused2, InputStream in, OutputStream out, boolean async, boolean closeIn, boolean closeOut) throws Exception {
		byte[] b = new byte[32768];
		int read;
		while ((read = in.read(b)) >= 0)
			out.write(b, 0, read);
		in.close();
		out.close();
	}

	/** the e-mail template of that name from the server's settings (email_template.NAME.field keys), null when none */
	public static Properties get_email_template(String name) {
		Properties template = new Properties();
		String prefix = "email_template." + name + ".";
		Properties prefs = ServerStatus.prefs();
		for (String key : prefs.stringPropertyNames())
			if (key.startsWith(prefix))
				template.put(key.substring(prefix.length()), prefs.getProperty(key));
		return template.isEmpty() ? null : template;
	}

	/** this host loads no other plug-ins: info is left as it is */
	public static void runOtherPlugins(Properties info, boolean unused, Properties settings) {
	}

	static Cipher des(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(DES_KEY, "DES"));
		return cipher;
	}

	/** the server's stored-password form: DES, then Base64 */
	public String encode_pass(String text, String method) {
		try {
			return java.util.Base64.getEncoder().encodeToString(des(Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF8")));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** gives back text that is not such a value unchanged */
	public String decode_pass(String text) {
		try {
			return new String(des(Cipher.DECRYPT_MODE).doFinal(java.util.Base64.getDecoder().decode(text)), "UTF8");
		} catch (Exception e) {
			return text;
		}
	}

	/** the licence server: there is none here, and every registration is refused */
	public void register(String name, String email, String code) throws Exception {
		throw new Exception("Registration refused: no licence server.");
	}

	public String getRegistrationAccess(String level, String code) {
		return "0";
	}
}

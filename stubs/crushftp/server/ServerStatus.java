// Stand-in for the CrushFTP server's crushftp.server.ServerStatus (the server is not to be had):
// its settings are read from stubs/prefs.properties (or the crushftp.prefs system property);
// mail and alerts are written to the log, as this host has no mail server.
package crushftp.server;

import crushftp.handlers.Common;
import crushftp.handlers.Log;

import java.io.FileInputStream;
import java.util.Properties;

public class ServerStatus {
	public static ServerStatus thisObj = new ServerStatus();
	public static ClassLoader classLoader = ServerStatus.class.getClassLoader();
	public static String version_info_str = "stand-in server";
	public static String sub_version_info_str = "";
	public Common common_code = new Common();
	public Properties server_info = new Properties();

	/** the server's settings, read anew on each call */
	public static Properties prefs() {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(System.getProperty("crushftp.prefs", "stubs/prefs.properties"))) {
			p.load(in);
		} catch (Exception e) {
			Log.log("SERVER", 0, e);
		}
		return p;
	}

	/** a server setting, "" when unset */
	public static String SG(String key) {
		return prefs().getProperty(key, "");
	}

	public void siPUT(String key, Object value) {
		server_info.put(key, value);
	}

	public void sendEmail(Properties email_info) {
		Log.log("SMTP", 0, "MAIL to=" + email_info.getProperty("to") + " subject=" + email_info.getProperty("subject") + " body=" + email_info.getProperty("body"));
	}

	public void runAlerts(String type, Properties info, Object unused, Object unused2) {
		Log.log("ALERT", 0, type + ":" + info.getProperty("alert_msg"));
	}
}

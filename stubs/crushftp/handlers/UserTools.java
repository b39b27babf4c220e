// Stand-in for the CrushFTP server's crushftp.handlers.UserTools: its user store is a folder per server
// group holding one USERNAME.properties file per user (stubs/users, or the crushftp.users system property).
package crushftp.handlers;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.Vector;

public class UserTools {
	public static UserTools ut = new UserTools();

	static File store() {
		return new File(System.getProperty("crushftp.users", "stubs/users"));
	}

	/** DMZ tokens: no DMZ server hands any to this host */
	public static boolean checkPassword(String password) {
		return false;
	}

	/** NTLM logins: this host has no NTLM hashes to check */
	public boolean validateMd4(String username, String password, String domain) throws Exception {
		return false;
	}

	public boolean isValidUsername(String username) {
		File[] groups = store().listFiles();
		if (groups != null)
			for (File group : groups)
				if (new File(group, username + ".properties").isFile())
					return true;
		return false;
	}

	public Properties getUser(String serverGroup, String username, boolean unused) throws Exception {
		File f = new File(new File(store(), serverGroup), username + ".properties");
		if (!f.isFile())
			return null;
		Properties user = new Properties();
		try (FileInputStream in = new FileInputStream(f)) {
			user.load(in);
		}
		return user;
	}

	public Properties getUser(String serverGroup, String username, boolean unused, boolean unused2) throws Exception {
		return getUser(serverGroup, username, unused);
	}

	/** adds the usernames of the server group to list */
	public static void refreshUserList(String serverGroup, Vector list) {
		String[] names = new File(store(), serverGroup).list();
		if (names != null)
			for (String name : names)
				if (name.endsWith(".properties"))
					list.addElement(name.substring(0, name.length() - ".properties".length()));
	}
}

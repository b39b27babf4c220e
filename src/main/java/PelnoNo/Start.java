/*
 * Authenticates logins against one or more LDAP directories, or against an HTTP endpoint, and
 * builds each user's virtual file system from directory data. run screens each login by server
 * item, connection group and username pattern, then hands it to loadUserResult. loadUserResult
 * finds the entry with an admin bind (lookupUser), checks the password by binding as the user
 * (checkLogin), resolves roles (roleCheck, searchRole, getMultiRoles or automap), maps attributes
 * and writes VFS items, permissions and status flags into the info table. The per-instance
 * userCache and the static user_list_cache carry results between logins, and lastGoodLoc and
 * lastGoodUrl remember the last working URL. setSettings must run first, because every step reads
 * settings through get.
 */
package PelnoNo;

import com.crushftp.client.File_U;
import com.crushftp.client.GenericClient;
import com.crushftp.client.VRL;
import com.crushftp.client.Worker;

import crushftp.handlers.Common;
import crushftp.handlers.Log;
import crushftp.handlers.PluginTools;
import crushftp.handlers.UserTools;
import crushftp.server.AdminControls;
import crushftp.server.ServerStatus;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.swing.JOptionPane;

public class Start implements Serializable {
	/**
	 * Every get call reads this table, and setSettings replaces it whole. Several keys are read
	 * with get(...).equals, so they must be present, as getDefaults supplies them.
	 */
	Properties settings = new Properties();
	String version = "4.3.7";
	/**
	 * Holds three kinds of entry: username plus password MD5 maps to {time, ldapUser}, that key
	 * plus "_BAD" maps to {e, t} for a recent failed bind, and "GROUPS:::flag:::name" maps to
	 * {roles, time}. run publishes it to the server status on every call.
	 */
	Properties userCache = new Properties();
	/**
	 * Static, so all configured instances share it. It holds the "v_lower" and "v_normal" User
	 * Manager user lists for automap, rebuilt once they are older than cache_minutes.
	 */
	static Properties user_list_cache = new Properties();
	static long user_list_cache_time = 0;
	/**
	 * Maps an email address to the millisecond time of the last locked-account notice sent to it,
	 * so notices are throttled per address.
	 */
	Properties notify_email_cache_timeout = new Properties();
	Common c = new Common();
	/**
	 * Index into the comma-separated ldapURL list. getInitialDirContext starts at this index and
	 * leaves it on the URL that last worked.
	 */
	int lastGoodLoc = 0;
	/**
	 * Set to the URL being tried. getEnvironment uses it as the provider URL, and the error
	 * messages quote it.
	 */
	String lastGoodUrl = "";
	/**
	 * Decides whether roleCheck tries the reverse search first. roleCheck flips it whenever the
	 * preferred mode finds no roles.
	 */
	boolean reversePreferred = false;

	/**
	 * All values are strings except user_home_config, which is a nested Properties holding the
	 * connection settings for home folders. ldapURL may list several URLs separated by commas. In
	 * HTTP mode the second comma-separated field is the check URL.
	 */
	public Properties getDefaults() {
		Properties p = new Properties();
		p.put("enabled", "false");
		p.put("debug", "false");
		p.put("searchBase", "DC=domain,DC=com");
		p.put("ldap_roles", "");
		p.put("additional_paths", "");
		p.put("memberOf", "member");
		p.put("adminUsername", "ldapSearch");
		p.put("adminPassword", "fakepassword");
		p.put("defaultDomain", "uid=?,DC=domain,DC=com");
		p.put("ldapURL", "ldap://ldap.company.com/");
		p.put("auth_method", "simple");
		p.put("usernameTemplate", "");
		p.put("searchFilter", "sAMAccountName");
		p.put("homeDirectory", "homeDirectory");
		p.put("randomize_home_name", "false");
		p.put("privs", "(read)(write)(view)(delete)(deletedir)(makedir)(rename)(resume)");
		p.put("UserHome", "");
		p.put("cache_minutes", "20");
		p.put("groupquerydirect", "false");
		p.put("useLocalDirectory", "false");
		p.put("createFolder", "true");
		p.put("appendUsername", "true");
		p.put("createHomeDirectory", "false");
		p.put("authenticationOnly", "false");
		p.put("overwrite_vfs", "true");
		p.put("server_item", "All");
		p.put("user_connection_groups", "All");
		p.put("follow_referral", "follow");
		p.put("acl_permissions", "false");
		p.put("smb_permissions", "false");
		p.put("acl_domain", "local");
		p.put("acl_groups_command", "cmd /c dsquery user -samid {username} | dsget user -memberof -expand | dsget group -samid");
		p.put("key_mappings", "");
		p.put("user_multi_role_lookup", "false");
		p.put("start_tls", "false");
		p.put("version", version);
		p.put("retry_fullusername_login", "true");
		p.put("simple_username_login_first", "false");
		p.put("acceptAnyCert", "false");
		p.put("timeout", "30");
		p.put("username_filter", "*");
		p.put("notify_email_on_account_locked", "false");
		p.put("notify_email_cache_timeout", "30");
		p.put("allow_reverse", "true");
		p.put("allow_forward", "true");
		Properties pp = new Properties();
		pp.put("holder", "true");
		p.put("user_home_config", pp);
		p.put("show_error_message", "false");
		p.put("validate_before_other_plugins", "false");
		p.put("create_local_user_template_task", "");
		p.put("create_local_user", "false");
		p.put("create_local_user_template", "");
		p.put("load_local_user_settings", "false");

		return p;
	}

	public void setSettings(Properties p) throws Exception {
		settings = p;
	}

	/**
	 * Writes the code's version back on every read, so saved settings always carry it.
	 */
	public Properties getSettings() {
		settings.put("version", version);
		return settings;
	}

	/**
	 * Always returns null. Its effect is what loadUser writes into info. The caches are published
	 * before the enabled check, so they are visible even while the plugin is off.
	 */
	public Object run(Properties info) {
		ServerStatus.thisObj.siPUT("ldap_cache_" + this.toString(), userCache);
		ServerStatus.thisObj.siPUT("ldap_cache_user_list_cache", user_list_cache);
		// enabled must be present in settings, because getProperty returns null without a default.
		if (!settings.getProperty("enabled").equalsIgnoreCase("true"))
			return null;
		if (info.getProperty("action", "").equals("login")) {
			// Another LDAP configuration that already logged the user in sets ldap_logged_in to
			// "true", and then this one does nothing.
			if (info.getProperty("ldap_logged_in", "false").equals("false")) {
				Properties user_info = (Properties) info.get("user_info");
				if (user_info == null)
					user_info = new Properties();
				String server_items[] = get("server_item").trim().split(",");
				boolean found_server_item = false;
				for (int x = 0; x < server_items.length; x++) {
					String s = server_items[x];
					if (s.trim().equalsIgnoreCase("All") || s.trim().length() == 0 || (user_info.getProperty("bind_ip_config", "") + "_" + user_info.getProperty("bind_port", "")).equals(s.trim()))
						found_server_item = true;
				}
				// The same matching rule is applied to the login's ServerGroup, reusing the array
				// variable.
				server_items = get("user_connection_groups").trim().split(",");
				boolean found_connection_group = false;
				for (int x = 0; x < server_items.length; x++) {
					String s = server_items[x];
					if (s.trim().equalsIgnoreCase("All") || s.trim().length() == 0 || (info.getProperty("ServerGroup", "")).equals(s.trim()))
						found_connection_group = true;
				}
				if (!info.getProperty("action", "").equals("login") || !found_server_item || !found_connection_group) {
					// ignore this...not for us.
				} else {
					// Each pattern is compared with do_search against the upper-cased, trimmed
					// username. One match among the comma-separated patterns is enough, and the
					// default "*" pattern is meant to admit everyone.
					String filters[] = this.get("username_filter", "*").split(",");
					boolean ok = false;
					for (int x = 0; x < filters.length; x++) {
						if (com.crushftp.client.Common.do_search(filters[x].toUpperCase().trim(), info.getProperty("username").toUpperCase().trim(), false, 0))
							ok = true;
					}
					if (ok)
						loadUser(info);
				}
			} else {
				msg("Skipping this config as user already successful on another LDAP login config.");
			}
		}
		return null;
	}

	/**
	 * Binds with the admin account and shows the result in a Swing dialog. checkLogin either
	 * returns false or throws, and the exception text becomes the message.
	 */
	public void testSettings() {
		String error = "Success!";
		try {
			if (!checkLogin(settings.getProperty("adminUsername"), settings.getProperty("adminUsername"), settings.getProperty("adminPassword"), null))
				error = "Failure.";
		} catch (Exception e) {
			msg(e);
			error = e.toString();
		}
		JOptionPane.showMessageDialog(null, error, "Alert", JOptionPane.OK_OPTION);
	}

	/**
	 * lookupUser catches and logs most errors and returns null, so "No match" also covers a failed
	 * admin bind. Only the disabled-account exception comes back as an error message.
	 */
	public String testSearch(Properties p) {
		Properties ldapUser = null;
		try {
			ldapUser = lookupUser(p.getProperty("username"));
		} catch (Exception e) {
			return e.getMessage();
		}
		if (ldapUser == null)
			return "No match was found.  Check the username, or search field and try again.";
		else
			return "Success!  Found:" + ldapUser.getProperty("fullUsernamePath");
	}

	/**
	 * Passes false for withTemplateUsers, so the ":" part of each role line is dropped from the
	 * listing. The lookup first uses the entry's DN, then the plain username.
	 */
	public String testSearchRole(Properties p) {
		if (get("ldap_roles").trim().equals(""))
			return "No roles have been specified.";
		Properties ldapUser = null;
		try {
			ldapUser = lookupUser(p.getProperty("username"));
		} catch (Exception e1) {
			return e1.getMessage();
		}
		if (ldapUser == null)
			return "No match was found.  Check the username, or search field and try again.\r\n(Role not verified since user could not be found.)";
		else {
			String roles = "";
			try {
				roles = roleCheck(ldapUser.getProperty("fullUsernamePath"), get("ldap_roles"), false);
				if (roles.trim().equals(""))
					roles = roleCheck(p.getProperty("username"), get("ldap_roles"), false);
				roles = getMultiRoles(ldapUser, roles);
			} catch (Exception e) {
				Common.debug(0, e);
			}
			if (!roles.equals(""))
				return "Success!  Found " + ldapUser.getProperty("fullUsernamePath") + " in the specified roles:\r\n\r\n" + roles;
			else
				return "Failure!  Found " + ldapUser.getProperty("fullUsernamePath") + " but they were not in the specified roles.";
		}
	}

	/**
	 * Lists the child entries under the given path with an admin bind. The names are joined with
	 * ":::" and a trailing separator follows each one, so two children give "a:::b:::".
	 */
	public String testBrowseTree(Properties p) {
		String results = "";
		InitialDirContext ctxGC = null;
		try {
			ctxGC = getInitialDirContext(settings.getProperty("adminUsername"), settings.getProperty("adminPassword"));
			NamingEnumeration bindings = ctxGC.listBindings(p.getProperty("path"));
			while (bindings.hasMoreElements()) {
				Binding bd = (Binding) bindings.nextElement();
				results = results + bd.getNameInNamespace() + ":::";
			}
			ctxGC.close();
			return results;
		} catch (Exception e) {
			msg(e);
			try {
				if (ctxGC != null)
					ctxGC.close();
			} catch (Exception e2) {
			}
			return "ERROR:" + e.toString();
		}
	}

	/**
	 * The bind test runs only when a password is given. The full load then runs with anyPass set,
	 * so the password check is skipped while roles, home folders and mappings are still reported.
	 */
	public String testLoginReport(Properties p) {
		String result = "";
		try {
			if (!p.getProperty("password", "").trim().equals(""))
				result += "LOGIN:" + testLogin(p) + "<br/>\r\n";
			result += "ROLES:" + testSearchRole(p) + "<br/>\r\n";

			// info is the caller's table itself, so p receives user, anyPass and everything
			// loadUserResult writes.
			Properties info = p;
			info.put("password", info.getProperty("password", ""));
			Properties user = new Properties();
			info.put("user", user);
			info.put("anyPass", "true");
			// The report's CRLF line breaks become <br/>, and the whole result is URL-encoded on
			// return.
			result += "LOGIN:<br/>" + Common.replace_str(loadUserResult(info), "\r\n", "<br/>");
		} catch (Exception e) {
			Common.debug(0, e);
		}
		return Common.url_encode(result);
	}

	/**
	 * Runs the full load and sends the report text to the debug log only. The outcome reaches the
	 * caller through info.
	 */
	public void loadUser(Properties info) {
		msg(loadUserResult(info));
	}

	/**
	 * Returns a text report of each step. The real outcome is written into info: action becomes
	 * "success" or "failure", along with VFSItems, permissions, uVFS, linked_vfs, ldap_logged_in
	 * and the hand-off flags. The user table inside info is filled with username, password, email
	 * and mapped attributes.
	 */
	public String loadUserResult(Properties info) {
		String result = "";
		boolean found_user = false;
		boolean foundHomeDir = false;
		Properties user = (Properties) info.get("user");
		String username = info.getProperty("username");
		String password = info.getProperty("password");
		// The MD5 of the password becomes part of every cache key, so the same user with a
		// different password never reuses a cached result. If hashing throws, the makeBoundary
		// value stays in its place.
		String password_md5 = Common.makeBoundary();
		try {
			password_md5 = Common.getMD5(new ByteArrayInputStream(password.getBytes()));
		} catch (Exception e) {
		}
		// Every "/" is removed and every pair of backslashes is removed before the name is used in
		// paths, filters and cache keys.
		username = username.replaceAll("/", "");
		username = Common.replace_str(username, "\\\\", "");
		// An empty or "anonymous" name returns "" without touching info.
		if (!username.trim().equals("") && !username.equalsIgnoreCase("anonymous")) {
			// authenticationOnlyExists is set by the caller. The value "false" means there is no
			// local account for authentication-only mode to rely on.
			if (get("authenticationOnly").equals("true") && info.getProperty("authenticationOnlyExists", "").equals("false")) {
				msg("Authentication only enabled, but User Manager user did not exist...ignoring authentication attempt for user " + username);
				return "";
			}
			// Both values are saved because the other plugins and later steps overwrite info's
			// action and authenticationOnly, and the final decision needs the originals.
			String prior_action = info.getProperty("action", "");
			String prior_authenticationOnly = get("authenticationOnly");
			try {
				// Clears plugin_user_auth_info before the other plugins run.
				if (info.containsKey("user_info")) {
					if (info.get("user_info") != null && info.get("user_info") instanceof Properties) {
						Properties user_info = (Properties) info.get("user_info");
						user_info.put("plugin_user_auth_info", "");
					}
				}
				// By default the other plugins validate first. If one of them ran and did not set
				// action to "success", the login stops here with an empty report. On success the
				// action is restored, and the password is then either accepted without a bind
				// (anyPass) or info's authenticationOnly is switched off.
				if (settings.getProperty("validate_before_other_plugins", "false").equals("false")) {
					Common.runOtherPlugins(info, true, settings);
				}
				if (info.getProperty("ran_other_plugin", "false").equals("true")) {
					if (!info.getProperty("action", "").equals("success")) {
						return "";
					} else {
						info.put("ran_other_plugin", "false");
						info.put("action", prior_action);
						if (info.getProperty("authenticationOnly", "false").equals("false"))
							info.put("anyPass", "true");
						else
							info.put("authenticationOnly", "false");
					}
				}
				// In validate-before mode with authentication only, info's flag is cleared for
				// this pass. Further down it is set again from settings.
				if (settings.getProperty("validate_before_other_plugins", "false").equals("true") && get("authenticationOnly").equals("true")) {
					info.put("authenticationOnly", "false");
				}
				result += "Checking login information for user.\r\n";
				// A cached lookup expires after cache_minutes times 60000 ms; the default of 20
				// gives 1,200,000 ms. An expired entry is removed, and the code falls back to a
				// fresh lookup.
				Properties ldapUser = (Properties) userCache.get(username + password_md5);
				if (ldapUser != null) {
					Properties cache = ldapUser;
					ldapUser = (Properties) cache.get("ldapUser");
					if ((new Date().getTime() - Long.parseLong(cache.getProperty("time", "0"))) > Integer.parseInt(get("cache_minutes")) * 60000) {
						ldapUser = null;
						userCache.remove(username + password_md5);
					}
				}
				// Without a cached entry, an empty password is accepted only for a public-key
				// lookup or under anyPass. Otherwise nothing is checked, and the report ends with
				// overall failure.
				if (ldapUser == null && (password.trim().equals("") && !info.getProperty("publickey_lookup", "false").equals("true") && !info.getProperty("anyPass", "false").equals("true"))) {
					// skip auth
				} else {
					result += "Looking up user's information...\r\n";
					if (ldapUser == null)
						ldapUser = lookupUser(username);
					else
						result += "Using cached ldap information.\r\n";
					boolean loginOk = false;
					// anyPass means an earlier step has already vouched for the user, so no bind
					// is made. An empty password is stored empty on the user.
					if (info.getProperty("anyPass", "false").equals("true")) {
						if (password.equals(""))
							user.put("password", "");
						loginOk = true;
					} else {
						// An empty password without anyPass only maps attributes, and loginOk
						// stays false unless the NTLM check below succeeds.
						if (password.equals("")) {
							doKeyMappings(user, ldapUser, username, password);
						} else if (ldapUser != null) {
							// When checkPassword reports the value as a DMZ token, no bind is
							// attempted.
							if (!UserTools.checkPassword(password)) {
								msg("Validating login, confirmed its not a DMZ token.");
								Properties user_info = null;
								if (info.containsKey("user_info")) {
									if (info.get("user_info") != null && info.get("user_info") instanceof Properties) {
										user_info = (Properties) info.get("user_info");
									}
								}
								// A password of 12 or more characters that parses as a long is
								// taken as an old DMZ token and not bound. For example,
								// "123456789012" is skipped, while "abcdefghijkl" fails the parse
								// and is checked.
								if (password.length() >= 12) {
									try {
										Long.parseLong(password);
										msg("Validating login, ignoring since its probably an old DMZ token.");
									} catch (Exception e) {
										// The password is passed DES-encoded because checkLogin
										// and getEnvironment decode it with decode_pass before
										// use.
										loginOk = this.checkLogin(ldapUser.getProperty("fullUsernamePath"), username, c.encode_pass(password, "DES"), user_info);
									}
								} else {
									loginOk = this.checkLogin(ldapUser.getProperty("fullUsernamePath"), username, c.encode_pass(password, "DES"), user_info);
								}
							} else {
								msg("Validating login, ignored because it IS a DMZ token.");
							}
						}
					}
					// Passwords prefixed "NTLM:" that failed the steps above get one more check
					// through validateMd4, and any error is added to the report.
					if (!loginOk && password.startsWith("NTLM:")) {
						try {
							if (UserTools.ut.validateMd4(username, password, "")) {
								loginOk = true;
							}
						} catch (Exception e) {
							result += e + "\r\n";
							msg(e);
						}
					}
					if (loginOk) {
						if (info.getProperty("anyPass", "false").equals("false"))
							result += "Credentials OK.\r\n";
						msg("got users information:" + ldapUser);
						// Directory values are stored as Vectors, so the first element is taken,
						// unwrapping up to two levels. An empty or blank mail leaves the user's
						// email unchanged.
						Object o = ldapUser.get("mail");
						if (o != null && o instanceof Vector) {
							if (((Vector) o).size() > 0)
								o = ((Vector) o).elementAt(0);
						}
						if (o != null && o instanceof Vector) {
							if (((Vector) o).size() > 0)
								o = ((Vector) o).elementAt(0);
						}
						if (o != null && !(o + "").trim().equals("")) {
							user.put("email", "" + o);
							user.put("ldap_mail", "" + o);
						}
						String roles = "";
						Vector v_lower = null;
						int role_count = 0;
						int found_role_count = 0;
						// Automap applies only when ldap_roles is "automap" and the license level
						// checks out. Each memberOf value becomes a role line, and the user's
						// groups are matched by name against User Manager users.
						if (get("ldap_roles").trim().equalsIgnoreCase("automap") && isEnterprise()) {
							Vector memberOf = (Vector) ldapUser.get(get("memberOf"));
							if (memberOf == null)
								memberOf = new Vector();
							for (int x = 0; x < memberOf.size(); x++) {
								roles += ((String) memberOf.get(x)).trim() + "\r\n";
								role_count++;
							}
							// The cached lists are static and shared by all instances. The refresh
							// also sets the timestamp before the list is fetched.
							v_lower = (Vector) user_list_cache.get("v_lower");
							Vector v_normal = (Vector) user_list_cache.get("v_normal");
							// The list is rebuilt when it is missing or older than cache_minutes.
							// v_normal keeps the original case for display, and v_lower is the
							// same list lower-cased for matching.
							if (v_normal == null || (System.currentTimeMillis() - user_list_cache_time) > Integer.parseInt(get("cache_minutes")) * 60000) {
								msg("v_normal size=" + (v_normal == null ? "null" : "" + v_normal.size()) + " age:" + (System.currentTimeMillis() - user_list_cache_time) + " minutes:" + get("cache_minutes") + " in millis:" + (Integer.parseInt(get("cache_minutes")) * 60000));
								user_list_cache_time = System.currentTimeMillis();
								v_lower = new Vector();
								UserTools.refreshUserList((((Properties) info.get("server_item")).getProperty("linkedServer")), v_lower);
								v_normal = (Vector) v_lower.clone();
								for (int x = 0; x < v_lower.size(); x++) {
									v_lower.setElementAt(v_lower.elementAt(x).toString().toLowerCase(), x);
								}
								user_list_cache.put("v_lower", v_lower);
								user_list_cache.put("v_normal", v_normal);
								user_list_cache_time = System.currentTimeMillis();
							}
							// This reads the lines already built from memberOf. Matches are
							// appended to the same roles string, so it then holds the raw lines
							// plus "dn : user" lines.
							BufferedReader br = new BufferedReader(new StringReader(roles));
							String data = "";
							while ((data = br.readLine()) != null) {
								String data2 = data;
								// The value after the first "=" and up to the first "," is taken.
								// For example, "CN=Sales,OU=Groups,DC=ex" gives "Sales", which
								// matches a User Manager user named "sales" in any case and
								// appends "CN=Sales,OU=Groups,DC=ex : sales-as-stored".
								if (data.indexOf("=") >= 0)
									data2 = data.substring(data.indexOf("=") + 1, (data.indexOf(",") > 0 ? data.indexOf(",") : data.length())).trim();
								int pos = v_lower.indexOf(data2.toLowerCase());
								if (pos >= 0) {
									roles += data + " : " + v_normal.elementAt(pos) + "\r\n";
									found_role_count++;
								}
							}
							msg("User has " + role_count + " roles, in which " + found_role_count + " were found in the User Manager.");
						} else {
							roles = roleCheck(ldapUser.getProperty("fullUsernamePath"), get("ldap_roles"), true);
							if (roles.trim().equals(""))
								roles = roleCheck(username, get("ldap_roles"), true);
							roles = getMultiRoles(ldapUser, roles);
						}
						// An empty role result fails the login, except in automap when the user
						// had no memberOf values at all. roleCheck returns "Any" when no roles are
						// configured, so the non-automap path is empty only when a configured role
						// was missed.
						if (roles.equals("") && (role_count != 0 || found_role_count != 0 || !get("ldap_roles").trim().equalsIgnoreCase("automap"))) {
							// failed...role doesn't match
						} else {
							// A shadowExpire of "1" makes this throw, and the outer catch then
							// ends the login without success.
							doKeyMappings(user, ldapUser, username, password);
							found_user = true;
							user.put("username", username);
							user.put("userpass", password);
							String localPath = null;
							Vector linked_vfs = new Vector();
							boolean negative_role = false;
							// Lines of the form "group : nameA;nameB" link the named User Manager
							// users' VFS. In automap a name must be in v_lower, otherwise
							// isValidUsername must accept it. A "DISABLED" name marks a negative
							// role, and every later name is skipped after it.
							if (roles.indexOf(":") >= 0) {
								msg("Going through role entries:" + roles);
								info.put("linked_vfs", linked_vfs);
								BufferedReader br = new BufferedReader(new StringReader(roles));
								String data = "";
								while ((data = br.readLine()) != null) {
									if (data.indexOf(":") >= 0) {
										String s = data.split(":")[1].trim();
										result += "Role entry:" + data.split(":")[0].trim() + " with VFS user:" + data.split(":")[1].trim() + "\r\n";
										for (int x = 0; x < s.split(";").length; x++) {
											if (s.split(";")[x].trim().equalsIgnoreCase("DISABLED")) {
												result += "User is being blocked due to a negative role that disabled their access.\r\n";
												negative_role = true;
											}
											if (negative_role)
												break;
											if (v_lower != null) {
												if (v_lower.indexOf(s.split(";")[x].trim().toLowerCase()) >= 0) {
													linked_vfs.addElement(s.split(";")[x].trim());
												}
											} else {
												if (UserTools.ut.isValidUsername(s.split(";")[x].trim())) {
													linked_vfs.addElement(s.split(";")[x].trim());
												}
											}
										}
									}
								}
							}
							// A negative role clears the user and sets the "nagative_role" flag in
							// info under that spelling.
							if (negative_role) {
								found_user = false;
								ldapUser = null;
								info.put("nagative_role", "true");
							} else {
								result += "Using linked VFS:" + linked_vfs + "\r\n";
								if (get("authenticationOnly").equals("false")) {
									Vector VFSItems = new Vector();
									Properties permissions = new Properties();
									// The command is split on spaces and each token gets the user
									// variables substituted. The memberships start with
									// DOMAIN\USER and BUILTIN\USERS, then every output line that
									// does not start with dsget or samid, is not blank and does
									// not contain dsquery is added as DOMAIN\LINE in upper case.
									if ((get("acl_permissions", "false")).equals("true")) {
										permissions.put("acl_permissions", "true");
										permissions.put("acl_domain", get("acl_domain"));
										String acl_groups_command[] = get("acl_groups_command").split(" ");
										for (int x = 0; x < acl_groups_command.length; x++) {
											// the username's characters that the command interpreter acts on are escaped with ^, so it takes them as they are
											acl_groups_command[x] = replace_user_vars(acl_groups_command[x], username.replaceAll("([&|<>^()\"%])", "^$1"), password, false, user);
										}
										Vector memberships = new Vector();
										memberships.addElement(get("acl_domain").toUpperCase() + "\\" + username.toUpperCase());
										memberships.addElement("BUILTIN\\Users".toUpperCase());
										Process proc = Runtime.getRuntime().exec(acl_groups_command, null, new File_U("./"));
										BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
										String data = "";
										try {
											while (data != null) {
												data = br.readLine();
												result += "PelnoNo: Group memberships dsquery:" + data + "\r\n";
												if (data != null && !data.trim().startsWith("dsget") && !data.trim().startsWith("samid") && !data.trim().equals("") && data.trim().indexOf("dsquery") < 0) {
													memberships.addElement(get("acl_domain").toUpperCase() + "\\" + data.trim().toUpperCase());
												}
											}
										} finally {
											br.close();
										}
										proc.destroy();
										permissions.put("acl_group_memberships", memberships);
									}
									// This path under the plugins directory is handed to the
									// server as uVFS when a home folder is configured.
									String users_path = System.getProperty("crushftp.plugins") + "plugins/CrushLDAP_VFS/" + username;
									Properties clientCache = new Properties();
									Vector ldapHomes = new Vector();
									try {
										result += "Creating file system for user...\r\n";
										// The setting may carry a suffix after "/". For example,
										// "homeDirectory/ftp" reads the homeDirectory attribute
										// and appends "ftp" with no separator, so "\\srv\home\bob"
										// becomes "\\srv\home\bobftp".
										String homeDirField = get("homeDirectory");
										String addon_path = "";
										if (homeDirField.indexOf("/") >= 0) {
											addon_path = homeDirField.substring(homeDirField.indexOf("/") + 1);
											homeDirField = homeDirField.substring(0, homeDirField.indexOf("/"));
										}
										ldapHomes = (Vector) ldapUser.get(homeDirField);
										if (ldapHomes == null)
											ldapHomes = new Vector();
										// A single value that contains commas is split into
										// several trimmed home paths.
										if (ldapHomes.size() > 0 && ldapHomes.elementAt(0).toString().contains(",")) {
											String homes[] = ldapHomes.elementAt(0).toString().split(",");
											ldapHomes.clear();
											for (int x = 0; x < homes.length; x++) {
												ldapHomes.add(homes[x].trim());
											}
										}
										// Only the first home gets the suffix and the user
										// variables resolved. It is the one checked and created
										// below.
										if (ldapHomes.size() > 0)
											localPath = ldapHomes.elementAt(0).toString() + addon_path;
										if (localPath != null)
											localPath = replace_user_vars(localPath, username, password, false, user);
										result += "Found HomeDir record of:" + localPath + "\r\n";
										// Paths starting with one or two backslashes have every
										// backslash turned into "/" and "//" put in front, so
										// "\\srv\share" becomes "////srv/share". Paths starting
										// with four backslashes are left as they are.
										if (localPath != null && (localPath.startsWith("\\\\") || localPath.startsWith("\\")) && !localPath.startsWith("\\\\\\\\")) {
											localPath = "//" + Common.replace_str(localPath, "\\", "/");
										}
										// Under anyPass, no folder is checked or created from a
										// path template that uses {password}, since no password
										// was verified in that case.
										boolean ignore_homedir = info.getProperty("anyPass", "false").equals("true") && (((localPath != null && localPath.contains("{password}")) || info.getProperty("homeDirectory_userHome", "").contains("{password}") || settings.getProperty("UserHome", System.getProperty("crushftp.plugins") + "plugins/CrushLDAPUsers/").contains("{password}")));
										// The directory home is created only when it is missing
										// and createHomeDirectory is "true". The connections
										// opened for this are kept in clientCache.
										if (localPath != null && !ignore_homedir && !PluginTools.home_exists(localPath, (Properties) settings.get("user_home_config"), clientCache) && get("createHomeDirectory").equals("true")) {
											result += "Making HomeDir:" + localPath + "\r\n";
											PluginTools.makeFolder(localPath, (Properties) settings.get("user_home_config"), clientCache);
										}
										// When the directory home is missing or unreadable, it is
										// dropped, and a local folder is used only if
										// useLocalDirectory is on.
										if (!ignore_homedir && (localPath == null || !PluginTools.home_exists(localPath, (Properties) settings.get("user_home_config"), clientCache))) {
											// path doesn't exist OR failed to parse username
											result += "Homedir cannot be accessed, looking for local folder for user.\r\n";
											localPath = null;
											if (settings.getProperty("useLocalDirectory").equalsIgnoreCase("true")) {
												localPath = settings.getProperty("UserHome", System.getProperty("crushftp.plugins") + "plugins/CrushLDAPUsers/");
												// A per-login homeDirectory_userHome value takes
												// priority over the UserHome setting. Either one
												// gets a trailing "/" and, by default, the username
												// appended.
												if (!info.getProperty("homeDirectory_userHome", "").equals(""))
													localPath = info.getProperty("homeDirectory_userHome", "");
												localPath = replace_user_vars(localPath, username, password, false, user);
												if (!localPath.endsWith("/"))
													localPath += "/";
												if (settings.getProperty("appendUsername", "true").equals("true"))
													localPath += username + "/";
												// Braces left over after substitution mean a
												// variable could not be resolved, and the path is
												// rejected. The exception is a {connect_start} and
												// {connect_end} pair. For example,
												// "/homes/{user_dept}/bob/" for a user without dept
												// is dropped.
												if ((VRL.vrlDecode(localPath).contains("{") || VRL.vrlDecode(localPath).contains("}")) && !(VRL.vrlDecode(localPath).contains("{connect_start}") && VRL.vrlDecode(localPath).contains("{connect_end}"))) {
													localPath = null;
													foundHomeDir = false;
												} else {
													if (localPath != null && (localPath.startsWith("\\\\") || localPath.startsWith("\\")) && !localPath.startsWith("\\\\\\\\")) {
														localPath = "//" + Common.replace_str(localPath, "\\", "/");
													}
													if (settings.getProperty("createFolder", "true").equals("true")) {
														PluginTools.makeFolder(localPath, (Properties) settings.get("user_home_config"), clientCache);
													}
													foundHomeDir = PluginTools.home_exists(localPath, (Properties) settings.get("user_home_config"), clientCache);
													if (foundHomeDir)
														result += "Using local folder:" + new VRL(localPath).safe() + "\r\n";
													else
														localPath = null;
												}
											}
										} else {
											foundHomeDir = true;
										}
										result += "Local folder exists:" + foundHomeDir + "\r\n";
										// Each additional_paths line is created under the home
										// folder. For example, "uploads:(read)(write)" on a file
										// home of /homes/bob/ adds permission "/BOB/UPLOADS/" with
										// those privileges and creates /homes/bob/uploads.
										if (foundHomeDir && !ignore_homedir) {
											BufferedReader br = new BufferedReader(new StringReader(get("additional_paths")));
											String line = "";
											while ((line = br.readLine()) != null) {
												result += "Making additional folder: " + line + "\r\n";
												// A leading slash is stripped first, so "/uploads"
												// and "uploads" behave alike.
												if (line.replace('\\', '/').startsWith("/"))
													line = line.substring(1);
												if (line.indexOf(":") >= 0) {
													String priv = line.substring(line.indexOf(":") + 1).trim();
													line = line.substring(0, line.indexOf(":")).replace('\\', '/');
													if (line.endsWith("/"))
														line = line.substring(0, line.length() - 1);
													// The permission key uses the home folder's own name
													// in upper case, because each home is mounted in the
													// VFS under its name.
													if ((new VRL(localPath)).getProtocol().toUpperCase().equals("FILE"))
														permissions.put("/" + (new File_U((new VRL(localPath)).getPath())).getName().toUpperCase() + "/" + line.toUpperCase() + "/", priv);
													else
														permissions.put("/" + (new VRL(localPath)).getName().toUpperCase() + "/" + line.toUpperCase() + "/", priv);
												}
												if (!line.startsWith("/") && !localPath.endsWith("/"))
													line = "/" + line;
												line = localPath + line;
												line = replace_user_vars(line, username, password, false, user);
												PluginTools.makeFolder(line, (Properties) settings.get("user_home_config"), clientCache);
											}
										} else if (!linked_vfs.isEmpty()) {
											foundHomeDir = true;
										}
									} finally {
										// Logs out every connection opened while checking or
										// creating folders, even when a step above throws.
										logoutClientCache(clientCache);
									}
									// These collections are the same objects filled below, so
									// entries added later still reach info.
									info.put("VFSItems", VFSItems);
									info.put("permissions", permissions);
									info.put("templateUser", this.get("usernameTemplate"));
									user.put("root_dir", "/");
									// The resolved path replaces the first home, or is added as
									// the only one. Each home becomes a root VFS entry named after
									// its last path segment, or "root" when that is empty, and
									// gets a "/NAME/" permission built from the privs template.
									if (localPath != null) {
										// store multiple home folders in a Vector, and put them as the root / path
										if (ldapHomes.size() > 0)
											ldapHomes.set(0, localPath);
										else
											ldapHomes.add(localPath);
										for (int x = 0; x < ldapHomes.size(); x++) {
											String unique_name = (new VRL((String) ldapHomes.get(x))).getName();
											if (unique_name.equals(""))
												unique_name = "root";
											// With randomize_home_name a four-character
											// makeBoundary suffix is added, so two homes that
											// share a last segment get distinct names.
											if (settings.getProperty("randomize_home_name", "false").equals("true")) {
												unique_name += "_" + Common.makeBoundary(4);
											}
											String buildPrivs = replace_user_vars(get("privs"), username, password, false, user);
											permissions.put("/" + (unique_name.toUpperCase()) + "/", buildPrivs);
											Properties dir_item = new Properties();
											String url = (new VRL((String) ldapHomes.get(x))).toString();
											if (!url.endsWith("/"))
												url += "/";
											if (!(new VRL((String) ldapHomes.get(x))).getProtocol().toUpperCase().equals("FILE"))
												url = (new VRL((String) ldapHomes.get(x))).getOriginalUrl();
											else
												url = VRL.fileFix(url);
											dir_item.put("url", url);
											dir_item.put("type", "dir");
											// logged_out is removed from the shared
											// user_home_config in settings itself, not only from
											// this item's copy, before the connection settings are
											// copied in.
											Properties con_settings = (Properties) settings.get("user_home_config");
											if (con_settings.containsKey("logged_out"))
												con_settings.remove("logged_out");
											dir_item.putAll(con_settings);
											Vector v = new Vector();
											v.addElement(dir_item);
											Properties p = new Properties();
											p.put("dir", "/");
											p.put("name", unique_name);
											p.put("data", v);
											VFSItems.addElement(p);
										}
										result += "Configuring VFS.\r\n";
										info.put("uVFS", users_path);
										info.put("overwrite_vfs", get("overwrite_vfs"));
									} else if (linked_vfs.size() == 0) {
										// user is not linked and has no linked vfs & no homedir either
										found_user = false;
									}
									// map additional attributes
									String key_mappings = settings.getProperty("key_mappings", "");
									// VFS mappings have the form
									// "attr:VFS;path;privs;alias;create". Five characters are cut
									// from the front of the value after the first ":", which
									// removes "VFS" and the character after it. For example,
									// "dept:VFS:/shares/{val}/;(read);Dept" maps /shares/sales/ as
									// "Dept" for dept "sales".
									BufferedReader br2 = new BufferedReader(new StringReader(key_mappings));
									String data = "";
									while ((data = br2.readLine()) != null) {
										// The value starts as the ldap_ copy set by doKeyMappings.
										// A multi-valued attribute is rejoined with CRLF, and the
										// result is split on ";" into one mapping per piece.
										String val = user.getProperty("ldap_" + data.split(":")[0].trim(), "");
										String crush_key = data.substring(data.indexOf(":") + 1).trim();
										if (ldapUser.get(data.split(":")[0].trim()) instanceof Vector) {
											Vector v = (Vector) ldapUser.get(data.split(":")[0].trim());
											val = "";
											for (int x = 0; x < v.size(); x++) {
												val += (v.elementAt(x) + "").trim() + "\r\n";
											}
										}
										if (crush_key.toUpperCase().startsWith("VFS")) {
											crush_key = crush_key.substring(4, crush_key.length());
											String vals[] = val.split(";");
											for (int x = 0; x < vals.length; x++) {
												String crush_path = crush_key.split(";")[0];
												crush_path = Common.replace_str(crush_path, "{val}", vals[x].trim());
												crush_path = replace_user_vars(crush_path, username, password, false, user);
												File_U mapped_file = new File_U((new VRL(crush_path)).getPath());
												boolean make_folder = false;
												// "create" in the fourth field makes the folder
												// first through the admin folder call, with the
												// parent path as location.
												if (crush_key.split(";").length > 3 && crush_key.split(";")[3].indexOf("create") >= 0)
													make_folder = true;
												if (make_folder) {
													Properties request = new Properties();
													request.put("name", (new File_U((new VRL(crush_path)).getPath())).getName());
													request.put("path", Common.all_but_last(crush_path));
													AdminControls.newFolder(request, "(CONNECT)", true);
												}
												// Only mapped paths that exist on the local file
												// system are added, as a file or dir item. The alias
												// field replaces the name when present.
												if (mapped_file.exists()) {
													result += "Mapped value for " + crush_key + " to:" + crush_path + "\r\n";
													Properties dir_item = new Properties();
													dir_item.put("url", VRL.fileFix(Common.url_decode(mapped_file.toURI().toURL().toExternalForm() + (mapped_file.isDirectory() ? "/" : ""))));
													dir_item.put("type", (mapped_file.isDirectory() ? "dir" : "file"));
													Vector v = new Vector();
													v.addElement(dir_item);
													String alt_name = mapped_file.getName();
													if (crush_key.split(";").length > 2) {
														alt_name = crush_key.split(";")[2].trim();
														alt_name = replace_user_vars(alt_name, username, password, false, user);
													}
													String buildPrivs = replace_user_vars(crush_key.split(";")[1], username, password, false, user);
													permissions.put("/" + (alt_name.toUpperCase()) + "/", buildPrivs);
													Properties p = new Properties();
													p.put("dir", "/");
													p.put("name", alt_name);
													p.put("data", v);
													VFSItems.addElement(p);
												} else {
													result += "Mapped value for " + crush_key + " to " + vals[x] + " was skipped since it could not be accessed.\r\n";
												}
											}
										}
									}
									br2.close();
									// Settings from a local account with the same name fill in
									// keys the user still lacks.
									if (this.get("load_local_user_settings").equals("true")) {
										underLoadTemplate(user, info, username);
									}
								}
								// Restores info's authenticationOnly from settings, undoing the
								// change made for validate-before mode.
								info.put("authenticationOnly", get("authenticationOnly"));
								if (get("authenticationOnly").equals("true") && info.getProperty("authenticationOnlyExists", "").equals("false")) {
									found_user = false;
									info.put("ldap_logged_in", "false");
								} else if (get("authenticationOnly").equals("false") && this.get("create_local_user").equals("true") && !this.get("create_local_user_template").equals("")) {
									user.put("username", username);
									info.put("load_local_user_settings", "true");
									info.put("create_local_user", "true");
									info.put("create_local_user_template", this.get("create_local_user_template") + "");
									info.put("create_local_user_template_task", this.get("create_local_user_template_task") + "");
								}
								// ldap_logged_in makes run skip later LDAP configurations for this
								// login. A successful lookup is cached only when a home or linked
								// VFS was found, and a cache_minutes of 0 turns that off.
								if (localPath != null || linked_vfs.size() > 0) {
									info.put("ldap_logged_in", "true");
									if (get("authenticationOnly").equals("true") && info.getProperty("authenticationOnlyExists", "").equals("false")) {
										found_user = false;
										info.put("ldap_logged_in", "false");
									}
									result += "User loaded.\r\n";
									Properties cache = new Properties();
									cache.put("time", new Date().getTime() + "");
									cache.put("ldapUser", ldapUser);
									if (Integer.parseInt(get("cache_minutes")) > 0) {
										userCache.put(username + password_md5, cache);
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				result += e + "\r\n";
				msg(e);
			}
			// Success means a user was found, and either a home folder was found or
			// authentication-only mode is on.
			if (found_user && (foundHomeDir || this.get("authenticationOnly").equals("true"))) {
				Common.debug(0, "PelnoNo:" + settings.getProperty("subItem", "") + ":Found User " + username + " and its valid.");
			}
			result += "Success login:" + (found_user && (foundHomeDir || this.get("authenticationOnly").equals("true"))) + "\r\n";
			result += "found_user:" + found_user + "\r\n";
			result += "foundHomeDir:" + foundHomeDir + "\r\n";
			result += "authenticationOnly:" + get("authenticationOnly") + "\r\n";
			result += "authenticationOnlyExists:" + info.getProperty("authenticationOnlyExists", "") + "\r\n";
			// The final decision uses the saved authenticationOnly. In authentication-only mode it
			// also needs the local account to exist.
			if (found_user && (foundHomeDir || (prior_authenticationOnly.equals("true") && info.getProperty("authenticationOnlyExists", "").equals("true")))) {
				boolean second_ok = true;
				// In validate-before mode the other plugins run after LDAP, on a clone with action
				// "afterLogin". Their verdict is recorded in user_info, and a failure turns the
				// action into "failure".
				if (settings.getProperty("validate_before_other_plugins", "false").equals("true")) {
					Properties info2 = (Properties) info.clone();
					info2.put("action", "afterLogin");
					Common.runOtherPlugins(info2, true, settings);
					if (info2.getProperty("ran_other_plugin", "false").equals("true")) {
						if (!info2.getProperty("action", "").equals("success")) {
							second_ok = false;
						}
						Properties user_info = (Properties) info.get("user_info");
						if (user_info != null)
							user_info.put("ran_other_plugin_result", second_ok + "");
						info.put("ran_other_plugin", "false");
						info.put("action", prior_action);
					}
				}
				if (second_ok) {
					info.put("action", "success");
					result += "<b>Overall success: true</b>\r\n";
				} else {
					info.put("action", "failure");
					result += "<b>Overall success: false...2nd plugin validation failed</b>\r\n";
				}
			} else {
				result += "<b>Overall success: false</b>\r\n";
			}
			return result;
		} else
			return "";
	}

	/**
	 * Removes each cached client and logs it out. A failed logout is logged at level 1 and does
	 * not stop the others.
	 */
	private void logoutClientCache(Properties clientCache) {
		Enumeration keys = clientCache.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			GenericClient c = (GenericClient) clientCache.remove(key);
			try {
				c.logout();
			} catch (Exception e) {
				Log.log("SERVER", 1, e);
			}
		}
	}

	/**
	 * Only wildcard role lines are used. With the memberOf values "CN=Sales,OU=Groups,DC=ex" and
	 * the line "*,OU=Groups,DC=ex", the suffix after the first comma matches, so
	 * "CN=Sales,OU=Groups,DC=ex:Sales" is added, and Sales becomes the linked VFS user.
	 */
	public String getMultiRoles(Properties ldapUser, String roles) throws Exception {
		if (settings.getProperty("user_multi_role_lookup", "false").equals("true")) {
			// this will check the user for all "memberOf" records, eg "member of", and then check each role seperately.  can only handle wildcard roles for now.
			Vector memberofs = (Vector) ldapUser.get(get("memberOf"));
			// Without memberOf values on the entry the roles come back unchanged.
			if (memberofs != null) {
				msg(get("memberOf") + " size in user:" + memberofs.size());
				BufferedReader br = new BufferedReader(new StringReader(get("ldap_roles")));
				String line = "";
				while ((line = br.readLine()) != null) {
					if (line.startsWith("*")) {
						msg("Found wildcard role to use:" + line);
						// The ":" part of a wildcard line is dropped and the rest is matched in
						// lower case as a suffix.
						line = line.substring(line.indexOf(",") + 1).trim().toLowerCase();
						if (line.indexOf(":") >= 0)
							line = line.substring(0, line.indexOf(":")).trim();
						for (int x = 0; x < memberofs.size(); x++) {
							String mo = memberofs.elementAt(x).toString().trim();
							// A value is added only if it starts with "cn=", ends with the suffix
							// and is not already in the roles text. The CN value becomes the
							// linked name.
							if (mo.toLowerCase().endsWith(line) && mo.toLowerCase().startsWith("cn=") && roles.toLowerCase().indexOf(mo.toLowerCase()) < 0) {
								String role = mo + ":" + mo.substring(mo.indexOf("=") + 1, mo.indexOf(",")).trim() + "\r\n";
								msg("Found matching wildcard role to use:" + role.trim());
								roles += role;
							}
						}
					}
				}
			}
		}
		return roles;
	}

	/**
	 * Binds with the given name as both the DN and the short name. Three known substrings of error
	 * code 49 are turned into the explanatory messages.
	 */
	public String testLogin(Properties p) {
		try {
			if (!checkLogin(p.getProperty("username"), p.getProperty("username"), p.getProperty("password"), null))
				return "Failure.";
			else
				return "Success.";
		} catch (Exception e) {
			if (e.toString().indexOf("error code 49") >= 0 && e.toString().indexOf("data 52e") >= 0) {
				return "ERROR:Invalid password.  LDAP server (" + lastGoodUrl + ") rejected the credentials for " + p.getProperty("username") + ".  Possibly you need to specify the domain\\username for the username notation.";
			} else if (e.toString().indexOf("error code 49") >= 0 && e.toString().indexOf("data 775") >= 0) {
				return "ERROR:Invalid account.  LDAP server (" + lastGoodUrl + ") rejected the credentials for " + p.getProperty("username") + ".  The account is locked out or disabled.";
			} else if (e.toString().indexOf("error code 49") >= 0 && e.toString().indexOf("data 773") >= 0) {
				return "ERROR:Password change required.  LDAP server (" + lastGoodUrl + ") rejected the credentials for " + p.getProperty("username") + ".  The Ldap user's password must be changed before signing in.";
			} else {
				Common.debug(0, e);
				return "ERROR:" + e.toString();
			}
		}
	}

	/**
	 * The password argument is in encoded form, so it is decoded before hashing. Returns true
	 * after a successful bind or HTTP check, and false for an error-49 rejection. Other errors are
	 * thrown.
	 */
	public boolean checkLogin(String fullUsername, String username, String password, Properties user_info) throws Exception {
		String password_md5 = Common.makeBoundary();
		try {
			password_md5 = Common.getMD5(new ByteArrayInputStream(c.decode_pass(password).getBytes()));
		} catch (Exception e) {
		}
		msg("CheckLogin...username:" + fullUsername + " / " + username + " simple_username_login_first:" + get("simple_username_login_first"));
		try {
			// A failure recorded within the last 10 seconds is rethrown without contacting the
			// server, so repeated bad attempts are answered from the cache until the record is
			// dropped.
			if (userCache.containsKey(username + password_md5 + "_BAD")) {
				Properties p = (Properties) userCache.get(username + password_md5 + "_BAD");
				if ((System.currentTimeMillis() - Long.parseLong(p.getProperty("t", "0"))) < 10 * 1000) {
					throw (Exception) p.get("e");
				} else {
					userCache.remove(username + password_md5 + "_BAD");
				}
			}
			// HTTP mode reads the second comma-separated ldapURL field as the URL, with
			// URL-encoded user variables. A response body of "true", trimmed and in any case,
			// means valid.
			if (get("ldapURL").toLowerCase().indexOf("http://") >= 0 || get("ldapURL").toLowerCase().indexOf("https://") >= 0) {
				password = c.decode_pass(password);
				String url = get("ldapURL").split(",")[1];
				url = replace_user_vars(url, username, password, true, null);
				URL u = new URL(url);
				HttpURLConnection urlc = (HttpURLConnection) u.openConnection();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try {
					Common.streamCopier(null, null, urlc.getInputStream(), baos, false, true, true);
				} finally {
					urlc.disconnect();
				}
				boolean ok = new String(baos.toByteArray()).trim().equalsIgnoreCase("true");
				return ok;
			} else {
				if (get("simple_username_login_first").equals("true")) {
					if (settings.getProperty("adminUsername").indexOf("@") >= 0 && username.indexOf("@") < 0)
						username += settings.getProperty("adminUsername").substring(settings.getProperty("adminUsername").indexOf("@"));
					getInitialDirContext(username, password).close();
				} else {
					// A cached successful login for the same name and password skips the bind.
					if (!userCache.containsKey(username + password_md5))
						getInitialDirContext(fullUsername, password).close();
				}
			}
		} catch (Exception e1) {
			// Any failure drops the success cache entry and records the exception with its time,
			// unless caching is off.
			userCache.remove(username + password_md5);
			msg(e1);
			Properties p = new Properties();
			p.put("e", e1);
			p.put("t", System.currentTimeMillis() + "");
			if (Integer.parseInt(get("cache_minutes")) > 0) {
				userCache.put(username + password_md5 + "_BAD", p);
			}
			// The message depends on the error text, starts as a generic one, and is stored in
			// user_info's last_ldap_error when one was given.
			String msg = "Invalid password for user " + username + " attempted to LDAP URL:" + lastGoodUrl + " error_msg:" + e1;
			if (e1.toString().indexOf("error code 49") >= 0 && e1.toString().indexOf("data 52e") >= 0) {
				msg = "ERROR:Invalid password.  LDAP server (" + lastGoodUrl + ") rejected the credentials for " + username + ".  Possibly you need to specify the domain\\username for the username notation.";
			} else if (e1.toString().indexOf("error code 49") >= 0 && e1.toString().indexOf("data 775") >= 0) {
				msg = "ERROR:Invalid account.  LDAP server (" + lastGoodUrl + ") rejected the credentials for " + username + ".  The account is locked out or disabled.";
				// A locked account may trigger an email to the account's mail address, built from
				// the LDAP_Locked_Account template with the password replaced by asterisks.
				if (settings.getProperty("notify_email_on_account_locked", "false").equals("true")) {
					String masked_password = "**************";
					Properties email_template = Common.get_email_template("LDAP_Locked_Account");
					if (email_template != null) {
						try {
							String from = ServerStatus.SG("smtp_from");
							Properties ad_user = lookupUser(username);
							if (!email_template.getProperty("emailFrom").equals("")) {
								from = replace_user_vars(email_template.getProperty("emailFrom"), username, masked_password, false, ad_user);
							}
							String email_to = "";
							if (ad_user.get("mail") != null && ad_user.get("mail") instanceof Vector && ((Vector) ad_user.get("mail")).size() > 0) {
								email_to = ((String) ((Vector) ad_user.get("mail")).get(0));
							}
							if (email_to.equals("")) {
								throw new Exception("AD user : " +username+ " - Does not have email address!");
							}
							// An address is notified at most once per notify_email_cache_timeout
							// minutes; the default of 30 gives 1,800,000 ms. An entry older than
							// that is removed so the next lock sends again.
							if (notify_email_cache_timeout.containsKey(email_to) && (System.currentTimeMillis() - Long.parseLong(notify_email_cache_timeout.getProperty(email_to,"0"))) > Long.parseLong(settings.getProperty("notify_email_cache_timeout", "30")) * 60L * 1000L) {
								notify_email_cache_timeout.remove(email_to);
							}
							if (!notify_email_cache_timeout.containsKey(email_to)) {
								notify_email_cache_timeout.put(email_to, System.currentTimeMillis() + "");

								ad_user.put("ldap_last_error", msg);
								final Properties email_info = new Properties();
								email_info.put("server", ServerStatus.SG("smtp_server"));
								email_info.put("user", ServerStatus.SG("smtp_user"));
								email_info.put("pass", ServerStatus.SG("smtp_pass"));
								email_info.put("ssl", ServerStatus.SG("smtp_ssl"));
								email_info.put("html", ServerStatus.SG("smtp_html"));
								email_info.put("from", from);

								email_info.put("to", email_to);
								email_info.put("reply_to", replace_user_vars(email_template.getProperty("emailReplyTo"), username, masked_password, false, ad_user));
								email_info.put("cc", replace_user_vars(email_template.getProperty("emailCC"), username, masked_password, false, ad_user));
								email_info.put("bcc", replace_user_vars(email_template.getProperty("emailBCC"), username, masked_password, false, ad_user));
								email_info.put("body", replace_user_vars(email_template.getProperty("emailBody"), username, masked_password, false, ad_user));
								email_info.put("subject", replace_user_vars(email_template.getProperty("emailSubject"), username, masked_password, false, ad_user));

								// The email is sent on a worker thread so the failed login is not
								// delayed.
								Worker.startWorker(new Runnable() {
									public void run() {
										ServerStatus.thisObj.sendEmail(email_info);
									}
								});
							}
						}catch(Exception e){
							msg(e);
						}
					}
				}
			} else if (e1.toString().indexOf("error code 49") >= 0 && e1.toString().indexOf("data 773") >= 0) {
				if (settings.getProperty("show_error_message", "false").equals("true") && user_info != null) {
					user_info.put("lastProxyError", "The Ldap user's password must be changed before signing in.");
				}
				msg = "ERROR:Password change required.  LDAP server (" + lastGoodUrl + ") rejected the credentials for " + username + ".  The Ldap user's password must be changed before signing in.";
			} else if (e1.toString().indexOf("error code 49") >= 0) {
				msg = "ERROR:Invalid account or password.  LDAP server (" + lastGoodUrl + ") rejected the credentials for " + username + ".";
			} else if (e1.toString().indexOf("is disabled") >= 0) {
				msg = "ERROR:Invalid account. Account is disabled.";
			}
			Common.debug(0, msg);
			if (user_info != null) {
				user_info.put("last_ldap_error", msg);
			}
			// When retrying is on and the two name forms differ, a bind is tried with the other
			// form. Success clears the failure record and returns true, and a new failure
			// propagates.
			if (get("retry_fullusername_login").equals("true") && !username.equals(fullUsername)) {
				msg("CheckLogin..." + fullUsername + " failed, checking username:" + username);
				if (get("simple_username_login_first").equals("true"))
					getInitialDirContext(fullUsername, password).close();
				else
					getInitialDirContext(username, password).close();
				if (userCache.containsKey(username + password_md5 + "_BAD"))
					userCache.remove(username + password_md5 + "_BAD");
			} else {
				// A plain credential rejection returns false, and any other error goes up to the
				// caller.
				if (e1.toString().indexOf("error code 49") >= 0)
					return false;
				throw e1;
			}
		}
		return true;
	}

	/**
	 * Replaces the username and password placeholders, URL-encoding them only when encode is true.
	 * {username_encoded} and {password_encoded} are always encoded. Then textFunctions evaluates
	 * the remaining brace expressions.
	 */
	public String replace_user_vars(String s, String username, String password, boolean encode, Properties user) {
		s = Common.replace_str(s, "{user_name}", (encode ? Common.url_encode(username) : username));
		s = Common.replace_str(s, "%user_name%", (encode ? Common.url_encode(username) : username));
		s = Common.replace_str(s, "{user}", (encode ? Common.url_encode(username) : username));
		s = Common.replace_str(s, "{username}", (encode ? Common.url_encode(username) : username));
		s = Common.replace_str(s, "{username_encoded}", Common.url_encode(username));
		s = Common.replace_str(s, "%username%", (encode ? Common.url_encode(username) : username));
		s = Common.replace_str(s, "{user_pass}", (encode ? Common.url_encode(password) : password));
		s = Common.replace_str(s, "{user_password}", (encode ? Common.url_encode(password) : password));
		s = Common.replace_str(s, "{password}", (encode ? Common.url_encode(password) : password));
		s = Common.replace_str(s, "{password_encoded}", Common.url_encode(password));
		s = Common.replace_str(s, "{pass}", (encode ? Common.url_encode(password) : password));
		// Every key of the given table becomes {user_KEY} and {user_ldap_KEY}. A Vector value is
		// joined with commas, so department [Sales, East] gives "Sales,East".
		if (user != null) {
			Enumeration keys = user.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement().toString();
				String val = "";
				if (user.get(key) instanceof Vector) {
					Vector v = (Vector) user.get(key);
					for (int x = 0; x < v.size(); x++) {
						if (x > 0)
							val += ",";
						val += v.elementAt(x).toString().trim();
					}
				} else {
					val = user.getProperty(key);
				}
				if (val != null) {
					s = Common.replace_str(s, "{user_" + key + "}", (encode ? Common.url_encode(val) : val));
					s = Common.replace_str(s, "{user_ldap_" + key + "}", (encode ? Common.url_encode(val) : val));
				}
			}
		}
		try {
			// If function evaluation throws, the error is logged and the string is returned with
			// only the plain substitutions done.
			s = com.crushftp.client.Common.textFunctions(s, "{", "}");
		} catch (Exception e) {
			msg(e);
		}
		return s;
	}

	/**
	 * Tries the URLs from lastGoodLoc onward and returns the first context that opens, leaving
	 * lastGoodLoc on that URL. In one call the URLs before the starting index are not tried. With
	 * three URLs and a start at 1, failures on 1 and 2 reset the index to 0 and throw.
	 */
	public InitialDirContext getInitialDirContext(String username, String password) throws Exception {
		InitialDirContext ctxGC = null;
		int max = get("ldapURL").split(",").length;
		msg("Found " + max + " urls.");
		if (lastGoodLoc >= max)
			lastGoodLoc = 0;
		while (lastGoodLoc < max) {
			// The thread name carries the URL while connecting, so slow connections show in thread
			// dumps. The finally block restores it.
			String original_name = Thread.currentThread().getName();
			try {
				lastGoodUrl = get("ldapURL").split(",")[lastGoodLoc];
				msg("Trying URL:" + lastGoodUrl);
				Thread.currentThread().setName(Thread.currentThread().getName() + ":" + lastGoodUrl);
				Hashtable envGC = getEnvironment(username, password);
				// Opens the connection without authentication, upgrades it with StartTLS, then
				// sets the configured method and reconnects, so the bind happens inside TLS.
				if (settings.getProperty("start_tls", "false").equals("true")) {
					Hashtable envTls = (Hashtable) envGC.clone();
					envTls.put(Context.SECURITY_AUTHENTICATION, "none"); // no bind before TLS is up
					InitialLdapContext ctx = new InitialLdapContext(envTls, null);
					try {
						// Start TLS
						StartTlsResponse tls = (StartTlsResponse) ctx.extendedOperation(new StartTlsRequest());
						tls.setHostnameVerifier(new HostnameVerifier() {
							public boolean verify(String hostname, SSLSession session) {
								return false; // only a certificate issued for the host is accepted
							}
						});
						tls.negotiate();
					} catch (Exception e) {
						msg(e);
						ctx.close();
						throw e;
					}
					// bind over TLS
					ctx.addToEnvironment(Context.SECURITY_AUTHENTICATION, envGC.get(Context.SECURITY_AUTHENTICATION));
					// reconnect is what performs the bind with the credentials from envGC.
					ctx.reconnect(null);
					return ctx;
				} else {
					ctxGC = new InitialDirContext(envGC);
					return ctxGC;
				}
			} catch (Exception e) {
				// A failure on any URL but the last moves on to the next. The last failure is
				// wrapped with a "DUPLICATE:" prefix.
				if ((lastGoodLoc + 1) < max) {
					// try the next one
				} else {
					lastGoodLoc = 0;
					Common.debug(1, e);
					throw new NamingException("DUPLICATE:" + e);
				}
			} finally {
				Thread.currentThread().setName(original_name);
			}
			lastGoodLoc++;
		}
		if (lastGoodLoc > max)
			lastGoodLoc = 0;
		return ctxGC;
	}

	/**
	 * The username is escaped before it goes into the filter. The other overloads use their
	 * argument as given, which lets searchRole pass a group DN.
	 */
	public Properties lookupUser(String username) throws Exception {
		return lookupUser(filterValue(username), null, get("searchFilter"));
	}

	/** a value for a search filter: its characters that the filter syntax uses are escaped */
	public String filterValue(String value) {
		// Backslash is replaced first so the escapes added after it are not escaped again. For
		// example, "a*b(c)" becomes "a\2ab\28c\29".
		return value.replace("\\", "\\5c").replace("*", "\\2a").replace("(", "\\28").replace(")", "\\29").replace("\0", "\\00");
	}

	public Properties lookupUser(String username, InitialDirContext ctxGC_shared) throws Exception {
		return lookupUser(username, ctxGC_shared, get("searchFilter"));
	}

	/**
	 * Searches the subtree under searchBase with an admin bind, or with the caller's context.
	 * Every attribute of the first hit is stored as a Vector, together with its DN under
	 * fullUsernamePath. Returns null when nothing matches or on any error except a disabled
	 * account.
	 */
	public Properties lookupUser(String username, InitialDirContext ctxGC_shared, String searchFilter) throws Exception {
		long start = System.currentTimeMillis();
		Properties info = null;
		InitialDirContext ctxGC = null;
		try {
			String searchLocation = settings.getProperty("searchBase");
			SearchControls searchCtls = new SearchControls();
			String returnedAtts[] = null;
			// A memberOf setting containing "?" is a filter template rather than an attribute
			// name, so it is not requested by name. The "*" still returns every user attribute.
			if (get("memberOf").indexOf("?") >= 0)
				returnedAtts = new String[]{get("homeDirectory"), "*"};
			else
				returnedAtts = new String[]{get("homeDirectory"), get("memberOf"), "*"};
			searchCtls.setReturningAttributes(returnedAtts);
			searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			// short timeouts for login requests
			searchCtls.setTimeLimit(Integer.parseInt(get("timeout", "30")) * 1000);
			// A filter containing "?" is a template; for example, "(&(objectClass=user)(uid=?))"
			// has the value put in. Otherwise "=value" is appended, so the default gives
			// "sAMAccountName=bob".
			if (searchFilter.indexOf("?") >= 0) {
				searchFilter = Common.replace_str(searchFilter, "?", username);
			} else {
				searchFilter += "=" + username;
			}
			msg("searchLocation:" + searchLocation);
			msg("searchFilter:" + searchFilter);
			// A context passed in by the caller is reused and left open. Only a context opened
			// here is closed in finally.
			if (ctxGC_shared == null)
				ctxGC = getInitialDirContext(settings.getProperty("adminUsername"), settings.getProperty("adminPassword"));
			else
				ctxGC = ctxGC_shared;
			// Look in Global Catalog using the base DN and the filter
			// Process the results
			NamingEnumeration answer = ctxGC.search(searchLocation, searchFilter, searchCtls);
			// Only the first match is used, even if the filter matches several entries.
			if (answer.hasMoreElements()) {
				SearchResult sr = (SearchResult) answer.next();
				Attributes attrs = sr.getAttributes();
				info = new Properties();
				info.put("fullUsernamePath", sr.getNameInNamespace());
				if (attrs != null) {
					Enumeration ee = attrs.getIDs();
					while (ee.hasMoreElements()) {
						String key = ee.nextElement().toString();
						// Multi-valued attributes keep every value. A single value is added on its
						// own, and a failure reading it is logged and that attribute skipped.
						if (attrs.get(key).size() > 1) {
							Vector v = (Vector) info.get(key);
							if (v == null)
								v = new Vector();
							for (int x = 0; x < attrs.get(key).size(); x++) {
								String val = attrs.get(key).get(x).toString();
								v.addElement(val);
							}
							info.put(key, v);
						} else {
							try {
								Vector v = (Vector) info.get(key);
								if (v == null)
									v = new Vector();
								v.addElement(attrs.get(key).get());
								info.put(key, v);
							} catch (Exception e) {
								msg(key + ":" + e);
							}
						}
					}
				}
				// Check if the user account is disabled, if so, throw an exception
				if (info.containsKey("userAccountControl")) {
					// Bit 2 of userAccountControl marks a disabled account. A value of 514 has the
					// bit set and throws, while 512 passes.
					Vector account = (Vector) info.get("userAccountControl");
					int userAccountControl = Integer.parseInt((String) account.get(0));
					int ACCOUNT_DISABLED = 2;// 0000 0000 0000 0010
					if ((userAccountControl & ACCOUNT_DISABLED) != 0) {
						throw new Exception("Ldap account configuration error : The given account " + username + " is disabled. userAccountControl = " + userAccountControl);
					}
				}
			}
		} catch (Exception e) {
			// If this is a disabled user raise it back
			if (e.toString().startsWith("java.lang.Exception: Ldap account configuration error :")) {
				// Only the disabled-account exception, recognized by its message prefix, reaches
				// the caller. Other errors are logged and give null.
				throw e;
			}
			msg(e);
		} finally {
			// A lookup over 10 seconds is logged with a stack dump and raises the "slow_login"
			// alert.
			if (ctxGC_shared == null && ctxGC != null)
				ctxGC.close();
			long end = System.currentTimeMillis();
			if ((end - start) > 10000) {
				String msg = "WARNING!  Slow LDAP auth..." + get("ldapURL").split(",")[lastGoodLoc] + ".  Total time:" + (end - start) + "ms. ";
				Log.log("SERVER", 0, msg);
				String result = com.crushftp.client.Common.dumpStack(msg + ServerStatus.version_info_str + ServerStatus.sub_version_info_str);
				Properties alert_info = new Properties();
				alert_info.put("alert_timeout", "0");
				alert_info.put("alert_max", "0");
				alert_info.put("alert_msg", result);
				ServerStatus.thisObj.runAlerts("slow_login", alert_info, null, null);
				Log.log("SERVER", 2, result);
			}
		}
		return info;
	}

	/**
	 * Returns the matched role lines separated by CRLF, "Any" when no roles are configured, or ""
	 * when none match. The result is cached per name and per withTemplateUsers under a "GROUPS:::"
	 * key, so the two modes are kept apart.
	 */
	public String roleCheck(String username, String ldap_roles, boolean withTemplateUsers) throws Exception {
		String roles = "";
		// A cached result counts while its age is at most cache_minutes, and an empty result is
		// cached and returned the same way.
		Properties ldapGroups = (Properties) userCache.get("GROUPS:::" + withTemplateUsers + ":::" + username);
		if (ldapGroups != null) {
			roles = ldapGroups.getProperty("roles");
			if ((new Date().getTime() - Long.parseLong(ldapGroups.getProperty("time", "0"))) <= Integer.parseInt(get("cache_minutes")) * 60000) {
				return roles;
			} else {
				roles = "";
				userCache.remove("GROUPS:::" + withTemplateUsers + ":::" + username);
			}
		}
		try {
			SearchControls searchCtls = new SearchControls();
			String returnedAtts[] = null;
			if (get("memberOf").indexOf("?") >= 0)
				returnedAtts = new String[]{get("homeDirectory"), "*"};
			else
				returnedAtts = new String[]{get("homeDirectory"), get("memberOf"), "*"};
			searchCtls.setReturningAttributes(returnedAtts);
			// only search this item
			searchCtls.setSearchScope(SearchControls.OBJECT_SCOPE);
			// Each role line is a group DN, searched with object scope, so a hit means that entry
			// itself matched the filter.
			InitialDirContext ctxGC = getInitialDirContext(settings.getProperty("adminUsername"), settings.getProperty("adminPassword"));
			String searchingFor = "";
			// searchingFor is the filter used against a group entry. With the default memberOf
			// setting "member" and a user DN it becomes "member=<escaped DN>".
			if (get("memberOf").indexOf("?") >= 0)
				searchingFor = Common.replace_str(get("memberOf"), "?", filterValue(username));
			else
				searchingFor = get("memberOf") + "=" + filterValue(username);
			if (ldap_roles.trim().equals("")) {
				roles = "Any";
			} else {
				// The preferred mode runs first. If it finds nothing and the other mode is usable,
				// the other runs and the preference is flipped for later logins.
				if (!reversePreferred) {
					if (get("allow_forward").equals("true"))
						roles = searchRole(ldap_roles, withTemplateUsers, username, searchingFor, ctxGC, searchCtls, roles, true);
					else
						roles = "";
					if (roles.trim().equals("") && get("allow_reverse").equals("true")) {
						reversePreferred = true;
						msg("Changed to reverse preferred since no roles found in forward mode.");
						roles = searchRole(ldap_roles, withTemplateUsers, username, searchingFor, ctxGC, searchCtls, roles, false);
					}
				} else {
					// Going from reverse back to forward does not check allow_forward.
					if (get("allow_reverse").equals("true"))
						roles = searchRole(ldap_roles, withTemplateUsers, username, searchingFor, ctxGC, searchCtls, roles, false);
					else
						roles = "";
					if (roles.trim().equals("")) {
						reversePreferred = false;
						msg("Changed to forward preferred since no roles found in reverse mode.");
						roles = searchRole(ldap_roles, withTemplateUsers, username, searchingFor, ctxGC, searchCtls, roles, true);
					}
				}
			}
			ctxGC.close();
		} catch (NamingException e) {
			msg(e);
			throw e;
		}
		// If the word REQUIRED appears anywhere in the configured roles, at least one matched line
		// must contain it, or the result is emptied.
		if (ldap_roles.toUpperCase().indexOf("REQUIRED") >= 0 && roles.toUpperCase().indexOf("REQUIRED") < 0) {
			roles = "";
			msg("User login failing for missing required role.");
		}
		msg("Group lookup success:" + roles);
		// The cache entry is written after the REQUIRED check, so a failed requirement is cached
		// as "".
		if (Integer.parseInt(get("cache_minutes")) > 0) {
			Properties cache = new Properties();
			cache.put("roles", roles.trim());
			cache.put("time", System.currentTimeMillis() + "");
			userCache.put("GROUPS:::" + withTemplateUsers + ":::" + username, cache);
		}
		return roles.trim();
	}

	/**
	 * Forward mode searches each group for the user, and reverse mode searches the user entry for
	 * each group. Returns the roles found, keeping the full configured line including the ":" part
	 * when withTemplateUsers is true. Errors per group are logged and that group skipped.
	 */
	public String searchRole(String ldap_roles, boolean withTemplateUsers, String username, String searchingFor, InitialDirContext ctxGC, SearchControls searchCtls, String roles, boolean forward) throws Exception {
		BufferedReader br = new BufferedReader(new StringReader(ldap_roles));
		try {
			String groupLocation = "";
			if (forward) {
				msg("Searching in forward method by looking in user for memberships:        " + username);
				int result_count = 0;
				int group_count = 0;
				while ((groupLocation = br.readLine()) != null) {
					try {
						String groupLocation2 = groupLocation;
						// The text before ":" is the group DN to search, and the text after it
						// names linked users for loadUserResult.
						if (groupLocation2.indexOf(":") >= 0)
							groupLocation2 = groupLocation2.split(":")[0].trim();
						if (!withTemplateUsers)
							groupLocation = groupLocation2;
						// Blank and wildcard lines are skipped here because getMultiRoles handles
						// the wildcard ones.
						if (groupLocation2.equals("") || groupLocation2.startsWith("*"))
							continue;
						// test for fully qualified role with escaped comma characters
						if (groupLocation2.indexOf("\\,") >= 0)
							groupLocation2 = Common.replace_str(groupLocation2, "\\,", "\\\\,");
						// Debug output only.
						msg("username:" + username);
						msg("groupLocation:|" + groupLocation2 + "|");
						msg("searchingFor:" + searchingFor);
						group_count++;
						// Direct mode looks up the group entry by distinguishedName, falling back
						// to the default search filter. A role counts when a memberOf value equals
						// the username, ignoring case.
						if (get("groupquerydirect", "false").equals("true")) {
							msg("Using LDAP groupquerydirect for " + groupLocation2 + " to find attribute " + get("memberOf") + " = " + username);
							Properties group_user = lookupUser(groupLocation2, ctxGC, "distinguishedName");
							if (group_user == null)
								group_user = lookupUser(groupLocation2, ctxGC);
							if (group_user != null && group_user.size() > 0) {
								Vector members = new Vector();
								if (group_user.get(get("memberOf")) instanceof Vector) {
									members = (Vector) group_user.get(get("memberOf"));
								} else {
									members.addElement(group_user.getProperty(get("memberOf"), ""));
								}
								msg("Found group with attribute:" + get("memberOf") + " = " + members);
								for (int x = 0; x < members.size(); x++) {
									if (members.elementAt(x).toString().equalsIgnoreCase(username)) {
										result_count++;
										roles += groupLocation + "\r\n";
										break;
									}
								}
							}
						} else {
							// Any entry returned for the group with the member filter counts as
							// membership. The attributes are only logged.
							NamingEnumeration answer = ctxGC.search(groupLocation2, searchingFor, searchCtls);
							if (answer.hasMoreElements()) {
								result_count++;
								roles += groupLocation + "\r\n";
								SearchResult sr = (SearchResult) answer.next();
								Attributes attrs = sr.getAttributes();
								if (attrs != null) {
									Enumeration ee = attrs.getIDs();
									while (ee.hasMoreElements()) {
										String key = ee.nextElement().toString();
										if (attrs.get(key).size() > 1) {
											for (int x = 0; x < attrs.get(key).size(); x++) {
												msg("groupLocation:" + groupLocation2 + ":" + key + ":" + attrs.get(key).get(x));
											}
										} else {
											msg("groupLocation:" + groupLocation2 + ":" + key + ":" + attrs.get(key).get());
										}
									}
								}
							}
						}
					} catch (Exception e) {
						msg(e);
					}
				}
				msg("Forward search found " + result_count + " results in " + group_count + " groups.");
			} else {
				// reverse method
				msg("Searching in reverse method by looking in user for memberships:        " + username);
				int group_count = 0;
				final Vector roles_f = new Vector();
				final Vector running_threads = new Vector();
				// Reverse mode starts one worker per group and collects matches in roles_f, so
				// their order follows completion order, not the configured order.
				while ((groupLocation = br.readLine()) != null) {
					String groupLocation2 = groupLocation;
					if (groupLocation2.indexOf(":") >= 0)
						groupLocation2 = groupLocation2.split(":")[0].trim();
					if (!withTemplateUsers)
						groupLocation = groupLocation2;
					final String groupLocation_f = groupLocation;
					if (groupLocation2.equals("") || groupLocation2.startsWith("*"))
						continue;
					// test for fully qualified role with escaped comma characters
					if (groupLocation2.indexOf("\\,") >= 0)
						groupLocation2 = Common.replace_str(groupLocation2, "\\,", "\\\\,");
					msg("(R)username:" + username);
					msg("(R)groupLocation:|" + groupLocation2 + "|");
					msg("(R)searchingFor:" + searchingFor);
					final String groupLocation2_f = groupLocation2;
					group_count++;
					// Each worker searches with the user's name as the base and
					// "memberOf-setting=group" as filter, which needs the caller to pass the
					// user's DN.
					Runnable r = new Runnable() {
						public void run() {
							NamingEnumeration answer = null;
							// the threads share one directory context, which is not safe for concurrent use
							synchronized (ctxGC) {
								try {
									// look up the group membership directly on the user entry
									answer = ctxGC.search(username, get("memberOf") + "=" + groupLocation2_f, searchCtls);
									if (answer != null && answer.hasMoreElements()) {
										roles_f.addElement(groupLocation_f);
										SearchResult sr = (SearchResult) answer.next();
										Attributes attrs = sr.getAttributes();
										if (attrs != null) {
											Enumeration ee = attrs.getIDs();
											while (ee.hasMoreElements()) {
												String key = ee.nextElement().toString();
												if (attrs.get(key).size() > 1) {
													for (int x = 0; x < attrs.get(key).size(); x++) {
														msg("groupLocation:" + groupLocation2_f + ":" + key + ":" + attrs.get(key).get(x));
													}
												} else {
													msg("groupLocation:" + groupLocation2_f + ":" + key + ":" + attrs.get(key).get());
												}
											}
										}
									}
								} catch (Exception e) {
									msg(e);
								} finally {
									try {
										if (answer != null)
											answer.close();
									} catch (Exception e) {
									}
									// Unregistering in finally lets the wait loop below end even
									// when a search fails.
									running_threads.remove(this);
								}
							}
						}
					};
					// New workers wait while more than 100 are registered.
					while (running_threads.size() > 100) {
						Thread.sleep(100);
					}
					running_threads.addElement(r);
					Worker.startWorker(r);
				}
				// Blocks until every worker has unregistered, polling every 100 ms.
				while (running_threads.size() > 0) {
					Thread.sleep(100);
				}
				msg("Reverse search found " + roles_f.size() + " results in " + group_count + " groups.");
				// The roles passed in are discarded, and only this search's matches are returned.
				roles = "";
				for (int x = 0; x < roles_f.size(); x++) {
					roles += roles_f.elementAt(x) + "\r\n";
				}
			}
		} catch (Exception e) {
			Log.log("SERVER", 1, e);
		}
		br.close();
		return roles;
	}

	/**
	 * Builds the JNDI environment for a bind with the given name and encoded password, using the
	 * configured auth_method. The credentials are decoded here.
	 */
	public Hashtable getEnvironment(String username, String password) {
		msg("username:   " + username);
		// lastGoodUrl is normally the single URL getInitialDirContext just selected. Before any
		// attempt it is empty and the whole ldapURL setting is used.
		String urlToUse = (lastGoodUrl.equals("") ? get("ldapURL") : lastGoodUrl).trim();
		msg("url=" + urlToUse);
		Hashtable envGC = new Hashtable();
		envGC.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		envGC.put(Context.SECURITY_AUTHENTICATION, settings.getProperty("auth_method"));
		envGC.put(Context.SECURITY_PRINCIPAL, username);
		envGC.put(Context.SECURITY_CREDENTIALS, c.decode_pass(password));
		envGC.put(Context.PROVIDER_URL, urlToUse);
		// The connect timeout is set only for URLs starting with "ldap:". "ldaps:" URLs do not
		// match this prefix.
		if (urlToUse.toUpperCase().startsWith("LDAP:"))
			envGC.put("com.sun.jndi.ldap.connect.timeout", (Integer.parseInt(get("timeout", "30")) * 1000) + "");
		// "true" and "follow" follow referrals, and any other value ignores them.
		if (get("follow_referral") != null && (!get("follow_referral").equals("true") && !get("follow_referral").equals("follow"))) {
			envGC.put(Context.REFERRAL, "ignore");
		} else {
			envGC.put(Context.REFERRAL, "follow");
		}
		// With acceptAnyCert on an ldaps URL, the server's socket factory class is used. The
		// context class loader is switched to the server's loader so JNDI can load that class.
		if (get("ldapURL").toUpperCase().indexOf("LDAPS://") >= 0 && get("acceptAnyCert", "false").equals("true")) {
			envGC.put(Context.SECURITY_PROTOCOL, "SSL");
			try {
				Thread.currentThread().setContextClassLoader(ServerStatus.classLoader);
			} catch (Exception e) {
				msg(e);
			}
			envGC.put("java.naming.ldap.factory.socket", "crushftp.handlers.SSLSocketFactoryLDAP");
		}
		return envGC;
	}

	/**
	 * Copies settings from the local account with the same username on the linked server into the
	 * user table, only for keys the user does not already have. A missing account or any error is
	 * logged and leaves the user unchanged.
	 */
	public void underLoadTemplate(Properties user, Properties info, String currentUsername) {
		try {
			Properties server_item = (Properties) info.get("server_item");
			String listen_ip_port = (server_item.getProperty("linkedServer"));
			msg("Searching for " + currentUsername + " user in server item:" + listen_ip_port);
			Properties p = null;
			try {
				p = UserTools.ut.getUser(listen_ip_port, currentUsername, false, false);
			} catch (Exception e) {
				Common.debug(2, e);
			}
			if (p != null) {
				// user exists
				Enumeration keys = p.keys();
				msg("Setting usernameTemplate's settings:" + p.size());
				while (keys.hasMoreElements()) {
					String key = keys.nextElement().toString();
					if (!user.containsKey(key))
						user.put(key, p.get(key));
				}
			} else {
				msg("Template user not found.");
			}
			msg("Underload template user complete.");
		} catch (Exception e) {
			msg(e);
		}
	}

	/**
	 * Copies every directory attribute onto the user as "ldap_" + name with its first value, and
	 * mail also into email. Then applies the non-VFS key_mappings lines. Throws when shadowExpire
	 * is "1", which blocks the login.
	 */
	public void doKeyMappings(Properties user, Properties ldapUser, String username, String password) throws Exception {
		Enumeration keys = ldapUser.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			Object o = ldapUser.get(key);
			// The first value is unwrapped up to two levels of Vector before it is stored.
			if (o != null && o instanceof Vector) {
				if (((Vector) o).size() > 0)
					o = ((Vector) o).elementAt(0);
			}
			try {
				if (o != null && o instanceof Vector) {
					if (((Vector) o).size() > 0)
						o = ((Vector) o).elementAt(0);
				}
				user.put("ldap_" + key, (o + "").trim());
				if (key.equalsIgnoreCase("mail")) {
					msg("Setting email for user to:" + o);
					user.put("email", o + "");
				}
			} catch (Exception e) {
			}
			// Only the exact value "1" blocks the login, and any other shadowExpire value is just
			// logged.
			if (key.equalsIgnoreCase("shadowExpire")) {
				if (o instanceof Vector)
					o = ((Vector) o).elementAt(0).toString().trim();
				msg("Setting max_logins for user to honor shadowExpire value:" + o);
				if (o.toString().trim().equals("1")) {
					// block login
					throw new Exception("Login blocked by shadowExpire value.");
				}
			}
		}
		// map additional attributes
		String key_mappings = settings.getProperty("key_mappings", "");
		// Lines have the form "ldapAttr:userKey" or "ldapAttr:userKey:template". "VFS" targets are
		// skipped here because loadUserResult maps them as folders.
		BufferedReader br2 = new BufferedReader(new StringReader(key_mappings));
		String data = "";
		while ((data = br2.readLine()) != null) {
			// A multi-valued attribute is joined with CRLF and trimmed, so department [Sales,
			// East] becomes "Sales\r\nEast".
			String key = data.split(":")[1].trim();
			if (key.toUpperCase().startsWith("VFS"))
				continue;
			String ldap_key = data.split(":")[0].trim();
			String val = user.getProperty("ldap_" + ldap_key, "");
			if (ldapUser.get(ldap_key) instanceof Vector) {
				Vector v = (Vector) ldapUser.get(ldap_key);
				val = "";
				for (int x = 0; x < v.size(); x++) {
					val += (v.elementAt(x) + "").trim() + "\r\n";
				}
			}
			// A third field replaces the value with a template, in which the directory attributes
			// are available as {user_KEY}.
			if (data.split(":").length > 2)
				val = replace_user_vars(data.split(":")[2], username, password, false, ldapUser);
			msg("Mapped value for " + key + " to:" + val + " from:" + ldap_key);
			user.put(key, val.trim());
		}
		br2.close();
	}

	/**
	 * Returns null for a key missing from settings.
	 */
	public String get(String key) {
		return settings.getProperty(key);
	}

	public String get(String key, String default_value) {
		return settings.getProperty(key, default_value);
	}

	/**
	 * Logs only when debug is "true", prefixed with the subItem so that several configurations can
	 * be told apart.
	 */
	public void msg(String s) {
		if (get("debug").equals("true"))
			Common.debug(0, "PelnoNo:" + settings.getProperty("subItem", "") + ":" + s);
	}

	public void msg(Exception e) {
		if (get("debug").equals("true"))
			Common.debug(0, e);
	}

	/**
	 * Registers the stored name, email and code, then reads the "E" access level. Any value of 0
	 * or below, and any exception, gives false, which turns automap off.
	 */
	public boolean isEnterprise() {
		try {
			Common common_code = new Common();
			String name = ServerStatus.SG("registration_name");
			String email = ServerStatus.SG("registration_email");
			String code = ServerStatus.SG("registration_code");
			common_code.register(name, email, code);
			int enterpriseLevel = Integer.parseInt(common_code.getRegistrationAccess("E", ServerStatus.SG("registration_code")));
			if (enterpriseLevel <= 0) {
				throw new Exception("Not enterprise:" + enterpriseLevel);
			}
			return true;
		} catch (Exception ee) {
			Common.debug(0, ee);
			return false;
		}
	}
}

/*
 * Drives the PelnoNo plug-in's Start against the shared test directory. Each test builds settings
 * from the plug-in's defaults pointed at that directory, logs in through run, and checks the
 * action and other keys the plug-in writes back into the info. Tests change the settings object
 * handed to setSettings in place, and the assertions show the plug-in reading those changes on its
 * next call. Role changes go through roles or fresh, which build a new plug-in because role
 * lookups are cached per user. Directory entries, the default SSLContext and System.out are
 * restored in finally blocks or in restore.
 */
package PelnoNo;

import static PelnoNo.Directory.ALICE;
import static PelnoNo.Directory.login;
import static PelnoNo.Directory.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Properties;
import java.util.Vector;

import javax.naming.NamingException;
import javax.net.ssl.SSLContext;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartTest {
	/**
	 * A group alice belongs to in the directory data, as testSearchRole shows. Sales is a group
	 * that does not list her.
	 */
	static final String STAFF = "CN=Staff,OU=Groups,DC=example,DC=com";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * fresh replaces this field, so helpers read the field each time rather than keeping their own
	 * reference.
	 */
	Start plugin = new Start();
	Properties settings;
	File home;

	@Before
	public void setUp() throws Exception {
		// The plug-in's own defaults are the base, with the directory's URL and admin account put
		// over them.
		settings = Directory.settings(plugin.getDefaults());
		settings.put("createHomeDirectory", "true");
		plugin.setSettings(settings);
		// home is only named here, not created, so the first test can assert that the plug-in made
		// it because createHomeDirectory is on. Each test gets a new temporary folder, and
		// homeDirectory is rewritten to match it.
		home = new File(tmp.getRoot(), "alice");
		set(ALICE, "homeDirectory", home.getPath());
	}

	/**
	 * cachedLoginsAndRememberedFailedBinds changes alice's password in the shared directory.
	 * Setting it back keeps the alice123 logins in the other tests valid.
	 */
	@After
	public void restore() throws Exception {
		set(ALICE, "userPassword", "alice123");
	}

	Properties run(String username, String password) {
		Properties info = login(username, password);
		plugin.run(info);
		return info;
	}

	boolean ok(String username, String password) {
		// A refused login leaves action as login, so only the value success counts as a pass.
		return run(username, password).getProperty("action").equals("success");
	}

	Properties permissions(Properties info) {
		return (Properties) info.get("permissions");
	}

	@Test
	public void loginGivesUserHomeFolderAndPrivileges() {
		Properties info = run("alice", "alice123");
		assertEquals("success", info.getProperty("action"));
		Properties user = (Properties) info.get("user");
		assertEquals("alice", user.getProperty("username"));
		assertEquals("alice@example.com", user.getProperty("email"));
		assertEquals("Sales", user.getProperty("ldap_department"));
		Properties item = (Properties) ((Vector) info.get("VFSItems")).get(0);
		assertEquals("alice", item.getProperty("name"));
		// The VFS item points at the home path as a file URL with a trailing slash.
		assertEquals("file://" + home.getPath() + "/", ((Properties) ((Vector) item.get("data")).get(0)).getProperty("url"));
		assertTrue(home.isDirectory());
		// Permissions are keyed by the upper-cased VFS path, /ALICE/ for the item named alice, and
		// take the privs default.
		assertEquals(settings.getProperty("privs"), permissions(info).getProperty("/ALICE/"));
	}

	@Test
	public void aCommaInTheUsersNameKeepsTheirRoles() throws Exception {
		// The backslash escapes the comma inside the CN, so the member value carries a comma that
		// is not an RDN separator. The login passes only if the role lookup still matches that
		// member.
		String dave = "CN=Doe\\, Dave,OU=Users,DC=example,DC=com";
		Directory.ds.add("dn: " + dave, "objectClass: user", "sAMAccountName: dave", "userPassword: dave123", "homeDirectory: " + new File(tmp.getRoot(), "dave"));
		Directory.ds.modify(STAFF, new Modification(ModificationType.ADD, "member", dave));
		try {
			roles(STAFF);
			assertTrue(ok("dave", "dave123"));
		} finally {
			// The member is removed before the entry is deleted, so that STAFF no longer refers to
			// it and the shared directory is left as it was.
			Directory.ds.modify(STAFF, new Modification(ModificationType.DELETE, "member", dave));
			Directory.ds.delete(dave);
		}
	}

	@Test
	public void loginRefusedForBadUsersAndExcludedConnections() throws Exception {
		assertFalse(ok("alice", "wrong"));
		assertFalse(ok("nobody", "alice123"));
		assertFalse(ok("carol", "carol123"));
		// The filter is a comma list of wildcard patterns. alice matches neither b* nor c*, so she
		// is refused.
		settings.put("username_filter", "b*,c*");
		assertFalse(ok("alice", "alice123"));
		// a?ice matches alice, with ? standing for one character, so the next refusal comes from
		// the connection group alone.
		settings.put("username_filter", "a?ice");
		settings.put("user_connection_groups", "OtherUsers");
		assertFalse(ok("alice", "alice123"));
		settings.put("user_connection_groups", "MainUsers");
		// A specific server item that differs from the login's is refused, and All accepts any.
		settings.put("server_item", "127.0.0.1_2121");
		assertFalse(ok("alice", "alice123"));
		settings.put("server_item", "All");
		assertTrue(ok("alice", "alice123"));
	}

	/**
	 * Runs r on its own thread because the plug-in's dialog blocks until it is dismissed. It polls
	 * 100 times at 100 ms, about ten seconds, for a showing JDialog, presses OK through its option
	 * pane on the event thread and returns the shown message. It needs a display, and if no dialog
	 * appears it fails.
	 */
	static String dialogMessage(Runnable r) throws Exception {
		Thread t = new Thread(r);
		t.start();
		for (int x = 0; x < 100; x++) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) {
					final JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
					// Waits up to five seconds for the plug-in's method to return once the dialog
					// has closed.
					t.join(5000);
					assertFalse(w.isShowing());
					return "" + pane.getMessage();
				}
			Thread.sleep(100);
		}
		fail("no dialog");
		return null;
	}

	@Test
	public void testSettingsShowsTheBindResultInADialog() throws Exception {
		assertEquals("Success!", dialogMessage(plugin::testSettings));
		settings.put("adminPassword", "wrong");
		assertEquals("Failure.", dialogMessage(plugin::testSettings));
		settings.put("adminPassword", "secret");
		// Port 1 on loopback is expected to refuse the connection. The dialog then shows the
		// exception, and its class name is checked, rather than Failure.
		settings.put("ldapURL", "ldap://127.0.0.1:1/");
		assertTrue(dialogMessage(plugin::testSettings).contains("CommunicationException"));
	}

	/**
	 * Takes the arguments in pairs as key and value, so an odd count throws
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	Properties p(String... keyValues) {
		Properties p = new Properties();
		for (int x = 0; x < keyValues.length; x += 2)
			p.put(keyValues[x], keyValues[x + 1]);
		return p;
	}

	@Test
	public void testSearchFindsTheUsersDn() {
		// Two spaces follow Success!, and then Found: comes straight before the DN with no space.
		assertEquals("Success!  Found:" + ALICE, plugin.testSearch(p("username", "alice")));
		assertTrue(plugin.testSearch(p("username", "zed")).startsWith("No match was found"));
	}

	@Test
	public void testSearchRoleListsTheMatchingRoleLines() throws Exception {
		assertEquals("No roles have been specified.", plugin.testSearchRole(p("username", "alice")));
		// Role lines are CRLF-separated, each a group DN, a colon and a VFS name. The answer lists
		// only the DNs of groups that contain alice, without their suffix, so Sales is dropped.
		settings.put("ldap_roles", "CN=Sales,OU=Groups,DC=example,DC=com:shared\r\nCN=Staff,OU=Groups,DC=example,DC=com:shared");
		assertEquals("Success!  Found " + ALICE + " in the specified roles:\r\n\r\nCN=Staff,OU=Groups,DC=example,DC=com", plugin.testSearchRole(p("username", "alice")));
		// With only Sales configured, alice is found but in no role, and the plug-in reports that
		// as Failure!.
		roles("CN=Sales,OU=Groups,DC=example,DC=com");
		assertTrue(plugin.testSearchRole(p("username", "alice")).startsWith("Failure!  Found " + ALICE));
		assertTrue(plugin.testSearchRole(p("username", "zed")).startsWith("No match was found"));
	}

	@Test
	public void testBrowseTreeListsTheDnsUnderAPath() {
		String tree = plugin.testBrowseTree(p("path", "OU=Groups,DC=example,DC=com"));
		// Entries are each followed by :::, and split drops the trailing empty part, so a length
		// of 3 means three entries under OU=Groups.
		assertEquals(3, tree.split(":::").length);
		assertTrue(tree, tree.contains("CN=Staff,OU=Groups,DC=example,DC=com:::") && tree.endsWith(":::"));
		// A missing base comes back as ERROR: plus the naming exception and is not thrown.
		assertTrue(plugin.testBrowseTree(p("path", "OU=Nope,DC=example,DC=com")).startsWith("ERROR:javax.naming.NameNotFoundException"));
	}

	@Test
	public void testLoginAnswersSuccessFailureOrError() {
		assertEquals("Success.", plugin.testLogin(p("username", ALICE, "password", "alice123")));
		assertEquals("Failure.", plugin.testLogin(p("username", ALICE, "password", "wrong")));
		// The plain name alice is not a DN, so the plug-in answers with an invalid-name error
		// wrapped in a NamingException whose message starts DUPLICATE:.
		assertTrue(plugin.testLogin(p("username", "alice", "password", "alice123")).startsWith("ERROR:javax.naming.NamingException: DUPLICATE:javax.naming.InvalidNameException"));
	}

	@Test
	public void testLoginReportEndsInOverallSuccess() throws Exception {
		// The report comes back URL-encoded, and its last line carries the overall result.
		String report = URLDecoder.decode(plugin.testLoginReport(p("username", "alice", "password", "alice123")), "UTF-8");
		assertTrue(report, report.endsWith("<b>Overall success: true</b><br/>"));
		report = URLDecoder.decode(plugin.testLoginReport(p("username", "zed", "password", "x")), "UTF-8");
		assertTrue(report, report.endsWith("<b>Overall success: false</b><br/>"));
	}

	/** a new plug-in on the same settings: its caches and last good URL start empty */
	void fresh() throws Exception {
		plugin = new Start();
		plugin.setSettings(settings);
	}

	/** the role lookups are cached per user, so a new role setting starts on a new plug-in */
	void roles(String ldap_roles) throws Exception {
		// The setting is put before fresh, so the new plug-in starts with the new role lines and
		// no cached lookups.
		settings.put("ldap_roles", ldap_roles);
		fresh();
	}

	@Test
	public void rolesAreFoundForwardOrReverseAndLinkLocalUsers() throws Exception {
		settings.put("ldap_roles", "CN=Staff,OU=Groups,DC=example,DC=com:shared");
		settings.put("allow_reverse", "false");
		// With allow_reverse off, the group STAFF is searched for alice, and the match links the
		// VFS name after the colon.
		Properties info = run("alice", "alice123");
		assertEquals("success", info.getProperty("action"));
		// linked_vfs is a list holding that VFS name.
		assertEquals("[shared]", "" + info.get("linked_vfs"));
		roles("CN=Sales,OU=Groups,DC=example,DC=com:shared");
		// Sales does not list alice, so with Sales as the only role line the login is refused.
		assertFalse(ok("alice", "alice123"));
		// reverse: the group is looked up in the user's own memberOf
		settings.put("memberOf", "memberOf");
		roles("CN=Staff,OU=Groups,DC=example,DC=com");
		// The login is refused until allow_reverse is set, so naming memberOf alone does not
		// enable the lookup in the user's entry.
		assertFalse(ok("alice", "alice123"));
		settings.put("allow_reverse", "true");
		// fresh, because the refused lookup above is cached for alice.
		fresh();
		assertTrue(ok("alice", "alice123"));
		settings.put("allow_reverse", "false");
		// With multi-role lookup a role line may be a wildcard DN. *,OU=Groups matches one of
		// alice's groups, where Sales alone does not.
		settings.put("user_multi_role_lookup", "true");
		roles("CN=Sales,OU=Groups,DC=example,DC=com");
		assertFalse(ok("alice", "alice123"));
		roles("*,OU=Groups,DC=example,DC=com");
		assertTrue(ok("alice", "alice123"));
		// a directory that is down is reported, and not remembered as no roles
		settings.put("memberOf", "member");
		fresh();
		settings.put("ldapURL", "ldap://127.0.0.1:1/");
		try {
			plugin.roleCheck(ALICE, STAFF, true);
			fail("no error");
		} catch (NamingException e) {
		}
		settings.put("ldapURL", Directory.url("ldap"));
		// The second call finds STAFF with the same plug-in, which shows the failed call above
		// left no cached empty result.
		assertEquals(STAFF, plugin.roleCheck(ALICE, STAFF, true));
	}

	@Test
	public void requiredDisabledAndAutomapRoles() throws Exception {
		roles("CN=Staff,OU=Groups,DC=example,DC=com:REQUIRED");
		// alice is in Staff, so the REQUIRED group is met.
		assertTrue(ok("alice", "alice123"));
		roles("CN=Sales,OU=Groups,DC=example,DC=com:REQUIRED\r\nCN=Staff,OU=Groups,DC=example,DC=com:shared");
		// A REQUIRED group she is not in refuses the login even though another line matches.
		assertFalse(ok("alice", "alice123"));
		roles("CN=Staff,OU=Groups,DC=example,DC=com:DISABLED");
		Properties info = run("alice", "alice123");
		assertEquals("login", info.getProperty("action"));
		// A DISABLED group leaves the action at login and marks nagative_role true.
		assertEquals("true", info.getProperty("nagative_role"));
		// automap needs the enterprise licence, which is refused: nothing is mapped, the login goes on
		roles("automap");
		info = run("alice", "alice123");
		assertEquals("success", info.getProperty("action"));
		assertNull(info.get("linked_vfs"));
	}

	@Test
	public void additionalPathsAndKeyMappingsAddFoldersAndKeys() throws Exception {
		File depts = tmp.newFolder("depts");
		settings.put("additional_paths", "docs:(read)(view)");
		// key_mappings lines are either attribute:key, copying department into the user's dept, or
		// attribute:VFS:path;privs;name;create, where {val} becomes the value Sales and create
		// makes the folder.
		settings.put("key_mappings", "department:dept\r\ndepartment:VFS:" + depts + "/{val};(read);Dept;create");
		Properties info = run("alice", "alice123");
		assertTrue(new File(home, "docs").isDirectory());
		assertEquals("(read)(view)", permissions(info).getProperty("/ALICE/DOCS/"));
		assertEquals("Sales", ((Properties) info.get("user")).getProperty("dept"));
		assertTrue(new File(depts, "Sales").isDirectory());
		// Index 1, because the home folder stays first and the mapped folder follows it.
		Properties item = (Properties) ((Vector) info.get("VFSItems")).get(1);
		assertEquals("Dept", item.getProperty("name"));
		assertTrue(((Properties) ((Vector) item.get("data")).get(0)).getProperty("url").startsWith("file://" + depts + "/Sales/"));
		// The permission key is the mapped item's name upper-cased.
		assertEquals("(read)", permissions(info).getProperty("/DEPT/"));
	}

	@Test
	public void localUserSettingsAuthenticationOnlyAndCreateLocalUser() {
		settings.put("load_local_user_settings", "true");
		Properties info = run("alice", "alice123");
		// The test expects max_logins 3 from the local user's settings once
		// load_local_user_settings is on.
		assertEquals("3", ((Properties) info.get("user")).getProperty("max_logins"));
		settings.put("authenticationOnly", "true");
		info = login("alice", "alice123");
		info.put("authenticationOnlyExists", "false");
		// With authenticationOnly on, only the password is checked, and the login succeeds only
		// when the info says a local user exists. No VFS items are added.
		plugin.run(info);
		assertEquals("login", info.getProperty("action"));
		info.put("authenticationOnlyExists", "true");
		plugin.run(info);
		assertEquals("success", info.getProperty("action"));
		assertNull(info.get("VFSItems"));
		settings.put("authenticationOnly", "false");
		settings.put("create_local_user", "true");
		settings.put("create_local_user_template", "default");
		info = run("alice", "alice123");
		// create_local_user and its template are copied into the info, and
		// load_local_user_settings is turned on with them.
		assertEquals("true", info.getProperty("create_local_user"));
		assertEquals("default", info.getProperty("create_local_user_template"));
		assertEquals("true", info.getProperty("load_local_user_settings"));
	}

	@Test
	public void aclPermissionsTakeGroupsFromTheCommand() {
		settings.put("acl_permissions", "true");
		settings.put("acl_groups_command", "CMD /C echo Staff");
		Properties permissions = permissions(run("alice", "alice123"));
		assertEquals("true", permissions.getProperty("acl_permissions"));
		// The command's output, Staff, is added as a group after the user and BUILTIN\USERS. Every
		// name is upper-cased, and the local names take the LOCAL\ prefix.
		assertEquals("[LOCAL\\ALICE, BUILTIN\\USERS, LOCAL\\STAFF]", "" + permissions.get("acl_group_memberships"));
	}

	@Test
	public void cachedLoginsAndRememberedFailedBinds() throws Exception {
		// The first success is cached, so the old password still works after the directory
		// changes. The failed bind with changed2 is remembered, so it keeps failing after the
		// directory accepts it. With cache_minutes 0, alice123 goes to the directory and is
		// refused.
		assertTrue(ok("alice", "alice123"));
		set(ALICE, "userPassword", "changed");
		assertTrue(ok("alice", "alice123"));
		assertFalse(ok("alice", "changed2"));
		set(ALICE, "userPassword", "changed2");
		assertFalse(ok("alice", "changed2"));
		settings.put("cache_minutes", "0");
		assertFalse(ok("alice", "alice123"));
	}

	@Test
	public void connectionsToSeveralUrlsHttpLdapsAndStartTls() throws Exception {
		// The URLs are comma-separated, and the one on port 1 does not stop the login at the next
		// URL.
		settings.put("ldapURL", "ldap://127.0.0.1:1/," + Directory.url("ldap"));
		assertTrue(ok("alice", "alice123"));
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/check", exchange -> {
			// The handler answers true only for the exact raw query u=alice&p=by%20http. The
			// plug-in must therefore URL-encode the password into {password}, with a space as %20.
			byte[] answer = ("" + exchange.getRequestURI().getRawQuery().equals("u=alice&p=by%20http")).getBytes();
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		http.start();
		try {
			// fresh clears the remembered last good URL from the login above.
			fresh();
			settings.put("ldapURL", Directory.url("ldap") + ",http://127.0.0.1:" + http.getAddress().getPort() + "/check?u={username}&p={password}");
			assertTrue(ok("alice", "by http"));
			assertFalse(ok("alice", "alice123"));
		} finally {
			http.stop(0);
		}
		settings.put("ldapURL", Directory.url("ldaps"));
		// The ldaps certificate is self-signed and not trusted by default, so the login fails
		// until acceptAnyCert is set.
		assertFalse(ok("alice", "alice123"));
		settings.put("acceptAnyCert", "true");
		assertTrue(ok("alice", "alice123"));
		// StartTLS, with the directory's certificate (for 127.0.0.1) trusted
		settings.put("acceptAnyCert", "false");
		settings.put("start_tls", "true");
		SSLContext platform = SSLContext.getDefault();
		// The JVM default context is replaced by one that trusts the directory's certificate. It
		// is global, so the original is put back in finally.
		SSLContext.setDefault(Directory.trusting);
		try {
			fresh();
			settings.put("ldapURL", Directory.url("ldap"));
			// With tlsOnly set the directory refuses binds and searches not made over TLS, so a
			// success shows that StartTLS took place.
			Directory.tlsOnly = true;
			assertTrue(ok("alice", "alice123"));
			assertFalse(ok("alice", "wrong"));
			Directory.tlsOnly = false;
			fresh();
			settings.put("ldapURL", Directory.url("ldap").replace("127.0.0.1", "localhost"));
			// localhost is not a name the certificate carries, so the hostname check fails this
			// StartTLS login.
			assertFalse(ok("alice", "alice123"));
		} finally {
			Directory.tlsOnly = false;
			SSLContext.setDefault(platform);
		}
	}

	@Test
	public void lockedAccountSetsTheErrorAndMailsTheUserOnce() throws Exception {
		settings.put("notify_email_on_account_locked", "true");
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The mail shows up as a MAIL to= line printed to standard output, so System.out is
		// captured.
		System.setOut(new PrintStream(log, true));
		try {
			Properties info = run("bob", "bob123");
			assertEquals("login", info.getProperty("action"));
			assertTrue(((Properties) info.get("user_info")).getProperty("last_ldap_error").startsWith("ERROR:Invalid account.  LDAP server"));
			// A second locked login, so the count below can show that it sends no second mail.
			run("bob", "bob123");
			// Waits a second for any mail output before System.out is restored.
			Thread.sleep(1000);
		} finally {
			System.setOut(out);
		}
		// The -1 limit keeps empty parts, so 2 pieces means exactly one MAIL to= line in the log.
		String[] mails = log.toString().split("MAIL to=", -1);
		assertEquals(2, mails.length);
		assertTrue(mails[1], mails[1].startsWith("bob@example.com subject=Account bob is locked body=Your account bob (bob@example.com) is locked out: ERROR:Invalid account."));
	}
}

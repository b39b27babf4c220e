/*
 * Tests the WelvaNix plug-in against the same in-memory directory through a subclass whose
 * isEnterprise answers true. Most logins arrive with an SSO token built by sso, which puts user, a
 * timestamp in seconds, and an auth md5 over the timestamp, abc123 and the user into the login's
 * request. Folder permissions are tested by setting POSIX permission bits on temporary folders
 * with chmod and reading what the plug-in derives from them. Nested roles are tested through
 * getRoles, and SAML groups arrive as a list in the info.
 */
package WelvaNix;

import static PelnoNo.Directory.ALICE;
import static PelnoNo.Directory.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import PelnoNo.Directory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;
import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartTest {
	/** the test's own way past the enterprise licence check, which the server's stand-in always refuses */
	static class Licensed extends Start {
		public boolean isEnterprise() {
			return true;
		}
	}

	static final String STAFF = "CN=Staff,OU=Groups,DC=example,DC=com";
	static final String EVERYONE = "CN=Everyone,OU=Groups,DC=example,DC=com";
	static final String READ = "(read)(resume)(view)(slideshow)";
	/**
	 * The account that runs the tests and so owns the temporary folders. It stands for a user with
	 * owner rights in the ACL tests.
	 */
	static final String OWNER = System.getProperty("user.name");
	/** the SSO tokens' timestamp: seconds since 1970 */
	static final String NOW = "" + System.currentTimeMillis() / 1000;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Licensed rather than Start, so the enterprise check passes.
	 */
	Start plugin = new Licensed();
	Properties settings;
	File home;

	@Before
	public void setUp() throws Exception {
		settings = Directory.settings(plugin.getDefaults());
		// EXAMPLE becomes the prefix of the user's ACL group name, as in EXAMPLE\alice.
		settings.put("domain", "EXAMPLE");
		plugin.setSettings(settings);
		home = tmp.newFolder("alice");
		// Others get read and execute, which the ACL tests expect to become read-only rights for
		// BUILTIN\Users.
		chmod(home, "rwxr-xr-x");
		Directory.set(ALICE, "homeDirectory", home.getPath());
	}

	static void chmod(File f, String mode) throws Exception {
		Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString(mode));
	}

	/** a login that arrives with the SSO token for user */
	Properties sso(String user, String password, String timestamp) throws Exception {
		Properties info = login(user, password);
		Properties request = (Properties) ((Properties) info.get("user_info")).get("request");
		request.put("user", user);
		request.put("timestamp", timestamp);
		// The plug-in's own md5 is used, so the hash matches what validateSSO computes from the
		// same fields.
		request.put("auth", plugin.md5(timestamp + "abc123" + user));
		return info;
	}

	Properties run(Properties info) {
		plugin.run(info);
		return info;
	}

	@Test
	public void ssoLoginGivesHomeFolderWithAclPermissionsAndCachesThem() throws Exception {
		Properties info = run(sso("alice", "none", NOW));
		assertEquals("success", info.getProperty("action"));
		assertEquals("alice@example.com", ((Properties) info.get("user")).getProperty("ldap_mail"));
		assertEquals("alice", ((Properties) ((Vector) info.get("VFSItems")).get(0)).getProperty("name"));
		Properties permissions = (Properties) info.get("permissions");
		// alice does not own the folder, so she gets only the others' read rights plus share and
		// slideshow.
		assertEquals(READ + "(share)(slideshow)", permissions.getProperty("/ALICE/"));
		assertEquals("[EXAMPLE\\alice, BUILTIN\\Users]", "" + permissions.get("acl_group_memberships"));
		chmod(home, "rwx------");
		info = run(sso("alice", "none", NOW));
		assertEquals("success", info.getProperty("action"));
		// After chmod removes the others' rights, the same permissions come back, so they are
		// taken from the first login's cache.
		assertEquals(permissions, info.get("permissions"));
		// without the enterprise licence nothing logs in
		Start unlicensed = new Start();
		unlicensed.setSettings(settings);
		info = sso("alice", "alice123", NOW);
		unlicensed.run(info);
		assertEquals("login", info.getProperty("action"));
	}

	@Test
	public void badTokenNeedsThePasswordAndSsoUniIsRedirected() throws Exception {
		Properties info = sso("alice", "wrong", NOW);
		((Properties) ((Properties) info.get("user_info")).get("request")).put("timestamp", NOW + "9");
		assertEquals("login", run(info).getProperty("action"));
		settings.put("sso_url", "https://sso.example.com/login?app=crush");
		settings.put("return_url", "https://files.example.com/");
		info = run(login("SSO_UNI", "none"));
		assertEquals("login", info.getProperty("action"));
		String path = "https://files.example.com/?u=SSO_UNI&p=none";
		// For the username SSO_UNI, the plug-in sets redirect_url instead of logging in. The
		// return URL carries u and p, is Base64-encoded and then URL-encoded as path, and is
		// signed by the lower-case md5 of path plus abc123.
		assertEquals("https://sso.example.com/login?app=crush&path=" + java.net.URLEncoder.encode(java.util.Base64.getEncoder().encodeToString(path.getBytes()), "UTF-8") + "&auth=" + plugin.md5(path + "abc123").toLowerCase(), info.getProperty("redirect_url"));
	}

	@Test
	public void validateSsoTakesTheUsernameFromTheToken() throws Exception {
		Properties info = sso("alice", "x", NOW);
		info.put("username", "someone");
		assertTrue(plugin.validateSSO(info));
		// validateSSO replaces username with the token's user.
		assertEquals("alice", info.getProperty("username"));
		((Properties) ((Properties) info.get("user_info")).get("request")).put("user", "bob");
		assertFalse(plugin.validateSSO(info));
		// a token from ten minutes ago is not taken again
		assertFalse(plugin.validateSSO(sso("alice", "x", "" + (Long.parseLong(NOW) - 600))));
	}

	@Test
	public void disabledRolesAutomapAndRemoteHomeFolders() throws Exception {
		settings.put("ldap_roles", STAFF + ":DISABLED");
		assertEquals("login", run(sso("alice", "x", NOW)).getProperty("action"));
		// automap, for a user with no memberships: the home folder is still given
		plugin = new Licensed();
		plugin.setSettings(settings);
		settings.put("ldap_roles", "automap");
		Properties info = run(sso("alice", "x", NOW));
		assertEquals("success", info.getProperty("action"));
		assertEquals("alice", ((Properties) ((Vector) info.get("VFSItems")).get(0)).getProperty("name"));
		// a home folder on another server
		plugin = new Licensed();
		plugin.setSettings(settings);
		settings.put("ldap_roles", "");
		// A URL home directory is used unchanged as the VFS url.
		Directory.set(ALICE, "homeDirectory", "ftp://files.example.com/homes/alice/");
		info = run(sso("alice", "x", NOW));
		assertEquals("success", info.getProperty("action"));
		assertEquals("ftp://files.example.com/homes/alice/", ((Properties) ((Vector) ((Properties) ((Vector) info.get("VFSItems")).get(0)).get("data")).get(0)).getProperty("url"));
	}

	@Test
	public void authenticationOnlyNeedsTheLocalUserOrCreatesIt() throws Exception {
		settings.put("authenticationOnly", "true");
		Properties info = run(sso("alice", "x", NOW));
		assertEquals("success", info.getProperty("action"));
		// With authenticationOnly on, the plug-in itself sets authenticationOnlyExists to true for
		// alice.
		assertEquals("true", info.getProperty("authenticationOnlyExists"));
		assertNull(info.get("VFSItems"));
		assertEquals("login", run(sso("zed", "x", NOW)).getProperty("action"));
		settings.put("create_local_user", "true");
		settings.put("create_local_user_template", "default");
		info = run(sso("zed", "x", NOW));
		assertEquals("success", info.getProperty("action"));
		assertEquals("default", info.getProperty("create_local_user_template"));
		// zed is refused until create_local_user is set, which adds the template and an empty
		// template task to the info.
		assertEquals("", info.getProperty("create_local_user_template_task"));
	}

	@Test
	public void samlGroupsMapRolesAndTheHomeFolder() throws Exception {
		settings.put("cache_minutes", "-1");
		settings.put("saml_provider_url", "https://idp.example.com/");
		// With a SAML provider, roles come from saml_groups in the info, so Staff links shared.
		settings.put("ldap_roles", "Staff:shared");
		settings.put("useLocalDirectory", "true");
		// With useLocalDirectory on, the home folder is made under UserHome, and its permissions
		// are privs with no ACL flag.
		settings.put("UserHome", tmp.getRoot().getPath() + "/saml/");
		Properties info = sso("alice", "x", NOW);
		info.put("saml_groups", new Vector<String>(java.util.Arrays.asList("Staff", "Users")));
		run(info);
		assertEquals("success", info.getProperty("action"));
		assertEquals("[shared]", "" + info.get("linked_vfs"));
		assertTrue(new File(tmp.getRoot(), "saml/alice").isDirectory());
		Properties permissions = (Properties) info.get("permissions");
		assertEquals(settings.getProperty("privs"), permissions.getProperty("/ALICE/"));
		assertNull(permissions.get("acl_permissions"));
		info = sso("alice", "x", NOW);
		info.put("saml_groups", new Vector<String>(java.util.Arrays.asList("Users")));
		// With only Users in the SAML groups, the test expects the login to be refused.
		assertEquals("login", run(info).getProperty("action"));
	}

	@Test
	public void nestedRolesFollowGroupsOfGroups() throws Exception {
		Properties roles = plugin.getRoles(ALICE, EVERYONE + ":shared\r\nCN=Sales,OU=Groups,DC=example,DC=com", new Properties());
		// Memberships climb from alice through Staff to Everyone, and only the role lines they
		// match are kept, each ending in CRLF.
		assertEquals("[" + ALICE + ", " + STAFF + ", " + EVERYONE + "]", "" + roles.get("memberships"));
		assertEquals(EVERYONE + ":shared\r\n", roles.getProperty("roles"));
		// Sales gives roleCheck no roles= part.
		assertFalse(plugin.roleCheck(ALICE, "CN=Sales,OU=Groups,DC=example,DC=com").contains("roles="));
	}

	@Test
	public void aclPermissionsFollowTheFoldersPermissionBits() throws Exception {
		Properties ldapUser = new Properties();
		Properties permissions = new Properties();
		permissions.put("acl_group_memberships", new Vector<String>(java.util.Arrays.asList("BUILTIN\\Users")));
		// accesschk: with others at r-x, a BUILTIN\Users member gets read rights plus share and
		// slideshow.
		plugin.getAclPermissions_accesschk(ldapUser, permissions, home.getPath(), "EXAMPLE");
		assertEquals(READ + "(share)(slideshow)", permissions.getProperty("/ALICE/"));
		permissions.put("acl_group_memberships", new Vector<String>(java.util.Arrays.asList("EXAMPLE\\" + OWNER)));
		// A name made from the domain and the folder's owner gets full rights.
		plugin.getAclPermissions_accesschk(ldapUser, permissions, home.getPath(), "EXAMPLE");
		assertEquals("(read)(rename)(resume)(view)(write)(makedir)(slideshow)(delete)(deletedir)(share)(slideshow)", permissions.getProperty("/ALICE/"));
		chmod(home, "rwx------");
		permissions.put("acl_group_memberships", new Vector<String>(java.util.Arrays.asList("BUILTIN\\Users")));
		plugin.getAclPermissions_accesschk(ldapUser, permissions, home.getPath(), "EXAMPLE");
		// With the others' bits cleared, a BUILTIN\Users member gets (invisible).
		assertEquals("(invisible)", permissions.getProperty("/ALICE/"));
		// icacls, with the memberships of the nested role lookup
		chmod(home, "rwxr-xr-x");
		File sub = new File(home, "sub");
		sub.mkdir();
		chmod(sub, "r-xr-x---");
		ldapUser = plugin.getRoles(ALICE, STAFF, new Properties());
		ldapUser.put("username", OWNER);
		// icacls takes the username from ldapUser and its memberships from getRoles. OWNER gets
		// write rights on home and read rights on sub, whose owner bits are r-x.
		permissions = plugin.getAclPermissions_icacls(ldapUser, new Properties(), home.getPath(), "EXAMPLE");
		assertEquals("(read)(resume)(view)(write)(makedir)(delete)(deletedir)(share)(slideshow)", permissions.getProperty("/ALICE/"));
		assertEquals("(read)(resume)(view)(share)(slideshow)", permissions.getProperty("/ALICE/SUB/"));
		ldapUser = plugin.getRoles(ALICE, STAFF, new Properties());
		ldapUser.put("username", "alice");
		permissions = plugin.getAclPermissions_icacls(ldapUser, new Properties(), home.getPath(), "EXAMPLE");
		// The test expects (invisible) for alice, who does not own the folder.
		assertEquals("(invisible)", permissions.getProperty("/ALICE/"));
	}
}

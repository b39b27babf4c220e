/*
 * Starts one in-memory LDAP directory for the tests, lazily and at most once per JVM, and gives
 * the tests its URLs, plug-in settings that point at it, and login info shaped as the server
 * passes it. start must have run before url or set, since both read ds, and settings calls start
 * itself. The interceptor reads the static tlsOnly flag on each simple bind and search, so a test
 * that flips the flag changes the next request's outcome without restarting the server.
 */
package PelnoNo;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.LDAPListenerClientConnection;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.util.NullOutputStream;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;
import com.unboundid.util.ssl.TrustStoreTrustManager;
import com.unboundid.util.ssl.cert.ManageCertificates;

import java.io.File;
import java.net.InetAddress;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * The tests' directory: UnboundID's in-memory server with stubs/directory.ldif and no schema checking, on free
 * loopback ports for ldap:// (with StartTLS) and ldaps://, with a self-signed certificate for 127.0.0.1. Binds as Bob
 * get Active Directory's answer for a locked account (error code 49, data 775). While tlsOnly is set, it takes binds
 * and searches only over TLS, as a directory that requires confidentiality does.
 */
public class Directory {
	/**
	 * DN of the entry the tests log in as alice. Tests rewrite its homeDirectory and userPassword
	 * through set, so the LDIF import must create it.
	 */
	public static final String ALICE = "CN=Alice Smith,OU=Users,DC=example,DC=com";
	/**
	 * Stays null until start has run once. It is the guard that makes later start calls return the
	 * running server, and url and set read it.
	 */
	static InMemoryDirectoryServer ds;
	/** trusts the directory's certificate */
	static SSLContext trusting;
	/**
	 * Read on the connection's thread for each bind and search. Tests that set it reset it in a
	 * finally, so that later tests are not refused.
	 */
	static boolean tlsOnly;

	/**
	 * The method is synchronized and returns the existing server, so concurrent or repeated
	 * callers share one directory and one pair of ports.
	 */
	public static synchronized InMemoryDirectoryServer start() throws Exception {
		if (ds != null)
			return ds;
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("DC=example,DC=com");
		// With no schema, entries such as objectClass user with homeDirectory or memberOf are
		// accepted without any schema definitions.
		config.setSchema(null);
		// The server accepts this bind DN and password without a matching entry, and settings
		// gives the plug-in the same pair as its admin account.
		config.addAdditionalBindCredentials("CN=admin,DC=example,DC=com", "secret");
		// createTempFile only reserves a unique name. The empty file is deleted so the path is
		// free for the keystore the certificate tool writes next, and deleteOnExit removes that
		// keystore at exit.
		File keystore = File.createTempFile("directory", ".jks");
		keystore.delete();
		keystore.deleteOnExit();
		ManageCertificates.main(null, NullOutputStream.getInstance(), NullOutputStream.getInstance(), "generate-self-signed-certificate", "--keystore", keystore.getPath(), "--keystore-password", "secret",
				"--keystore-type", "JKS", "--alias", "directory", "--subject-dn", "CN=127.0.0.1", "--subject-alternative-name-ip-address", "127.0.0.1");
		SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(keystore, "secret".toCharArray(), "JKS", null), new TrustAllTrustManager());
		// A client-side context that trusts this keystore's certificate. Tests install it as the
		// JVM default to exercise StartTLS without accepting any certificate.
		trusting = new SSLUtil(new TrustStoreTrustManager(keystore, "secret".toCharArray(), "JKS", true)).createSSLContext();
		InetAddress loopback = InetAddress.getLoopbackAddress();
		// Port 0 lets the system pick free ports, and url reads each chosen port back by listener
		// name. The ldap listener gets a client socket factory, which it uses to upgrade a
		// connection on StartTLS, while ldaps is TLS from the first byte.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", loopback, 0, ssl.createSSLSocketFactory()),
				InMemoryListenerConfig.createLDAPSConfig("ldaps", loopback, 0, ssl.createSSLServerSocketFactory(), null));
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			// The TLS check comes first, so while tlsOnly is set a plain-text bind as Bob gets
			// confidentiality-required rather than the locked answer. Matching is on the DN
			// prefix, so any DN starting CN=Bob is refused whatever its password.
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
				overTls();
				if (request.getRequest().getBindDN().startsWith("CN=Bob"))
					throw new LDAPException(ResultCode.INVALID_CREDENTIALS, "80090308: LdapErr: DSID-0C09042A, comment: AcceptSecurityContext error, data 775, v3839");
			}

			public void processSearchRequest(InMemoryInterceptedSearchRequest request) throws LDAPException {
				overTls();
			}

			// The in-memory server runs each client connection on its own
			// LDAPListenerClientConnection thread, which is why the current thread can be cast to
			// reach the socket. After StartTLS that socket is an SSLSocket.
			void overTls() throws LDAPException {
				if (tlsOnly && !(((LDAPListenerClientConnection) Thread.currentThread()).getSocket() instanceof SSLSocket))
					throw new LDAPException(ResultCode.CONFIDENTIALITY_REQUIRED, "TLS is required.");
			}
		});
		ds = new InMemoryDirectoryServer(config);
		// The true argument clears existing entries before the import, and listening starts only
		// after it, so no client sees a half-loaded directory.
		ds.importFromLDIF(true, "stubs/directory.ldif");
		ds.startListening();
		return ds;
	}

	public static String url(String listener) {
		return listener + "://127.0.0.1:" + ds.getListenPort(listener) + "/";
	}

	/** the plug-in's defaults, pointed at this directory */
	public static Properties settings(Properties p) throws Exception {
		// Starts the directory if needed, so a test's setUp can call this before anything else.
		start();
		p.put("enabled", "true");
		p.put("ldapURL", url("ldap"));
		p.put("searchBase", "DC=example,DC=com");
		p.put("adminUsername", "CN=admin,DC=example,DC=com");
		p.put("adminPassword", "secret");
		return p;
	}

	public static void set(String dn, String attribute, String value) throws Exception {
		// REPLACE leaves the attribute with exactly this one value, adding it if absent.
		ds.modify(dn, new Modification(ModificationType.REPLACE, attribute, value));
	}

	/** the info the server hands in for a login */
	public static Properties login(String username, String password) {
		// Same shape as a server login: user_info carries the user name and an empty request, user
		// is empty for the plug-in to fill, and server_item's linkedServer matches ServerGroup.
		Properties info = new Properties();
		Properties server_item = new Properties();
		Properties user_info = new Properties();
		server_item.put("linkedServer", "MainUsers");
		user_info.put("user_name", username);
		user_info.put("request", new Properties());
		info.put("action", "login");
		info.put("username", username);
		info.put("password", password);
		info.put("user", new Properties());
		info.put("user_info", user_info);
		info.put("server_item", server_item);
		info.put("ServerGroup", "MainUsers");
		return info;
	}
}

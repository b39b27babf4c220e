// Stand-in for the CrushFTP server's crushftp.handlers.SSLSocketFactoryLDAP: JNDI loads it by name for
// ldaps:// with acceptAnyCert=true. An SSL socket factory that accepts any certificate.
package crushftp.handlers;

import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

public class SSLSocketFactoryLDAP extends SSLSocketFactory {
	SSLSocketFactory factory;

	public SSLSocketFactoryLDAP() throws Exception {
		TrustManager acceptAll = new X509ExtendedTrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkClientTrusted(X509Certificate[] chain, String authType, Socket s) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType, Socket s) {
			}

			public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine e) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine e) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[]{acceptAll}, null);
		factory = context.getSocketFactory();
	}

	/** JNDI calls this to get the factory */
	public static SocketFactory getDefault() {
		try {
			return new SSLSocketFactoryLDAP();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public String[] getDefaultCipherSuites() {
		return factory.getDefaultCipherSuites();
	}

	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}

	public Socket createSocket() throws java.io.IOException {
		return factory.createSocket();
	}

	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws java.io.IOException {
		return factory.createSocket(s, host, port, autoClose);
	}

	public Socket createSocket(String host, int port) throws java.io.IOException {
		return factory.createSocket(host, port);
	}

	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws java.io.IOException {
		return factory.createSocket(host, port, localHost, localPort);
	}

	public Socket createSocket(InetAddress host, int port) throws java.io.IOException {
		return factory.createSocket(host, port);
	}

	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws java.io.IOException {
		return factory.createSocket(address, port, localAddress, localPort);
	}
}

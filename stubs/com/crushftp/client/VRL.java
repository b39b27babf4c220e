// Stand-in for the CrushFTP server's com.crushftp.client.VRL, its URL of a file or folder:
// scheme://user:pass@host:port/path, or a plain local path (Unix, C:\, UNC), which is protocol FILE.
package com.crushftp.client;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VRL {
	static Pattern URL = Pattern.compile("([a-zA-Z][a-zA-Z0-9+.-]+)://(?:([^:@/]*)(?::([^@/]*))?@)?([^:/]*)(?::(\\d+))?(/.*)?");
	String original;
	String protocol = "FILE";
	String username = "";
	String password = "";
	String host = "";
	int port = -1;
	String path;

	public VRL(String url) {
		original = url;
		Matcher m = URL.matcher(url);
		if (m.matches()) {
			protocol = m.group(1).toUpperCase();
			username = m.group(2) == null ? "" : m.group(2);
			password = m.group(3) == null ? "" : m.group(3);
			host = m.group(4);
			port = m.group(5) == null ? -1 : Integer.parseInt(m.group(5));
			path = m.group(6) == null ? "/" : m.group(6);
		} else {
			path = url.replace('\\', '/');
			if (path.matches("[a-zA-Z]:.*"))
				path = "/" + path;
		}
	}

	public String getProtocol() {
		return protocol;
	}

	public String getPath() {
		return path;
	}

	/** the last element of the path */
	public String getName() {
		String s = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		return s.substring(s.lastIndexOf("/") + 1);
	}

	public String getOriginalUrl() {
		return original;
	}

	public String toString() {
		return url(password);
	}

	/** the URL with its password hidden */
	public String safe() {
		return url(password.equals("") ? "" : "********");
	}

	String url(String pass) {
		if (protocol.equals("FILE") && host.equals(""))
			return "file://" + path;
		String auth = username.equals("") ? "" : username + (pass.equals("") ? "" : ":" + pass) + "@";
		return protocol.toLowerCase() + "://" + auth + host + (port < 0 ? "" : ":" + port) + path;
	}

	/** a file URL in one form: file:///path */
	public static String fileFix(String url) {
		if (url.toLowerCase().startsWith("file:") && !url.startsWith("file:///"))
			url = "file:///" + url.substring(5).replaceFirst("^/+", "");
		return url;
	}

	public static String vrlDecode(String s) {
		try {
			return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}
}

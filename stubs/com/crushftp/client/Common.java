// Stand-in for the CrushFTP server's com.crushftp.client.Common (the server is not to be had):
// only the members the plug-ins call, written from their callers.
package com.crushftp.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.regex.Pattern;

public class Common {
	/** the server's runtime values; none are set on this host */
	public static Properties System2 = new Properties();
	public static boolean dmz_mode = false;
	static SecureRandom random = new SecureRandom();

	public static String replace_str(String s, String find, String replace) {
		return s.replace(find, replace);
	}

	public static String url_encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String makeBoundary(int len) {
		String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		StringBuilder sb = new StringBuilder();
		for (int x = 0; x < len; x++)
			sb.append(chars.charAt(random.nextInt(chars.length())));
		return sb.toString();
	}

	/** last element of a / path, the trailing slash kept */
	public static String last(String path) {
		String s = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		return path.substring(s.lastIndexOf("/") + 1);
	}

	/** the path without its last element: "/a/b/" gives "/a/", "/" gives "" */
	public static String all_but_last(String path) {
		String s = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		return s.substring(0, s.lastIndexOf("/") + 1);
	}

	/** matches text against a pattern with * and ? wildcards */
	public static boolean do_search(String pattern, String text, boolean unused, int unused2) {
		StringBuilder regex = new StringBuilder();
		for (String part : pattern.split("(?=[*?])|(?<=[*?])"))
			regex.append(part.equals("*") ? ".*" : part.equals("?") ? "." : Pattern.quote(part));
		return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
	}

	/** the server's text-function language is not rebuilt here: the text is returned as given */
	public static String textFunctions(String s, String start, String end) {
		return s;
	}

	public static String dumpStack(String msg) {
		StringWriter sw = new StringWriter();
		new Exception(msg).printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** deep copy through serialization */
	public static Object CLONE(Object o) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(baos);
			out.writeObject(o);
			out.close();
			return new ObjectInputStream(new ByteArrayInputStream(baos.toByteArray())).readObject();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}

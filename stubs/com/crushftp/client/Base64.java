// Stand-in for the CrushFTP server's com.crushftp.client.Base64.
package com.crushftp.client;

public class Base64 {
	public static String encodeBytes(byte[] b) {
		return java.util.Base64.getEncoder().encodeToString(b);
	}
}

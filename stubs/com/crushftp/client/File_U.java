// Stand-in for the CrushFTP server's com.crushftp.client.File_U: a java.io.File.
package com.crushftp.client;

public class File_U extends java.io.File {
	public File_U(String path) {
		super(path);
	}
}

// Stand-in for the CrushFTP server's com.crushftp.client.GenericClient, a connection to a remote file system.
// This host makes no such connections: logout has nothing to close.
package com.crushftp.client;

public class GenericClient {
	public void logout() throws Exception {
	}
}

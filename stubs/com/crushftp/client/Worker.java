// Stand-in for the CrushFTP server's com.crushftp.client.Worker thread pool.
package com.crushftp.client;

public class Worker {
	/** runs the task on a new thread */
	public static void startWorker(Runnable r) {
		new Thread(r).start();
	}
}

/*
 * Accepts connections on the given server socket until it is closed, starting one
 * HttpServerSubThread per client and ignoring accept failures.
 */
package org.cybergarage.dlna.service;

import java.net.ServerSocket;
import java.net.Socket;

class HttpServerThread extends Thread {

	private ServerSocket server;

	public HttpServerThread(ServerSocket svr) {
		this.server = svr;
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				Socket client = server.accept();
				new HttpServerSubThread(client).start();
			} catch (Exception e) {
			}
		}
	}
}

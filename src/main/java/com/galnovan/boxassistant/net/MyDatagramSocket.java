/*
 * DatagramSocket subclass whose four constructors register the new socket with
 * SocketResourceManager once super() succeeds, and whose close unregisters it, so the registry
 * lists UDP sockets still open.
 */
package com.galnovan.boxassistant.net;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;

public class MyDatagramSocket extends DatagramSocket {

	public MyDatagramSocket()  throws SocketException {
		super();
		SocketResourceManager.getInstance().add(this);
	}
	
	public MyDatagramSocket(int aPort) throws SocketException {
		super(aPort);
		SocketResourceManager.getInstance().add(this);
	}
	
	public MyDatagramSocket(int aPort,InetAddress addr)  throws SocketException {
		super(aPort,addr);
		SocketResourceManager.getInstance().add(this);
	}
	
	public MyDatagramSocket(SocketAddress localAddr)  throws SocketException {
		super(localAddr);
		SocketResourceManager.getInstance().add(this);
	}
	
	/**
	 * Unregistering after super.close() means a second close finds no matching entry and leaves
	 * the registry unchanged.
	 */
	public void close() {
		super.close();
		SocketResourceManager.getInstance().remove(this);
	}
}

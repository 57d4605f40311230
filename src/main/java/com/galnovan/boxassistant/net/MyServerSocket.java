/*
 * ServerSocket subclass that registers itself with SocketResourceManager on construction,
 * unregisters on close, and hands out accepted connections as registered MySocket wrappers.
 */
package com.galnovan.boxassistant.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class MyServerSocket extends ServerSocket {

	public MyServerSocket() throws IOException {
		super();
		SocketResourceManager.getInstance().add(this);
	}
	public MyServerSocket(int aport) throws IOException   {
		super(aport);
		SocketResourceManager.getInstance().add(this);
	}
	public MyServerSocket(int aport, int backlog) throws IOException   {
		super(aport, backlog);
		SocketResourceManager.getInstance().add(this);
	}
	public MyServerSocket(int aport, int backlog, InetAddress localAddr) throws IOException   {
		super(aport, backlog, localAddr);
		SocketResourceManager.getInstance().add(this);
	}
	
	public void close() throws IOException {
		super.close();
		SocketResourceManager.getInstance().remove(this);
	}
	
	/**
	 * The covariant MySocket return lets callers keep the tracked wrapper; closing it also closes
	 * the accepted socket and removes its registry entry.
	 */
	public MySocket accept() throws IOException {
		// registration with the resource manager is done by the MySocket constructor
		return new MySocket(super.accept());
	}
}

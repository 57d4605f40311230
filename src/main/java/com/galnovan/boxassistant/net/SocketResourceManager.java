/*
 * Keeps a process-wide registry of open sockets, each with the class and line that created it, so
 * list() can print sockets not yet closed. The wrapper socket constructors call add and their
 * close methods call remove.
 */
package com.galnovan.boxassistant.net;

import java.util.Vector;

public class SocketResourceManager {

	class SocketElement {
		Object socket;
		String callerClass;
		int callerLine;
		
		public SocketElement(Object sk, String cc, int cl) {
			this.socket = sk;
			this.callerClass = cc;
			this.callerLine = cl;
		}
		
		/**
		 * Equality looks only at the socket, so remove can match an entry built with null caller
		 * data.
		 */
		public boolean equals(Object obj) {
			if (obj instanceof SocketElement) {
				SocketElement socket = (SocketElement)obj;
				return this.socket.equals(socket.socket);
			}
			else { 
				return this.socket.equals(obj);
			}
		}
		
		public String toString() {
			return socket + " at class:" + callerClass + ", line:" + callerLine;
		}
	}
	
	static volatile SocketResourceManager manager = null;
	Vector<SocketElement> vector = new Vector<SocketElement>(100);
	
	/**
	 * Lazy singleton with double-checked locking; the volatile field makes the new instance
	 * visible to other threads.
	 */
	public static SocketResourceManager getInstance() {
		
		if (manager == null) {
			synchronized (SocketResourceManager.class) {
				if (manager == null) {
					manager = new SocketResourceManager();
				}
				else {
					return manager;
				}
			}
		}
		else {
			return manager;
		}
		return manager;
	}
	
	public void add(Object socket) {
		StackTraceElement[] ste = null;
		SocketElement se = new SocketElement(socket, null, 0);
		try {
			ste = Thread.currentThread().getStackTrace();
		}
		catch (Exception e) {
		}
		// frame 4 is the code that created the socket
		if (ste != null && ste.length > 4) {
	        se.callerClass = ste[4].getClassName();
	        se.callerLine = ste[4].getLineNumber();
		}	       
		// Vector is synchronized, so adds and removes from several threads do not corrupt the
		// list.
		vector.add(se);
	}
	
	public void remove(Object socket) {
		vector.remove(new SocketElement(socket, null, 0));
	}
	
	public void list() {
		SocketElement[] array = vector.toArray(new SocketElement[0]);
		for (int i=0; i<array.length; i++) {
			System.out.println((i+1) + " " + array[i]);
		}
	} 
}

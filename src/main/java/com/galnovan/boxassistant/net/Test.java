/*
 * Opens two datagram sockets, prints the registry, closes one and prints again, leaving only the
 * unclosed socket listed.
 */
package com.galnovan.boxassistant.net;

public class Test {

	public static void main(String[] args) {
		
		try {
			MyDatagramSocket s1 = new MyDatagramSocket();
			new MyDatagramSocket();
			SocketResourceManager.getInstance().list();
			s1.close();
			SocketResourceManager.getInstance().list();
		}
	    catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
}

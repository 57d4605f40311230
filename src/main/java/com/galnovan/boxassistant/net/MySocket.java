/*
 * Socket subclass that registers each instance with SocketResourceManager and, when built around
 * an existing Socket, forwards calls to that wrapped socket instead of using its own base state.
 * Most overridden methods check impl: null means the object behaves as a plain Socket, non-null
 * means it acts as a proxy. MyServerSocket.accept uses the wrapping constructor, so accepted
 * connections are tracked too. Close unregisters the instance and closes both the base socket and
 * the wrapped one.
 */
package com.galnovan.boxassistant.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;

/**
 *  Socket registered with the socket resource manager; may wrap an existing socket.
 *
 */
public class MySocket extends Socket {

	/**
	 * The wrapped socket; null unless the Socket-taking constructor set it, and the null check on
	 * it picks the target in each delegating method.
	 */
	Socket impl = null;
	public MySocket() {
		super();
		SocketResourceManager.getInstance().add(this);
	}	
	/**
	 * The connecting constructors register only after super() returns, so a failed lookup or
	 * connection leaves no registry entry.
	 */
	public MySocket(String dstName, int dstPort)
            throws UnknownHostException, IOException, SecurityException {
		super(dstName, dstPort);
		SocketResourceManager.getInstance().add(this);
	}		
	public MySocket(String dstName, int dstPort, InetAddress localAddress, int localPort)
            throws UnknownHostException, IOException, SecurityException {
		super(dstName, dstPort, localAddress, localPort);
		SocketResourceManager.getInstance().add(this);
	}		
	public MySocket(InetAddress dstAddress, int dstPort) 
            throws IOException, SecurityException {
		super(dstAddress, dstPort);
		SocketResourceManager.getInstance().add(this);
	}			
	public MySocket(InetAddress dstAddress, int dstPort, InetAddress localAddress,int localPort) 
			throws IOException, SecurityException {
		super(dstAddress, dstPort, localAddress, localPort);
		SocketResourceManager.getInstance().add(this);
	}
	public MySocket(Proxy proxy) 
			throws IllegalArgumentException, SecurityException {
		super(proxy);
		SocketResourceManager.getInstance().add(this);
	}
	
	/**
	 * Wraps an existing socket, such as one from ServerSocket.accept; the base Socket stays
	 * unconnected and the delegating methods route I/O through impl.
	 */
	public MySocket(Socket socket) {
		this.impl = socket;
		SocketResourceManager.getInstance().add(this);
	}	
	
	/**
	 * Closes the base socket first, then unregisters, then closes impl; an exception from
	 * super.close skips the later steps and leaves the entry registered.
	 */
	public void close() throws IOException {
		super.close();
		SocketResourceManager.getInstance().remove(this);
		if (this.impl != null)
			this.impl.close();
	}
	
	/**
	 * Binds whichever socket is active; the underlying Socket.bind throws SocketException if that
	 * socket is already bound.
	 */
	public void bind(SocketAddress localAddr) 
			throws IllegalArgumentException, IOException {
		if (this.impl == null) {
			super.bind(localAddr);
		}
		else {
			this.impl.bind(localAddr);
		}
	}
	
	/**
	 * With a wrapped socket this returns without connecting or throwing, so the wrapped socket
	 * keeps whatever connection it already had.
	 */
	public void connect(SocketAddress remoteAddr, int timeout) 
			throws IllegalArgumentException, IOException {
		if (this.impl == null)
			super.connect(remoteAddr, timeout);
	}
	
	/**
	 * Same rule as the timed connect: a wrapped socket is left as it is.
	 */
	public void connect(SocketAddress remoteAddr) 
			throws IllegalArgumentException, IOException {	
		if (this.impl == null)
			super.connect(remoteAddr);
	}
	
	/**
	 * A socket returned by a plain ServerSocket.accept has no channel, so for such wrappers this
	 * returns null.
	 */
	public SocketChannel getChannel() {
		if (this.impl == null)
			return super.getChannel();
		else
			return this.impl.getChannel();
	}
	
	public InetAddress getInetAddress() {
		if (this.impl == null)
			return super.getInetAddress();
		else
			return this.impl.getInetAddress();
	}
	
	/**
	 * For a wrapper the stream comes from impl, since the base socket was never connected and its
	 * own getInputStream would throw.
	 */
	public InputStream getInputStream() throws IOException {
		if (this.impl == null)
			return super.getInputStream();
		else
			return this.impl.getInputStream();
	}
	
	public boolean getKeepAlive() throws SocketException {
		if (this.impl == null)
			return super.getKeepAlive();
		else
			return this.impl.getKeepAlive();
	}
	
	public InetAddress getLocalAddress() {
		if (this.impl == null)
			return super.getLocalAddress();
		else
			return this.impl.getLocalAddress();
	}
	
	/**
	 * A wrapper reports impl's port; the unbound base socket would report -1.
	 */
	public int getLocalPort() {
		if (this.impl == null)
			return super.getLocalPort();
		else
			return this.impl.getLocalPort();
	}
	
	public SocketAddress getLocalSocketAddress() {
		if (this.impl == null)
			return super.getLocalSocketAddress();
		else
			return this.impl.getLocalSocketAddress();
	}
	
	public boolean getOOBInline() throws SocketException {
		if (this.impl == null)
			return super.getOOBInline();
		else
			return this.impl.getOOBInline();
	}
	
	public OutputStream getOutputStream() throws IOException {
		if (this.impl == null)
			return super.getOutputStream();
		else
			return this.impl.getOutputStream();
	}

	public int getPort() {
		if (this.impl == null)
			return super.getPort();
		else
			return this.impl.getPort();
	}
	
	public synchronized int getReceiveBufferSize() throws SocketException {
		if (this.impl == null)
			return super.getReceiveBufferSize();
		else
			return this.impl.getReceiveBufferSize();
	}
	
	public SocketAddress getRemoteSocketAddress() {
		if (this.impl == null)
			return super.getRemoteSocketAddress();
		else
			return this.impl.getRemoteSocketAddress();
	}
	
	public boolean getReuseAddress() throws SocketException {
		if (this.impl == null)
			return super.getReuseAddress();
		else
			return this.impl.getReuseAddress();
	}
	
	public synchronized int getSendBufferSize() throws SocketException {
		if (this.impl == null)
			return super.getSendBufferSize();
		else
			return this.impl.getSendBufferSize();
	}
	
	public int getSoLinger() throws SocketException {
		if (this.impl == null)
			return super.getSoLinger();
		else
			return this.impl.getSoLinger();
	}
	
	public int getSoTimeout() throws SocketException {
		if (this.impl == null)
			return super.getSoTimeout();
		else
			return this.impl.getSoTimeout();
	}
	
	public boolean getTcpNoDelay() throws SocketException {
		if (this.impl == null)
			return super.getTcpNoDelay();
		else
			return this.impl.getTcpNoDelay();
	}
	
	public int getTrafficClass() throws SocketException {
		if (this.impl == null)
			return super.getTrafficClass();
		else
			return this.impl.getTrafficClass();
	}

	public boolean isBound() {
		if (this.impl == null)
			return super.isBound();
		else
			return this.impl.isBound();
	}
	
	/**
	 * A wrapper reports impl's state, so closing impl directly makes this true while the wrapper
	 * stays registered until its own close runs.
	 */
	public boolean isClosed() {
		if (this.impl == null)
			return super.isClosed();
		else
			return this.impl.isClosed();
	}
	
	public boolean isConnected() {
		if (this.impl == null)
			return super.isConnected();
		else
			return this.impl.isConnected();
	}

	public boolean isInputShutdown() {
		if (this.impl == null)
			return super.isInputShutdown();
		else
			return this.impl.isInputShutdown();
	}
	
	public boolean isOutputShutdown() {
		if (this.impl == null)
			return super.isOutputShutdown();
		else
			return this.impl.isOutputShutdown();
	}
	
	/**
	 * Only the low eight bits of value are sent, as Socket.sendUrgentData defines.
	 */
	public void sendUrgentData(int value) throws IOException {
		if (this.impl == null)
			super.sendUrgentData(value);
		else
			this.impl.sendUrgentData(value);
	}
	
	public void setKeepAlive(boolean keepAlive) throws SocketException {
		if (this.impl == null)
			super.setKeepAlive(keepAlive);
		else
			this.impl.setKeepAlive(keepAlive);
	}
	
	public void setOOBInline(boolean oobinline) throws SocketException {
		if (this.impl == null)
			super.setOOBInline(oobinline);
		else
			this.impl.setOOBInline(oobinline);
	}
	
	public void setPerformancePreferences(int connectionTime, int latency, 
            int bandwidth) {
		if (this.impl == null)
			super.setPerformancePreferences(connectionTime, latency, bandwidth);
		else
			this.impl.setPerformancePreferences(connectionTime, latency, bandwidth);
	}
	
	public synchronized void setReceiveBufferSize(int size) throws SocketException {
		if (this.impl == null)
			super.setReceiveBufferSize(size);
		else
			this.impl.setReceiveBufferSize(size);
	}
	
	public void setReuseAddress(boolean reuse) throws SocketException {
		if (this.impl == null)
			super.setReuseAddress(reuse);
		else
			this.impl.setReuseAddress(reuse);
	}
	
	public synchronized void setSendBufferSize(int size) throws SocketException {
		if (this.impl == null)
			super.setSendBufferSize(size);
		else
			this.impl.setSendBufferSize(size);
	}
	
	/**
	 * The timeout is in seconds and takes effect only when on is true.
	 */
	public void setSoLinger(boolean on, int timeout) throws SocketException {
		if (this.impl == null)
			super.setSoLinger(on, timeout);
		else
			this.impl.setSoLinger(on, timeout);
	}
	

	/**
	 * The timeout goes to the same target that supplies getInputStream, so it governs the reads
	 * callers actually make.
	 */
	public void setSoTimeout(int timeout) throws SocketException {
		if (this.impl == null)
			super.setSoTimeout(timeout);
		else
			this.impl.setSoTimeout(timeout);
	}
	
	public void setTcpNoDelay(boolean on) throws SocketException {
		if (this.impl == null)
			super.setTcpNoDelay(on);
		else
			this.impl.setTcpNoDelay(on);
	}
	
	/**
	 * Value must lie between 0 and 255, or the underlying Socket throws IllegalArgumentException.
	 */
	public void setTrafficClass(int value) throws SocketException {
		if (this.impl == null)
			super.setTrafficClass(value);
		else
			this.impl.setTrafficClass(value);
	}

	public void shutdownInput() throws IOException, SocketException {
		if (this.impl == null)
			super.shutdownInput();
		else
			this.impl.shutdownInput();
	}
	
	public void shutdownOutput() throws IOException, SocketException {
		if (this.impl == null)
			super.shutdownOutput();
		else
			this.impl.shutdownOutput();
	}
	
	/**
	 * Delegating here makes list() in SocketResourceManager print the wrapped socket's real
	 * endpoints rather than the unconnected base.
	 */
	public String toString() {
		if (this.impl == null)
			return super.toString();
		else
			return this.impl.toString();
	}
}

// Stand-in for ExoPlayer r1 (not served here): receives datagrams on udp://host:port (joins the
// group for a multicast host, binds all interfaces for an empty host); 8 s without data fails.
package com.google.android.exoplayer.upstream;

import android.net.Uri;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;

public final class UdpDataSource implements DataSource {

  private static final int SOCKET_TIMEOUT_MS = 8000;

  private final TransferListener listener;
  private final DatagramPacket packet;
  private volatile DatagramSocket socket;
  private InetAddress group;
  private int packetRemaining;

  public UdpDataSource(TransferListener listener, int maxPacketSize) {
    this.listener = listener;
    packet = new DatagramPacket(new byte[maxPacketSize], maxPacketSize);
  }

  @Override
  public void open(Uri uri) throws IOException {
    String host = uri.getHost();
    int port = uri.getPort();
    if (host == null || host.length() == 0) {
      socket = new DatagramSocket(port);
    } else {
      InetAddress address = InetAddress.getByName(host);
      InetSocketAddress socketAddress = new InetSocketAddress(address, port);
      if (address.isMulticastAddress()) {
        MulticastSocket multicast = new MulticastSocket(socketAddress);
        multicast.joinGroup(address);
        group = address;
        socket = multicast;
      } else {
        socket = new DatagramSocket(socketAddress);
      }
    }
    socket.setSoTimeout(SOCKET_TIMEOUT_MS);
    packetRemaining = 0;
    if (listener != null) {
      listener.onTransferStart();
    }
  }

  @Override
  public int read(byte[] buffer, int offset, int readLength) throws IOException {
    DatagramSocket s = socket;
    if (s == null) {
      throw new IOException("Not open");
    }
    if (packetRemaining == 0) {
      s.receive(packet);
      packetRemaining = packet.getLength();
      if (listener != null) {
        listener.onBytesTransferred(packetRemaining);
      }
    }
    int start = packet.getLength() - packetRemaining;
    int n = Math.min(packetRemaining, readLength);
    System.arraycopy(packet.getData(), start, buffer, offset, n);
    packetRemaining -= n;
    return n;
  }

  @Override
  public void close() {
    DatagramSocket s = socket;
    socket = null;
    if (s == null) {
      return;
    }
    if (group != null) {
      try {
        ((MulticastSocket) s).leaveGroup(group);
      } catch (IOException ignored) {
      }
      group = null;
    }
    s.close();
    if (listener != null) {
      listener.onTransferEnd();
    }
  }
}

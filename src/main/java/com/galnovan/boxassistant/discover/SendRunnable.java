/*
 * One-shot sender: each run opens a new UDP socket, sends sendInfo to the box's address and
 * discoveryPort, and closes the socket. No reply is read. box and sendInfo must be set before the
 * thread starts.
 */
package com.galnovan.boxassistant.discover;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.net.MyDatagramSocket;

import java.net.DatagramPacket;

/**
 * 发送线程。发送消息后，然后退出此线程，必须用新线程发起此对象。
 *
 */
public class SendRunnable implements Runnable {
    BoxInfo box;
    String sendInfo;

    /**
     * 线程启动后，发送信息。
     */
    @Override
    public void run() {
        if (box == null || sendInfo == null) {
            ALog.i("SendRunnable", "null");
            return;
        }
        byte[] buff = new byte[2048];
        MyDatagramSocket us = null;
        DatagramPacket packet = new DatagramPacket(buff, buff.length);
        try {
            us = new MyDatagramSocket();
            // setData replaces the 2048-byte buffer, and the packet length becomes the length of
            // the message bytes.
            packet.setData(sendInfo.getBytes());
            packet.setAddress(box.boxAddr);
            packet.setPort(box.discoverPort);
            us.send(packet);
        } catch (Exception e) {
            ALog.i("SendRunnable", "sendBoxTestPacket: " + e);
        }
        // The socket is closed even when the send failed; it stays null only if creating it threw.
        if (us != null) {
            us.close();
        }
    }
}

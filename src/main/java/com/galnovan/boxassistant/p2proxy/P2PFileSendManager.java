/*
 * Sends local files to the peer over a reliable UDP channel opened on an ICE session.
 * createSendDataChannel must succeed first to set up the channel. sendData then queues a task on a
 * private looper thread that sends a 14-byte header followed by the file in chunks. Results,
 * including a missing file or a broken channel, go to the registered SendFileListener, called on
 * the looper thread or, when no channel exists, on the caller's thread.
 */
package com.galnovan.boxassistant.p2proxy;

import android.os.Handler;
import android.os.HandlerThread;

import com.galnovan.boxassistant.ALog;
import com.galnovan.p2p.IceSession;
import com.galnovan.p2p.TxRudp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class P2PFileSendManager {
	
	public static volatile P2PFileSendManager manager = null;
	private SendFileListener listener ;
	private IceSession icesession ;
	private TxRudp sendFileChannel ;
	
	//send file task
	private HandlerThread handlerThread ;
	private Handler handler ;
	
	/**
	 * Starts a dedicated looper thread; every file send is posted to it, so sends run one at a
	 * time in posting order.
	 */
	public P2PFileSendManager(){
		handlerThread = new HandlerThread("SendFile");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
	}
	
	public static P2PFileSendManager getInstance(){
		if(manager == null){
			synchronized(P2PFileSendManager.class){
				if(manager == null){
					manager = new P2PFileSendManager();
				}
			}
		}
		
		return manager ;
	}


	/**
	 * Any previous channel is destroyed first. Up to three create-and-connect attempts are made on
	 * the given session: a null from create returns false at once, while a failed connect destroys
	 * that channel and retries. If all three connects fail, sendFileChannel stays null and false
	 * is returned.
	 */
	public boolean createSendDataChannel(IceSession icesession) {
		this.icesession = icesession ;
		int ret = 0 ;
		if(sendFileChannel != null) {
			sendFileChannel.destroyWrapper();
			sendFileChannel = null;
		}
		
		for(int k = 0; k < 3; k++) {
			TxRudp rudp = new TxRudp();
			 sendFileChannel = rudp.create(this.icesession, 3, "file_data");
			if(sendFileChannel == null) {
				return false ;
			}
			ALog.i("------------------the sendFileChannel is :"+sendFileChannel);
			ret = sendFileChannel.connect();
			ALog.i("------------------after connect ret is :"+ret);
			if(ret == 0) {
				break;
			}
			ALog.i("data channel connect to server failed:" + (k+1));
			sendFileChannel.destroyWrapper();
			sendFileChannel = null;
		}
		
		if(ret == 0) {
			ALog.i("------------create send file channel succeed");
			
			return true ;
		}
		
		return false ;
	}
	
	public void setSendFileListener(SendFileListener listener){
		this.listener = listener ;
	}

	
	/**
	 * Only checks that a channel exists now; the queued task reads sendFileChannel when it runs,
	 * so it uses whichever channel is current at that time.
	 */
	public synchronized boolean sendData(String filePath){
		if(sendFileChannel == null){
			if(listener != null){
				listener.onSendFileStatus(SendFileListener.SEND_FILE_STATUS_DATA_CHANNEL_BROKEN);
			}
			
			return false ;
		}
		
		/**
		 * Post the send task after a short delay.
		 */
		handler.postDelayed(new SendFileRunnable(filePath), 100);
		return true ;
	}
	
	/**
	 * task which sends a file over the send file channel
	 *
	 */
	class SendFileRunnable implements Runnable{
		String filePath ;
		
		public SendFileRunnable(String path){
			this.filePath = path ;
		}

		@Override
		public void run() {
			File file = new File(filePath);
			// length() gives 0 for a missing file, but existence is checked next, before anything
			// is sent.
			long len = file.length();
			ALog.i("the file length is :"+len);
			FileInputStream inputStream = null;
			if(!file.exists()) {
				if(listener != null){
					listener.onSendFileStatus(SendFileListener.SEND_FILE_STATUS_FILE_NOT_EXIST);
				}
				return ;
			}
			
			/**
			 * head flag : 10 bytes.
			 * length : 4 bytes
			 */
			byte buffer[] = new byte[1316];
			buffer[0] = 'x';
			buffer[1] = 'j';
			buffer[2] = 'g';
			buffer[3] = 'p';
			buffer[4] = 'e';
			buffer[5] = 'o';
			buffer[6] = 'p';
			buffer[7] = 'l';
			buffer[8] = 'e';
			buffer[9] = 'X';
			
			// Only the low 32 bits of the length go out, most significant byte first; a 70000-byte
			// file gives 00 01 11 70.
			buffer[10] = (byte) ((len & 0xff000000L) >> 24);
			buffer[11] = (byte) ((len & 0x00ff0000L) >> 16);
			buffer[12] = (byte) ((len & 0x0000ff00L) >> 8);
			buffer[13] = (byte) ((len & 0x000000ffL));
			// The 14-byte header is sent on its own, and its result is only logged.
			int headSendLen = sendFileChannel.send(buffer, 14, 0);
			ALog.i("-------------send head file Len is :"+headSendLen);
			try {
				inputStream = new FileInputStream(file);
				int len1 = 0;
				long totalLen = 0l;
				// The buffer is reused from offset 0, so each read overwrites the header bytes
				// with up to 1316 bytes of file data.
				while ((len1 = inputStream.read(buffer)) != -1) {
					int sendLen= sendFileChannel.send(buffer, len1, 0);
					// A short send is treated as a broken channel: the transfer stops and the rest
					// of the file is not sent.
					if(sendLen < len1) {
						ALog.i("-----------------send file data failed ret is :"+sendLen);
						if(listener != null){
							listener.onSendFileStatus(SendFileListener.SEND_FILE_STATUS_DATA_CHANNEL_BROKEN);
						}
						return ;
					}
					totalLen += sendLen;
					ALog.i("-----------------the send ret is :"+totalLen);
				}
				ALog.i("-----------------the send success all count "+totalLen);
				
				// Success is reported only after read reaches end of file with every chunk fully
				// sent.
				if(listener !=null){
					listener.onSendFileStatus(SendFileListener.SEND_FILE_STATUS_SUCCESS);
				}
			} catch (FileNotFoundException e) {
				ALog.i("new output file error e=" + e);
				e.printStackTrace();
				if(listener != null){
					listener.onSendFileStatus(SendFileListener.SEND_FILE_STATUS_FILE_NOT_EXIST);
				}
			} catch (IOException e) {
				e.printStackTrace();
				if(listener != null){
					listener.onSendFileStatus(SendFileListener.SEND_FILE_STATUS_SEND_FAILED);
				}
			} finally {
				if(inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
		}
		
	}
	
}

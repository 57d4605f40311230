/*
 * Copies the web server's config file and MIME table from the app assets into the app's private
 * files directory, then runs a native HTTP server on a daemon thread rooted at that directory. The
 * static block loads the native libraries before any instance exists. The constructor writes the
 * files before getInstance calls start(), so the server finds them when run() begins.
 * convertLocalUrlToHttpUrl builds links from the device's current IPv4 address and the fixed port
 * 8080.
 */
package com.galnovan.boxassistant.httpserver;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.galnovan.boxassistant.ALog;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class BoaWebServer extends Thread {

	static {
		// Both libraries load when the class is first initialised. If either one fails,
		// UnsatisfiedLinkError is thrown and the class cannot be used.
		System.loadLibrary("boa-0.94.14rc21");
		System.loadLibrary("boa_jni");
	}
	
	/**
	 * This is the app's files directory. Both copied files are written here, and the same path is
	 * handed to the native start call.
	 */
	private String serverRoot = null;
	private Context context = null;
	
	public BoaWebServer(Context context) {
		this.context = context;
		serverRoot = context.getFilesDir().toString();
		// The copy runs during construction, so boa.conf and mime.types exist before start()
		// reaches run().
		installAsset();
	}	
	
	/**
	 * Only the first getInstance call that finds this null creates and starts the server. Later
	 * calls ignore their context and return the same thread.
	 */
	private static BoaWebServer mWebServer;
	
	public static BoaWebServer getInstance(Context context) {
		if(mWebServer == null) {
			mWebServer = new BoaWebServer(context);
			// setDaemon must come before start(), or Thread throws IllegalThreadStateException. As
			// a daemon, the thread does not keep the JVM alive.
			mWebServer.setDaemon(true); // 设置为后台线程
			mWebServer.start();
		}
		return mWebServer;
	}
	
	  private void installAsset() {
	        // One 1 MiB buffer is reused for both copies.
	        byte[] buf = new byte[1024 * 1024];
	        String sourceDir = serverRoot;
	        int len;
	        DataOutputStream dis = null;
	        InputStream ifs = null;
	        try {
	            // Boa 配置文件
	            FileOutputStream dest;
	            // FileOutputStream truncates an existing file, so each construction replaces the
	            // previous boa.conf.
	            dest = new FileOutputStream(sourceDir + "/boa.conf");
	            BufferedOutputStream destination = new BufferedOutputStream(dest);
	            dis = new DataOutputStream(destination);
	            ifs = context.getAssets().open("boa.conf");
	            // Copying stops once available() reports 0. A read that returns -1 writes nothing
	            // because of the len > 0 check.
	            while (ifs.available() > 0) {
	                len = ifs.read(buf);
	                if (len > 0)
	                    dis.write(buf, 0, len);
	            }
	            // Closing the DataOutputStream flushes the buffered bytes into the file. Both
	            // streams are closed before being reassigned for mime.types.
	            dis.close();
	            ifs.close();

	            // mime type
	            dest = new FileOutputStream( sourceDir + "/mime.types" );
	            destination = new BufferedOutputStream(dest);
	            dis = new DataOutputStream(destination);
	            ifs = context.getAssets().open("mime.types");
	            while (ifs.available() > 0) {
	                len = ifs.read(buf);
	                if (len > 0)
	                    dis.write(buf, 0, len);
	            }
	            dis.close();

	        } catch (IOException e) {
	            e.printStackTrace();
	        } finally {
	            // If an IOException interrupts either copy, the streams still referenced are
	            // closed here. In that case the later file is not written.
	            closeQuietly(dis);
	            closeQuietly(ifs);
	        }
	    }

	  /**
	   * Accepts null and logs close failures instead of throwing, so cleanup in finally cannot
	   * mask the original error.
	   */
	  private static void closeQuietly(Closeable c) {
	        if (c == null)
	            return;
	        try {
	            c.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	  
	  /** 
	   * 将服务器本地文件地址转化为HTTP URL 
	   * @param localUrl 
	   * @return 如：http://192.168.1.4:8080/files/coder.jpg 
	   */  
	  public String convertLocalUrlToHttpUrl(String localUrl){  
		  ALog.i("localUrl is:"+localUrl);
		  String ip = getWifiIpAddress();  
	      String port = "8080";  
	      return "http://" + ip + ":" + port + localUrl;  
	  }  
	  
	   /** 
	    * 获取wifi ip 
	    * 
	    *@return Wifi IP，未连接wifi时返回其他网络接口的IP，找不到则为null 
	    */  
	      private String getWifiIpAddress(){  
	      
	          WifiManager wifiManager = (WifiManager) context  
	                  .getSystemService(Context.WIFI_SERVICE);  
	          WifiInfo wifiinfo = wifiManager.getConnectionInfo();  
	          // The address arrives packed in an int with its first octet in the lowest byte. A
	          // value of 0 means there is no Wi-Fi address.
	          int ip= wifiinfo.getIpAddress();  
	        
	          String WifiAddress = null;  
	          if(ip!=0){  
	              WifiAddress=((ip & 0xff)+"."+(ip>>8 & 0xff) +"." + (ip>>16 & 0xff)+ "." +(ip>>24 & 0xff));  
	              ALog.i("the IP is:"+WifiAddress);
	          }else{  
	              WifiAddress=getLocalIpAddress();  
	          }  
	          return WifiAddress;  
	      }  

	      
	      /*
	       * 根据 InterfaceName 区分移动网络（rmnet）和其他网络接口,优先返回非 rmnet 接口的IPv4地址  
	       在不同的机器上得到的网络接口可能不同,一切根据机器而定  
	       */
	      private String getLocalIpAddress()  
	      {  
	            // Stays null and is returned when no interface qualifies or when enumeration
	            // throws SocketException.
	            String ipaddress = null ;  
	          Enumeration<NetworkInterface> en;  
	          try  
	          {  
	              // First pass: returns the first non-loopback IPv4 address found on any interface
	              // whose name does not start with "rmnet".
	              for(en=NetworkInterface.getNetworkInterfaces();en.hasMoreElements();){  
	                  NetworkInterface intf=en.nextElement();  
	                  String  interfaceName  =  intf.getName();  
	                    
	                  for(Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();enumIpAddr.hasMoreElements();){  
	                      InetAddress inetAddress=enumIpAddr.nextElement();  
	                      if (inetAddress != null && !inetAddress.isLoopbackAddress()  
	                                  && (inetAddress instanceof Inet4Address)  
	                                    && interfaceName != null && !interfaceName.startsWith("rmnet"))   
	                          {  
	                              return  inetAddress.getHostAddress();  
	                            }  
	                  }  
	              }  
	              for(en=NetworkInterface.getNetworkInterfaces();en.hasMoreElements();){  
	                NetworkInterface intf=en.nextElement();  
	                String  interfaceName  =  intf.getName();  
	                  
	                for(Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();enumIpAddr.hasMoreElements();){  
	                    InetAddress inetAddress=enumIpAddr.nextElement();  
	                    if (inetAddress != null && !inetAddress.isLoopbackAddress()  
	                                && (inetAddress instanceof Inet4Address)  
	                                  && interfaceName != null && interfaceName.startsWith("rmnet"))   
	                        {  
	                            return  inetAddress.getHostAddress();  
	                          }  
	                }  
	            }  
	          }  
	        catch (SocketException ex)  
	        {  
	            ALog.i("WifiPreference IpAddress" + ex.toString());  
	        }  
	        return ipaddress;     
	  }  

	@Override
	public void run() {
		// The native server runs on this thread, started by getInstance, with the files directory
		// as its root.
		nativeStartBoa(serverRoot);
	}
	
	private native void nativeStartBoa(String serverRoot);
	
}

/*
 * getInstance makes one server and starts its accept loop on a daemon thread, and each connection
 * is served on its own daemon worker. The published set is shared: convertLocalUrlToHttpUrl adds
 * canonical paths to it, and the workers check requests against it. A path must therefore be
 * converted before the box asks for it, or the request gets a 404. Each connection handles one
 * request and is then closed.
 */
package com.galnovan.boxassistant.httpserver;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.ProtocolHub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * Small HTTP/1.1 file server (GET/HEAD, single byte ranges) that lets the box pull the media the
 * phone shares. Only files handed out by convertLocalUrlToHttpUrl are served.
 */
public class MongooseWebServer implements Runnable {
	private static final String TAG = "MongooseWebServer";
	private static MongooseWebServer instance;
	private final int port;
	private final File root;
	/**
	 * Canonical paths of converted files. It is synchronized because callers add to it while
	 * worker threads read it, and nothing removes entries.
	 */
	private final Set<String> published = Collections.synchronizedSet(new HashSet<String>());

	private MongooseWebServer(int port, String root) {
		this.port = port;
		File dir = new File(root);
		try {
			// Canonical, so the prefix test in convertLocalUrlToHttpUrl compares like with like.
			// If that fails, the absolute path is used instead.
			dir = dir.getCanonicalFile();
		} catch (IOException e) {
			dir = dir.getAbsoluteFile();
		}
		this.root = dir;
	}

	/** The first call starts the server; later calls return it whatever their arguments. */
	public static synchronized MongooseWebServer getInstance(int port, String root) {
		if (instance == null) {
			instance = new MongooseWebServer(port, root);
			Thread thread = new Thread(instance, TAG);
			// Daemon, so this thread does not keep the process alive.
			thread.setDaemon(true);
			thread.start();
		}
		return instance;
	}

	/** e.g. /sdcard/DCIM/a b.jpg -> http://192.168.1.4:9002/sdcard/DCIM/a%20b.jpg */
	public String convertLocalUrlToHttpUrl(String localPath) {
		StringBuilder url = new StringBuilder("http://").append(hostAddress()).append(':').append(port);
		try {
			// Canonicalising resolves ".." and links, so a path that escapes the root fails the
			// prefix test.
			String path = new File(localPath).getCanonicalPath();
			// The trailing separator keeps root /sdcard from matching /sdcard2/x.
			String prefix = root.getPath().endsWith(File.separator) ? root.getPath() : root.getPath() + File.separator;
			if (path.startsWith(prefix)) {
				published.add(path);
				// URLEncoder writes a space as "+", which is replaced by "%20" for a path. For
				// example, "a b.jpg" becomes "a%20b.jpg".
				for (String seg : path.substring(prefix.length()).split(File.separator))
					url.append('/').append(URLEncoder.encode(seg, "UTF-8").replace("+", "%20"));
			} else {
				// The returned URL then holds only the scheme, host and port.
				ALog.i(TAG, "not under the server root: " + localPath);
			}
		} catch (IOException e) {
			ALog.i(TAG, "convert " + localPath + ": " + e);
		}
		return url.toString();
	}

	/** The phone's IPv4 address on the box's subnet, else any non-loopback one, else loopback. */
	private static String hostAddress() {
		BoxInfo box = ProtocolHub.getInstance().getBoxInfo();
		// Only an IPv4 box address can be matched; otherwise the first non-loopback address is
		// used.
		byte[] boxIp = box != null && box.boxAddr instanceof Inet4Address ? box.boxAddr.getAddress() : null;
		String any = null;
		try {
			Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
			while (nifs != null && nifs.hasMoreElements()) {
				for (InterfaceAddress ia : nifs.nextElement().getInterfaceAddresses()) {
					InetAddress addr = ia.getAddress();
					if (!(addr instanceof Inet4Address))
						continue;
					// The first address on the box's subnet wins at once, while the first
					// non-loopback address is kept as a fallback.
					if (boxIp != null && sameSubnet(addr.getAddress(), boxIp, ia.getNetworkPrefixLength()))
						return addr.getHostAddress();
					if (any == null && !addr.isLoopbackAddress())
						any = addr.getHostAddress();
				}
			}
		} catch (IOException e) {
			ALog.i(TAG, "interfaces: " + e);
		}
		return any != null ? any : "127.0.0.1";
	}

	private static boolean sameSubnet(byte[] a, byte[] b, int prefix) {
		for (int bit = 0; bit < prefix && bit < 32; bit++) {
			int mask = 0x80 >> (bit % 8);
			if ((a[bit / 8] & mask) != (b[bit / 8] & mask))
				return false;
		}
		return true;
	}

	@Override
	public void run() {
		ServerSocket server = null;
		try {
			server = new ServerSocket();
			// Reuse lets the port be bound again while an earlier socket on it is still in
			// TIME_WAIT.
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(port));
			ALog.i(TAG, "serving " + root + " on port " + port);
			// The loop ends only when bind or accept throws.
			while (true) {
				final Socket socket = server.accept();
				Thread worker = new Thread(new Runnable() {
					@Override
					public void run() {
						serve(socket);
					}
				}, TAG + "-client");
				worker.setDaemon(true);
				worker.start();
			}
		} catch (IOException e) {
			ALog.i(TAG, "server stopped: " + e);
			try {
				if (server != null)
					server.close();
			} catch (IOException e2) {
			}
		}
	}

	private void serve(Socket socket) {
		try {
			// A client that stops sending frees its worker after 15 seconds.
			socket.setSoTimeout(15000);
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			String request = readLine(in);
			String range = null;
			// Headers are read up to the blank line. Only Range is kept, and its name is matched
			// without regard to case.
			for (String line = readLine(in); line != null && line.length() > 0; line = readLine(in)) {
				int colon = line.indexOf(':');
				if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Range"))
					range = line.substring(colon + 1).trim();
			}
			String[] parts = request == null ? new String[0] : request.split(" ");
			boolean get = parts.length > 1 && parts[0].equals("GET");
			// A missing or one-word request line also gets 405.
			if (!get && !(parts.length > 1 && parts[0].equals("HEAD"))) {
				reply(out, "405 Method Not Allowed", "");
				return;
			}
			File file = publishedFile(parts[1]);
			if (file == null) {
				reply(out, "404 Not Found", "");
				return;
			}
			long len = file.length();
			long start = 0;
			long end = len - 1;
			boolean partial = false;
			if (range != null && range.startsWith("bytes=")) {
				// Only the first range of a list is served.
				String r = range.substring(6).split(",")[0];
				int dash = r.indexOf('-');
				try {
					String from = r.substring(0, dash).trim();
					String to = r.substring(dash + 1).trim();
					// Suffix form: "bytes=-500" on a 1000-byte file gives start 500 and end 999.
					if (from.length() == 0) {
						start = Math.max(0, len - Long.parseLong(to));
					} else {
						// "bytes=100-" runs to the last byte, and an end past the file is clamped
						// to len-1.
						start = Long.parseLong(from);
						if (to.length() > 0)
							end = Math.min(end, Long.parseLong(to));
					}
					partial = true;
				} catch (RuntimeException e) {
					// Missing dash or non-numeric bounds throw before partial is set, so the whole
					// file is sent with 200.
					start = 0;
				}
				// For example, "bytes=2000-" on a 1000-byte file, or "bytes=-0" (start = len),
				// gives 416.
				if (partial && (start > end || start >= len)) {
					reply(out, "416 Range Not Satisfiable", "Content-Range: bytes */" + len + "\r\n");
					return;
				}
			}
			// Guessed from the extension alone, falling back to octet-stream.
			String type = URLConnection.guessContentTypeFromName(file.getName());
			StringBuilder head = new StringBuilder("HTTP/1.1 ").append(partial ? "206 Partial Content" : "200 OK")
					.append("\r\nContent-Type: ").append(type != null ? type : "application/octet-stream")
					.append("\r\nContent-Length: ").append(end - start + 1)
					.append("\r\nAccept-Ranges: bytes\r\nConnection: close\r\n");
			if (partial)
				head.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(len).append("\r\n");
			out.write(head.append("\r\n").toString().getBytes("ISO-8859-1"));
			// HEAD gets the same headers, including Content-Length, but no body.
			if (get)
				copy(file, start, end - start + 1, out);
			out.flush();
		} catch (IOException e) {
			ALog.i(TAG, "client: " + e);
		} finally {
			try {
				// The socket is closed after every request, matching the Connection: close header.
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private File publishedFile(String target) {
		int query = target.indexOf('?');
		try {
			// The query is stripped before decoding. The decoded path is joined to the root and
			// canonicalised, so it must equal a published entry exactly, and any failure yields
			// null and a 404.
			String path = URLDecoder.decode(query >= 0 ? target.substring(0, query) : target, "UTF-8");
			File file = new File(root, path).getCanonicalFile();
			return file.isFile() && published.contains(file.getPath()) ? file : null;
		} catch (Exception e) {
			return null;
		}
	}

	private static void reply(OutputStream out, String status, String headers) throws IOException {
		// Error replies carry no body.
		out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
		out.flush();
	}

	private static void copy(File file, long start, long count, OutputStream out) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			raf.seek(start);
			byte[] buf = new byte[64 * 1024];
			while (count > 0) {
				// Reads at most 64 KiB, or the bytes still owed. It stops early if the file turns
				// out shorter than the length sent.
				int n = raf.read(buf, 0, (int) Math.min(buf.length, count));
				if (n < 0)
					break;
				out.write(buf, 0, n);
				count -= n;
			}
		} finally {
			raf.close();
		}
	}

	/** One header line without its CR LF; null at end of stream. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			// CR bytes are dropped, and bytes past 8192 are read but discarded.
			if (c != '\r' && line.size() < 8192)
				line.write(c);
		}
		// Null only when the stream ended with nothing read; a last line without LF is still
		// returned.
		return c == -1 && line.size() == 0 ? null : line.toString("ISO-8859-1");
	}
}

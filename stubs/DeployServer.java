/*
 * Stand-in for the deploy server, which this project cannot have here; it is not the real server.
 * Start: java stubs/DeployServer.java <httpPort> <rootDir>  (listens on 127.0.0.1 only)
 * - HTTP on httpPort: GET serves rootDir/<request path> (query ignored), 404 when absent; prints
 *   each request's path and query.
 * - Socket on httpPort - 1 (serverMode): prints every [[[type|||msg]]] a client sends, and sends
 *   each line typed on stdin, "<type> <msg>", to the connected client as [[[type|||msg]]].
 */
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpServer;

public class DeployServer {

	private static volatile Socket client;

	public static void main(String[] args) throws Exception {
		int httpPort = Integer.parseInt(args[0]);
		Path root = Paths.get(args[1]).toAbsolutePath().normalize();
		InetAddress local = InetAddress.getByName("127.0.0.1");

		HttpServer http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
		http.createContext("/", ex -> {
			URI uri = ex.getRequestURI();
			System.out.println("GET " + uri.getPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
			Path file = root.resolve(uri.getPath().substring(1)).normalize();
			if (!file.startsWith(root) || !Files.isRegularFile(file)) {
				ex.sendResponseHeaders(404, -1);
			} else {
				long size = Files.size(file);
				ex.sendResponseHeaders(200, size == 0 ? -1 : size);
				try (OutputStream os = ex.getResponseBody()) {
					Files.copy(file, os);
				}
			}
			ex.close();
		});
		http.start();

		ServerSocket ss = new ServerSocket(httpPort - 1, 50, local);
		System.out.println("deploy server stand-in: http " + local.getHostAddress() + ":" + httpPort + " root=" + root + ", socket :" + (httpPort - 1));
		Thread acceptThread = new Thread(() -> {
			while (true) {
				try {
					Socket s = ss.accept();
					client = s;
					System.out.println("client connected: " + s.getRemoteSocketAddress());
					new Thread(() -> printMessages(s)).start();
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
		});
		acceptThread.start();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			line = line.trim();
			if (line.isEmpty()) {
				continue;
			}
			int i = line.indexOf(' ');
			String type = i == -1 ? line : line.substring(0, i);
			String msg = i == -1 ? "" : line.substring(i + 1).trim();
			Socket s = client;
			if (s == null) {
				System.out.println("no client connected, not sent: " + line);
				continue;
			}
			OutputStream os = s.getOutputStream();
			os.write(("[[[" + type + "|||" + msg + "]]]").getBytes(StandardCharsets.UTF_8));
			os.flush();
			System.out.println("sent: [[[" + type + "|||" + msg + "]]]");
		}
	}

	private static void printMessages(Socket s) {
		StringBuilder sb = new StringBuilder();
		byte[] buff = new byte[2048];
		try {
			InputStream is = s.getInputStream();
			for (int n = is.read(buff); n != -1; n = is.read(buff)) {
				sb.append(new String(buff, 0, n, StandardCharsets.UTF_8));
				for (int end = sb.indexOf("]]]"); end != -1; end = sb.indexOf("]]]")) {
					System.out.println("recv: " + sb.substring(Math.max(sb.indexOf("[[["), 0), end + 3));
					sb.delete(0, end + 3);
				}
			}
		} catch (Exception e) {
			System.out.println("client error: " + e);
		}
		System.out.println("client disconnected: " + s.getRemoteSocketAddress());
	}
}

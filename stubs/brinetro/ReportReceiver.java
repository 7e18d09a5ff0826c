package brinetro;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the vendor's error-report and troubleshooting hosts: a small HTTP server on 127.0.0.1 that
 * answers every POST with 200 and stores its body as a numbered file, named after the request path, in a
 * folder. Run: java -cp target/classes brinetro.ReportReceiver PORT FOLDER, and point the program at it with
 * -Dads.error.url=http://127.0.0.1:PORT/error.php -Dads.troubleshoot.url=http://127.0.0.1:PORT/troubleshoot.php
 */
public class ReportReceiver {

	private static int count;

	public static HttpServer start(int port, File folder) throws Exception {
		folder.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			byte[] body;
			try (InputStream in = exchange.getRequestBody()) {
				body = in.readAllBytes();
			}
			String name = exchange.getRequestURI().getPath().replaceAll("[^A-Za-z0-9.]", "_");
			synchronized (ReportReceiver.class) {
				Files.write(new File(folder, (++count) + name + ".txt").toPath(), body);
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Receiving reports on 127.0.0.1:" + args[0] + " into " + args[1]);
	}
}

/*
 * Stand-in for the tracking server that InFlight talks to (MobileUploadServlet and
 * MobileDownloadServlet under /InFlightServer/), which can't be had: a small working replacement
 * on loopback, written from what DataLogger.upload, LayerStore.downloadLayers and
 * SliceMap.downloadMap send and read.
 *
 *   java -cp target/lib/inflight-stubs.jar standin.TrackingServer [--port 8080] [--uploads DIR]
 *        [--marks FILE] [--map FILE]
 *
 * Upload: the body is version 1, user, password, record count and the 28-byte records; each
 * upload is kept as a file in the uploads folder and answered 200. Download: the body is 2, user,
 * password and the kind (1 marks, 2 map); the answer is the marks or map file given at start, or
 * 404 when there is none.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class TrackingServer {
	private final File uploads;
	private final File marks;
	private final File map;
	private final HttpServer server;
	private int uploadCount;

	public TrackingServer(int port, File uploads, File marks, File map) throws IOException {
		this.uploads = uploads;
		this.marks = marks;
		this.map = map;
		uploads.mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/InFlightServer/MobileUploadServlet", this::upload);
		server.createContext("/InFlightServer/MobileDownloadServlet", this::download);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static byte[] body(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			return readAll(in);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void answer(HttpExchange exchange, int status, byte[] data) throws IOException {
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}

	private void upload(HttpExchange exchange) throws IOException {
		byte[] data = body(exchange);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			int version = in.readInt();
			String user = in.readUTF();
			String password = in.readUTF();
			int records = in.readInt();
			if (version != 1 || records < 0 || in.available() != records * 28) {
				throw new IOException("not a log of " + records + " records");
			}
			File file;
			synchronized (this) {
				file = new File(uploads, "upload-" + (++uploadCount) + "-" + System.currentTimeMillis() + ".log");
			}
			Files.write(file.toPath(), data);
			System.out.println("Upload from " + user + " (" + password + "): " + records + " records in " + file);
			answer(exchange, 200, new byte[0]);
		} catch (IOException e) {
			System.out.println("Refused upload: " + e.getMessage());
			answer(exchange, 400, new byte[0]);
		}
	}

	private void download(HttpExchange exchange) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body(exchange)));
		try {
			if (in.readInt() != 2) {
				throw new IOException("unknown request");
			}
			String user = in.readUTF();
			in.readUTF();
			int kind = in.readInt();
			File file = kind == 1 ? marks : kind == 2 ? map : null;
			System.out.println("Download of kind " + kind + " for " + user + ": " + file);
			if (file == null || !file.isFile()) {
				answer(exchange, 404, new byte[0]);
			} else {
				answer(exchange, 200, Files.readAllBytes(file.toPath()));
			}
		} catch (IOException e) {
			answer(exchange, 400, new byte[0]);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = 8080;
		File uploads = new File("uploads");
		File marks = null;
		File map = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--port")) {
				port = Integer.parseInt(args[i + 1]);
			} else if (args[i].equals("--uploads")) {
				uploads = new File(args[i + 1]);
			} else if (args[i].equals("--marks")) {
				marks = new File(args[i + 1]);
			} else if (args[i].equals("--map")) {
				map = new File(args[i + 1]);
			}
		}
		TrackingServer server = new TrackingServer(port, uploads, marks, map);
		System.out.println("Tracking server on 127.0.0.1:" + server.getPort() + ", uploads in " + uploads);
	}
}

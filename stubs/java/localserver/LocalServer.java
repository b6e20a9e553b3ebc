/*
 * One handler takes every request: TileAnswers first, then SearchAnswers, and 404 when neither
 * claims the path. An exception becomes a 500 carrying its text, and the exchange is closed in
 * every case. An eight-thread pool serves requests, and stop() ends both the server and the pool
 * at once.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Local stand-in for the map, layer, search, route and location-grid servers the SDK calls; it is
 * no part of the SDK. One plain JDK HTTP server on 127.0.0.1: tile, layer, DTM and grid paths
 * (/map/zh/, /map/en/, /traffic/, /pass/, /hot, /gps/, /dtm/, /dtmt/, /grid/) go to TileAnswers,
 * searches and routes (/service/, /route/, /walk/, /place/) to SearchAnswers; every answer is
 * computed from the request and the data files in stubs/data. Anything else gets 404.
 * <p>
 * Alone, from the project root after {@code mvn compile}:
 * {@code java -cp target/classes localserver.LocalServer [port [dataDir]]}, port 8765 and
 * stubs/data by default. In a test: {@code LocalServer.start(port, dataDir)} ... {@code stop()}.
 */
public class LocalServer {
	public static final int DEFAULT_PORT = 8765;

	private final HttpServer server;
	private final ExecutorService executor;

	private LocalServer(HttpServer server, ExecutorService executor) {
		this.server = server;
		this.executor = executor;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File dataDir = new File(args.length > 1 ? args[1] : "stubs/data");
		start(port, dataDir);
		System.out.println("local server on http://127.0.0.1:" + port + "/ with data in " + dataDir.getAbsolutePath());
	}

	/** Loads the data and starts serving; the server runs until stop(). */
	public static LocalServer start(int port, final File dataDir) throws IOException {
		final SearchAnswers search = new SearchAnswers(dataDir);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		ExecutorService executor = Executors.newFixedThreadPool(8);
		server.setExecutor(executor);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					URI uri = ex.getRequestURI();
					String path = uri.getPath(), query = uri.getRawQuery();
					if (!TileAnswers.answer(ex, path, query, dataDir) && !search.answer(ex, path, query)) {
						send(ex, 404, "text/plain", "no such path: " + path);
					}
				} catch (Exception e) {
					e.printStackTrace();
					send(ex, 500, "text/plain", e.toString());
				} finally {
					ex.close();
				}
			}
		});
		server.start();
		return new LocalServer(server, executor);
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** Sends a whole reply; text types are marked UTF-8. */
	static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		send(ex, status, type + ";charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}

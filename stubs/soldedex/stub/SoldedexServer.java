// Stand-in for the Soldedex video API, which can't be reached from here: a small HTTP server on
// 127.0.0.1 that answers GET /categories/<category> with the JSON list of the clips in the media
// folder's <category> folder (title from the file name, timestamps from the file, thumbnail and
// source as addresses on this server), and serves those files under /media/. Unknown paths get 404.
// Start: java stubs/soldedex/stub/SoldedexServer.java <port> <media folder>
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class SoldedexServer {

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Soldedex stand-in on http://127.0.0.1:" + args[0]);
	}

	public static HttpServer start(int port, File mediaFolder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/categories/", exchange -> {
			File folder = new File(mediaFolder, exchange.getRequestURI().getPath().substring("/categories/".length()));
			File[] clips = folder.listFiles((dir, name) -> name.endsWith(".mp4"));
			if (clips == null) {
				send(exchange, 404, "text/plain", "No such category".getBytes(StandardCharsets.UTF_8));
				return;
			}
			Arrays.sort(clips);
			String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/media/" + folder.getName() + "/";
			StringBuilder json = new StringBuilder("{\"result\":1,\"medias\":[");
			Set<Long> timestamps = new HashSet<>();
			for (File clip : clips) {
				String name = clip.getName().substring(0, clip.getName().length() - 4);
				long timestamp = clip.lastModified();
				while (!timestamps.add(timestamp)) {
					timestamp++;
				}
				json.append(timestamps.size() > 1 ? "," : "")
						.append("{\"title\":\"").append(name.replace('_', ' '))
						.append("\",\"source\":\"").append(base).append(clip.getName())
						.append("\",\"timestamp\":").append(timestamp)
						.append(",\"unix_timestamp\":").append(timestamp / 1000)
						.append(",\"thumbnail\":{\"url\":\"").append(base).append(name).append(".jpg\"}}");
			}
			send(exchange, 200, "application/json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/media/", exchange -> {
			File file = new File(mediaFolder, exchange.getRequestURI().getPath().substring("/media/".length()));
			if (!file.isFile()) {
				send(exchange, 404, "text/plain", "No such file".getBytes(StandardCharsets.UTF_8));
				return;
			}
			// Thumbnails go as octet-stream: URL.getContent() turns an image/* answer into an image producer.
			send(exchange, 200, file.getName().endsWith(".mp4") ? "video/mp4" : "application/octet-stream",
					Files.readAllBytes(file.toPath()));
		});
		server.start();
		return server;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}

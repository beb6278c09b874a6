// Stand-in for the firmware (OTA) catalogue server, which can't be had here: HTTP on loopback.
// GET <ota.url>/<brand>/<model> answers {"status":200,"productmodel":{"version":"a.b.c.d","url":...}}
// for a model put in the catalogue, {"status":501} for any other.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OtaStandIn {
	private final HttpServer server;
	/** "brand/model" -> {version, url} */
	private final Map<String, String[]> catalogue = new ConcurrentHashMap<String, String[]>();

	private OtaStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String[] path = exchange.getRequestURI().getPath().split("/");
				String[] entry = path.length < 2 ? null : catalogue.get(path[path.length - 2] + "/" + path[path.length - 1]);
				String json;
				if (entry == null) {
					json = "{\"status\":501}";
				} else {
					json = "{\"status\":200,\"productmodel\":{\"version\":" + quote(entry[0]) + ",\"url\":"
							+ quote(entry[1]) + "}}";
				}
				byte[] body = json.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
		});
		server.start();
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	public static OtaStandIn start(int port) {
		try {
			return new OtaStandIn(port);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Makes version (a.b.c.d) at url the newest firmware of the brand's model. */
	public void put(String brand, String model, String version, String url) {
		catalogue.put(brand + "/" + model, new String[] { version, url });
	}

	/** java standin.OtaStandIn 8081 [brand model version url]... */
	public static void main(String[] args) {
		OtaStandIn ota = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
		for (int i = 1; i + 3 < args.length; i += 4)
			ota.put(args[i], args[i + 1], args[i + 2], args[i + 3]);
		System.out.println("OTA stand-in on http://127.0.0.1:" + ota.getPort());
	}
}

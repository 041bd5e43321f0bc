// Stand-in, on a loopback port, for the plug-in release site and the metrics service (neither can be
// reached here). GET /servermods/files?projectIds=N lists the files in FOLDER/N, oldest first, each
// with a download URL served from /files/; a POST to /plugin/NAME is a metrics report, printed.
// Start: mvn -q compile exec:java -Dexec.mainClass=releasesite.ReleaseSite -Dexec.args="PORT FOLDER"
package releasesite;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ReleaseSite {
	
	public static void main(String[] args) throws IOException {
		System.out.println("Release site and metrics stand-in on " + start(Integer.parseInt(args[0]), new File(args[1])));
	}
	
	@SuppressWarnings("unchecked")
	public static String start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		String host = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/servermods/files", exchange -> {
			String id = exchange.getRequestURI().getQuery().replace("projectIds=", "");
			File[] files = new File(folder, id).listFiles();
			files = files == null ? new File[0] : files;
			Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
			JSONArray list = new JSONArray();
			for (File file : files) {
				JSONObject entry = new JSONObject();
				entry.put("name", file.getName().replaceAll("\\.jar$", ""));
				entry.put("downloadUrl", host + "/files/" + id + "/" + file.getName().replace(" ", "%20"));
				list.add(entry);
			}
			reply(exchange, list.toJSONString().getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/files/", exchange -> reply(exchange, Files.readAllBytes(new File(folder, exchange.getRequestURI().getPath().substring(7)).toPath())));
		server.createContext("/plugin/", exchange -> {
			System.out.println("[metrics] " + exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			reply(exchange, new byte[0]);
		});
		server.start();
		return host;
	}
	
	private static void reply(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length > 0 ? body.length : -1);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
	
}

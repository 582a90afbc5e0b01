/*
 * Stand-in for the Vorto repository server, which no longer exists. It serves the Vorto model files
 * of one folder on the repository's REST paths: <base>/model/<namespace>/<name>/<version> gives a
 * model's metadata as JSON, <base>/model/file/<namespace>/<name>/<version> its file. A model it does
 * not have gives 404 Not Found with a line of text. Start: RepositoryServer <port> <folder>, then
 * point the plug-in at http://127.0.0.1:<port>/rest with -Dvorto.repository.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.vorto.core.api.model.model.ModelType;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Each request walks the folder's files in listing order, reads only those whose name ends with a
 * model type's extension, and answers with the first whose namespace and version header lines and
 * declared name equal the three path segments after /model/ or /model/file/. A path with another
 * count of segments, or a matching file that is empty, gets the 404 answer. The metadata comes
 * from the same header lines, plus one reference for each using statement.
 */
public class RepositoryServer {

	private static final Pattern NAME = Pattern.compile("\\b(?:entity|enum|functionblock|infomodel|\\w+mapping)\\s+(\\w+)");
	private static final Pattern USING = Pattern.compile("\\busing\\s+([\\w.]+)\\.(\\w+)\\s*;\\s*(\\S+)");

	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> answer(exchange, folder));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Vorto repository stand-in at http://127.0.0.1:" + args[0] + "/rest serving " + args[1]);
	}

	private static void answer(HttpExchange exchange, File folder) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String[] id = path.replaceFirst(".*?/model/(file/)?", "").split("/");
		byte[] body = new byte[0];
		File[] files = folder.listFiles();
		for (int i = 0; files != null && i < files.length && body.length == 0 && id.length == 3; i++) {
			ModelType modelType = modelType(files[i].getName());
			String text = modelType == null ? "" : Files.readString(files[i].toPath());
			if (modelType != null && id[0].equals(value(text, "namespace")) && id[1].equals(find(NAME, text))
					&& id[2].equals(value(text, "version"))) {
				body = path.contains("/model/file/") ? Files.readAllBytes(files[i].toPath())
						: metadata(text, modelType).getBytes(StandardCharsets.UTF_8);
			}
		}
		boolean found = body.length > 0;
		if (!found) {
			body = ("No model at " + path).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", (found ? "application/json" : "text/plain") + "; charset=UTF-8");
		exchange.sendResponseHeaders(found ? 200 : 404, body.length);
		try (OutputStream output = exchange.getResponseBody()) {
			output.write(body);
		}
	}

	private static String metadata(String text, ModelType modelType) {
		List<Map<String, String>> references = new ArrayList<>();
		for (Matcher using = USING.matcher(text); using.find();) {
			references.add(id(using.group(1), using.group(2), using.group(3)));
		}
		Map<String, Object> resource = new LinkedHashMap<>();
		resource.put("id", id(value(text, "namespace"), find(NAME, text), value(text, "version")));
		resource.put("modelType", modelType);
		resource.put("displayName", value(text, "displayname"));
		resource.put("description", value(text, "description"));
		resource.put("references", references);
		return new Gson().toJson(resource);
	}

	private static Map<String, String> id(String namespace, String name, String version) {
		Map<String, String> id = new LinkedHashMap<>();
		id.put("namespace", namespace);
		id.put("name", name);
		id.put("version", version);
		return id;
	}

	private static ModelType modelType(String fileName) {
		for (ModelType modelType : ModelType.values()) {
			if (fileName.endsWith(modelType.getExtension())) {
				return modelType;
			}
		}
		return null;
	}

	/**
	 * The value after a keyword that starts a line of the model header, without its quotes.
	 */
	private static String value(String text, String keyword) {
		String value = find(Pattern.compile("(?m)^\\s*" + keyword + "\\s+(\"[^\"]*\"|\\S+)"), text);
		return value == null ? null : value.replace("\"", "");
	}

	private static String find(Pattern pattern, String text) {
		Matcher matcher = pattern.matcher(text);
		return matcher.find() ? matcher.group(1) : null;
	}
}

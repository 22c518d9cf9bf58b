// Stand-in for the content server that the app's ZIP_URL and REG_URL name, for running and testing on this machine.
// Run: java stubs/server/ContentServer.java [port] [content folder] [version] [app key]
// (defaults 8190, stubs/content, 2, and the key the app sends: "html5pf8ei" + the APP_KEY string resource).
// /content?Mode=Auth&uuid=U&ut=T&hash=md5(U+T+key) answers a session id; Mode=Info&uuid=U&sesid=S answers
// {"Version":"<version>","ZIPFile":"web.zip"}; Mode=Download&uuid=U&sesid=S answers a zip of the content folder.
// /reg?...&device_token=D&...&uuid=U records the device token and answers OK.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ContentServer {
	static final Map<String, String> sessions = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8190;
		Path content = Paths.get(args.length > 1 ? args[1] : "stubs/content");
		String version = args.length > 2 ? args[2] : "2";
		String appKey = args.length > 3 ? args[3] : "html5pf8eibigecho";
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/content", ex -> {
			Map<String, String> q = query(ex);
			String mode = q.getOrDefault("Mode", "");
			String uuid = q.getOrDefault("uuid", "");
			if (mode.equals("Auth")) {
				if (!md5(uuid + q.getOrDefault("ut", "") + appKey).equals(q.get("hash"))) {
					send(ex, 403, "NG".getBytes());
					return;
				}
				String sesid = UUID.randomUUID().toString().replace("-", "");
				sessions.put(sesid, uuid);
				send(ex, 200, sesid.getBytes());
			} else if (!uuid.equals(sessions.get(q.getOrDefault("sesid", "")))) {
				send(ex, 403, "NG".getBytes());
			} else if (mode.equals("Info")) {
				send(ex, 200, ("{\"Version\":\"" + version + "\",\"ZIPFile\":\"web.zip\"}").getBytes());
			} else if (mode.equals("Download")) {
				send(ex, 200, zip(content));
			} else {
				send(ex, 400, "NG".getBytes());
			}
		});
		server.createContext("/reg", ex -> {
			Map<String, String> q = query(ex);
			if (!q.containsKey("device_token") || !q.containsKey("uuid")) {
				send(ex, 400, "NG".getBytes());
				return;
			}
			System.out.println("registered device_token=" + q.get("device_token") + " uuid=" + q.get("uuid"));
			send(ex, 200, "OK".getBytes());
		});
		server.start();
		System.out.println("ContentServer on port " + port + " serving " + content + " at version " + version);
	}

	static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		boolean head = ex.getRequestMethod().equals("HEAD");
		ex.getResponseHeaders().set("Content-Length", "" + body.length);
		ex.sendResponseHeaders(status, head ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			if (!head) out.write(body);
		}
	}

	static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] zip(Path content) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(content)) {
			List<Path> files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
			for (Path file : files) {
				zip.putNextEntry(new ZipEntry(content.relativize(file).toString().replace('\\', '/')));
				zip.write(Files.readAllBytes(file));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}
}

package adservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the ad server at https://api.m.adservice.example, which can't be had here. It keeps
 * one top ad per uid, seeded from stubs/seed.json, answers top_ad_detail and top_update, and serves
 * the images it keeps. It listens on 127.0.0.1:443; stubs/hosts points the name there.
 */
public class AdServer {
	private static final char[] PASSWORD = "adservice".toCharArray();
	private static final String DATA_URI = "data:image/png;base64,";
	public static final Map<String, JSONObject> ads = new HashMap<>();
	private static final Map<String, byte[]> images = new HashMap<>();
	private static HttpsServer server;

	/** Lays the seed anew, and starts the server the first time. */
	public static synchronized void start() throws Exception {
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), UTF_8));
		ads.clear();
		for (Iterator<String> uids = seed.keys(); uids.hasNext();) {
			String uid = uids.next();
			ads.put(uid, seed.getJSONObject(uid));
		}
		images.clear();
		images.put("/media/seed.png", Files.readAllBytes(Paths.get("stubs/media/seed.png")));
		if (server != null) {
			return;
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new FileInputStream("stubs/adservice.p12"), PASSWORD);
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", exchange -> {
			try {
				serve(exchange);
			} catch (JSONException e) {
				throw new IOException(e);
			}
		});
		server.start();
	}

	private static synchronized void serve(HttpExchange exchange) throws IOException, JSONException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/api/user/top_ad_detail/")) {
			JSONObject ad = ads.get(form(exchange.getRequestURI().getRawQuery()).get("uid"));
			answer(exchange, "application/json", (ad == null ? new JSONObject().put("status", 404)
					: new JSONObject().put("status", 200).put("msg", ad.toString())).toString().getBytes(UTF_8));
		} else if (path.equals("/api/ad/top_update/")) {
			Map<String, String> fields = form(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
			JSONObject ad = ads.get(fields.get("uid"));
			int status = 404;
			if (ad != null && ad.getString("ad_id").equals(fields.get("ad_id"))) {
				String img = fields.get("img");
				if (img.startsWith(DATA_URI)) {
					String kept = "/media/" + fields.get("uid") + "-" + images.size() + ".png";
					images.put(kept, Base64.getMimeDecoder().decode(img.substring(DATA_URI.length())));
					img = kept;
				}
				ad.put("ad_desc", fields.get("description")).put("ad_url", fields.get("link_to"))
						.put("ad_status", Integer.parseInt(fields.get("drop_status"))).put("ad_img", img);
				status = 200;
			}
			answer(exchange, "application/json", new JSONObject().put("status", status).toString().getBytes(UTF_8));
		} else if (images.containsKey(path)) {
			answer(exchange, "image/png", images.get(path));
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		}
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
			int equals = pair.indexOf('=');
			fields.put(URLDecoder.decode(pair.substring(0, equals), UTF_8), URLDecoder.decode(pair.substring(equals + 1), UTF_8));
		}
		return fields;
	}

	private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}

package com.seldalio.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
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
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the company's booking server, which cannot be had here. A small HTTP server on the
 * address that the app's R.string.server_url names (read from src/main/res/values/strings.xml). It
 * takes the wrapped requests that JsonReqRespHandler POSTs to /SmartSrvISAPI.dll?verb, checks their
 * hash and computes each verb's reply from the request and the data files in stubs/server/data
 * (on the test class path under bookingserver/). Card payments are settled on its own pay page.
 * The app sends its card quotes and bookings to the same address over https: the port answers
 * both, TLS with a self-signed certificate (made once with keytool under target/) that the JVM,
 * the device here, is told to trust.
 */
public class BookingServer {
	static final int PAY_DECLINED_REASON = 4;
	static final int LOGIN_TRIES = 3;
	static final int LOCKED_MINS = 15;

	private static BookingServer running;

	final String baseUrl;
	private final HttpServer http;
	private final ServerSocket front;
	private final ServerSocket tlsEnd;
	final JsonObject hello = data("hello.json").getAsJsonObject();
	final JsonArray addresses = data("addresses.json").getAsJsonArray();
	final JsonArray vehicles = data("vehicles.json").getAsJsonArray();
	final JsonArray accounts = data("accounts.json").getAsJsonArray();
	final JsonArray users = data("users.json").getAsJsonArray();
	final JsonArray vouchers = data("vouchers.json").getAsJsonArray();
	final JsonObject tariff = data("tariff.json").getAsJsonObject();
	final Map<Integer, JsonObject> jobs = new HashMap<>();
	final Map<Integer, Integer> failedLogins = new HashMap<>();
	private int nextJobId = 1000;
	private int nextUserId = 500;

	/**
	 * Starts the server on the app's server_url, or returns the one already running.
	 */
	public static synchronized BookingServer start() throws IOException {
		if (running == null)
			running = new BookingServer(appServerUrl());
		return running;
	}

	public static synchronized void stop() {
		if (running != null) {
			running.http.stop(0);
			try {
				running.front.close();
				running.tlsEnd.close();
			} catch (IOException e) {
				// already closed
			}
		}
		running = null;
	}

	public static void main(String[] args) throws IOException {
		System.out.println("booking server stand-in on " + start().baseUrl);
	}

	static String appServerUrl() throws IOException {
		String strings = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("<string name=\"server_url\">([^<]+)</string>").matcher(strings);
		if (!m.find())
			throw new IOException("no server_url in strings.xml");
		String url = m.group(1).trim();
		return url.endsWith("/") ? url : url + "/";
	}

	private BookingServer(String url) throws IOException {
		baseUrl = url;
		URI uri = URI.create(url);
		http = HttpServer.create(new InetSocketAddress(uri.getHost(), 0), 0);
		http.createContext("/", this::handle);
		http.start();
		tlsEnd = tls(uri.getHost()).getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName(uri.getHost()));
		front = new ServerSocket();
		front.setReuseAddress(true);
		front.bind(new InetSocketAddress(uri.getHost(), uri.getPort()));
		daemon(() -> accept(front, true));
		daemon(() -> accept(tlsEnd, false));
	}

	/**
	 * Passes each connection on to the http server; on the app's port a first byte of 22 (a TLS
	 * handshake) sends it through the TLS end first, which hands the plain bytes to the http server.
	 */
	private void accept(ServerSocket socket, boolean sniff) {
		while (!socket.isClosed()) {
			try {
				Socket client = socket.accept();
				daemon(() -> {
					try {
						int first = sniff ? client.getInputStream().read() : -1;
						Socket server = new Socket(front.getInetAddress(), first == 22 ? tlsEnd.getLocalPort() : http.getAddress().getPort());
						if (first >= 0)
							server.getOutputStream().write(first);
						pipe(server, client);
						pipe(client, server);
					} catch (IOException e) {
						close(client);
					}
				});
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "booking server");
		t.setDaemon(true);
		t.start();
	}

	private static void pipe(Socket from, Socket to) {
		daemon(() -> {
			try {
				from.getInputStream().transferTo(to.getOutputStream());
			} catch (IOException e) {
				// either side closed
			}
			close(from);
			close(to);
		});
	}

	private static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/**
	 * The TLS side: a self-signed certificate, kept under target/, which the JVM trusts from now
	 * on. Its name is localhost, the name the app's https client checks for 127.0.0.1.
	 */
	private static SSLContext tls(String host) throws IOException {
		File store = new File("target/bookingserver.p12");
		char[] pass = "standin".toCharArray();
		try {
			String ip = InetAddress.getByName(host).getHostAddress();
			if (!store.exists() && new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "server", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=localhost",
					"-ext", "san=dns:localhost,ip:" + ip, "-storetype", "PKCS12", "-keystore", store.getPath(),
					"-storepass", "standin", "-keypass", "standin").inheritIO().start().waitFor() != 0)
				throw new IOException("keytool failed");
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store)) {
				ks.load(in, pass);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pass);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
			System.setProperty("javax.net.ssl.trustStorePassword", "standin");
			System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
			return context;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static JsonElement data(String name) {
		InputStream in = BookingServer.class.getResourceAsStream("/bookingserver/" + name);
		return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
	}

	private void handle(HttpExchange ex) throws IOException {
		String reply;
		String type = "application/json";
		try {
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getQuery();
			if (path.endsWith("/pay")) {
				reply = payPage(query);
				type = "text/html";
			} else if (path.endsWith("/" + hello.get("addressShortcutFilename").getAsString())) {
				reply = data("shortcuts.json").toString();
			} else if (path.endsWith("SmartSrvISAPI.dll")) {
				reply = verb(query, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			} else {
				ex.sendResponseHeaders(404, -1);
				return;
			}
		} catch (RuntimeException e) {
			reply = error("Bad request: " + e.getMessage());
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	synchronized String verb(String name, String body) {
		JsonObject wrapper = JsonParser.parseString(body).getAsJsonObject();
		String id = wrapper.get("id").getAsString();
		String request = wrapper.get("request").getAsString();
		if (!sha256(id + request).equals(wrapper.get("hash").getAsString()))
			return error("Request hash does not match");
		JsonObject req = JsonParser.parseString(request).getAsJsonObject();
		switch (name) {
			case "hello": return hello.toString();
			case "search": return Verbs.search(this, req);
			case "location": return Verbs.location(this, req);
			case "showfree": return Verbs.showFree(this, req);
			case "book": return Verbs.book(this, req);
			case "resolvestatus": return Verbs.resolveStatus(this, req);
			case "cancel": return Verbs.cancel(this, req);
			case "credentials": return Verbs.credentials(this, req);
			case "register": return Verbs.register(this, req);
			default: return error("Unknown verb " + name);
		}
	}

	/**
	 * The card payment page of a job: authorise and decline links; following one settles it.
	 */
	synchronized String payPage(String query) {
		Map<String, String> q = new HashMap<>();
		for (String pair : query.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		int jobId = Integer.parseInt(q.get("job"));
		JsonObject job = jobs.get(jobId);
		if (job == null)
			return "<html><body>Unknown payment</body></html>";
		String answer = q.get("answer");
		if (answer == null) {
			String link = baseUrl + "pay?job=" + jobId + "&answer=";
			return "<html><body><h3>Pay " + String.format("%.2f", job.get("price").getAsDouble()) + "</h3>"
					+ "<a id=\"authorise\" href=\"" + link + "authorise\">Authorise</a> "
					+ "<a id=\"decline\" href=\"" + link + "decline\">Decline</a></body></html>";
		}
		if (answer.equals("authorise")) {
			job.addProperty("authorised", true);
			job.addProperty("status", 1);
			if (!job.has("card"))
				job.addProperty("card", "xxxxxxxxxxxx1111¦T" + sha256("card" + jobId).substring(0, 16));
			job.addProperty("expiry", "12/" + (java.time.Year.now().getValue() % 100 + 2));
			return "<html><body>Payment authorised</body></html>";
		}
		job.addProperty("status", 7);
		job.addProperty("cancelReason", PAY_DECLINED_REASON);
		return "<html><body>Payment declined</body></html>";
	}

	int newJobId() {
		return ++nextJobId;
	}

	int newUserId() {
		return ++nextUserId;
	}

	static String newSession() {
		return UUID.randomUUID().toString();
	}

	JsonObject user(String key, JsonElement value) {
		if (value == null || value.isJsonNull())
			return null;
		for (JsonElement u : users)
			if (u.getAsJsonObject().has(key) && u.getAsJsonObject().get(key).equals(value))
				return u.getAsJsonObject();
		return null;
	}

	/**
	 * True when the request's session is the one its userID was given at login.
	 */
	boolean validSession(JsonObject req) {
		JsonObject u = user("userID", req.get("userID"));
		return u != null && u.has("session") && req.has("session") && u.get("session").equals(req.get("session"));
	}

	static String error(String message) {
		JsonObject e = new JsonObject();
		e.addProperty("error", message);
		return e.toString();
	}

	static String sha256(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static List<JsonObject> objects(JsonArray array) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonElement e : array)
			list.add(e.getAsJsonObject());
		return list;
	}
}

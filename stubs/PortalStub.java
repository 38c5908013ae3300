// Stand-in for the portal server, which can't be had here: it answers only the app's own calls under
// /esop/guest/mobile/ (ping.do, login.do, ssoConfig.do, customization.do) from the users and settings of
// portal.properties beside it. HTTPS with a self-signed certificate for localhost made by keytool at start,
// or plain HTTP. Run from the project's root: java stubs/PortalStub.java <port> [http]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalStub {
	public final Properties settings = new Properties();
	/** JSESSIONID to user name */
	public final Map<String, String> sessions = new ConcurrentHashMap<>();
	private final HttpServer server;

	public PortalStub(int port, boolean https) throws Exception {
		try (InputStream in = new FileInputStream("stubs/portal.properties")) {
			settings.load(in);
		}
		InetSocketAddress address = new InetSocketAddress("localhost", port);
		server = https ? HttpsServer.create(address, 0) : HttpServer.create(address, 0);
		if (https)
			((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
		server.createContext("/esop/guest/mobile/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws Exception {
		PortalStub stub = new PortalStub(Integer.parseInt(args[0]), !(args.length > 1 && args[1].equals("http")));
		System.out.println("Portal stand-in at " + stub.url());
	}

	public String url() {
		return (server instanceof HttpsServer ? "https" : "http") + "://localhost:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static SSLContext selfSigned() throws Exception {
		Path store = Files.createTempDirectory("stub").resolve("localhost.p12");
		char[] password = "changeit".toCharArray();
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "365", "-storetype", "PKCS12",
				"-keystore", store.toString(), "-storepass", "changeit").inheritIO().start();
		if (keytool.waitFor() != 0)
			throw new IOException("keytool failed");
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(store)) {
			keys.load(in, password);
		}
		KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		managers.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(managers.getKeyManagers(), null, null);
		return context;
	}

	/** [password, ok|expired|otp, language] of a user, or null */
	private String[] user(String name) {
		String entry = name == null ? null : settings.getProperty("user." + name);
		return entry == null ? null : entry.split(" ");
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] parts = pair.split("=", 2);
			if (parts.length == 2)
				form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
		}
		String session = null;
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		for (String cookie : cookies == null ? new String[0] : cookies.split(";"))
			if (cookie.trim().startsWith("JSESSIONID="))
				session = cookie.trim().substring("JSESSIONID=".length());
		String name = session == null ? null : sessions.get(session);
		String[] user = user(name);

		String path = exchange.getRequestURI().getPath();
		String answer;
		if (path.endsWith("/ping.do")) {
			answer = "{\"success\":true}";
		} else if (path.endsWith("/login.do") && "true".equals(form.get("changePage"))) {
			String password = form.getOrDefault("password", "");
			if (user == null || !user[1].equals("expired"))
				answer = refusal("No password change was asked in this session");
			else if (password.isEmpty() || !password.equals(form.get("confirmpwd")))
				answer = refusal("The two passwords must be equal");
			else {
				settings.setProperty("user." + name, password + " ok " + user[2]);
				answer = "{\"success\":true}";
			}
		} else if (path.endsWith("/login.do")) {
			name = form.get("login");
			user = user(name);
			if (user == null || !user[0].equals(form.get("password")))
				answer = refusal("Wrong username or password");
			else if (user[1].equals("otp")) {
				send(exchange, "text/html", "<html><body><form action=\"webLogin.do\">One-time code: <input name=\"otp\"></form></body></html>");
				return;
			} else {
				session = UUID.randomUUID().toString();
				sessions.put(session, name);
				exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
				answer = user[1].equals("expired") ? "{\"success\":false,\"passwordExpired\":true,\"errorMessage\":\"Your password has expired: choose a new one\"}"
						: "{\"success\":true}";
			}
		} else if (path.endsWith("/ssoConfig.do")) {
			String ssoUrl = settings.getProperty("ssoUrl", "");
			answer = ssoUrl.isEmpty() ? refusal("Single sign-on is not set up on this server") : "{\"success\":true,\"ssoUrl\":\"" + ssoUrl + "\"}";
		} else if (path.endsWith("/customization.do")) {
			if (user == null || !user[1].equals("ok"))
				answer = refusal("Not logged in");
			else {
				StringBuilder ui = new StringBuilder();
				for (String key : settings.stringPropertyNames())
					if (key.startsWith("ui."))
						ui.append(ui.length() > 0 ? "," : "").append('"').append(key.substring(3)).append("\":\"").append(settings.getProperty(key)).append('"');
				String logo = Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of("stubs", "logo.png")));
				answer = "{\"success\":true,\"language\":\"" + user[2] + "\",\"ui\":{" + ui + "},\"logo\":\"" + logo + "\"}";
			}
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		send(exchange, "application/json", answer);
	}

	private static String refusal(String message) {
		return "{\"success\":false,\"errorMessage\":\"" + message + "\"}";
	}

	private static void send(HttpExchange exchange, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}

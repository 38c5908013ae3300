/*
 * Keeps the app's settings in one private SharedPreferences file, plus process-wide static HTTP
 * state: the session cookie list and the certificates that servers showed during handshakes.
 * httpRequest sends the current session cookies, stores the cookies the server sets, and for HTTPS
 * records the server's leaf certificate so the login flow can ask the user about trust.
 * retrieveSSLCert does the same for a sign-in host, into separate fields. Session cookies move
 * both ways between the HTTP client and the web view: parseCookieString and
 * getVisitorCookieFromList take the web view's cookies in, and publishCookies pushes them out to
 * CookieManager. Customization answers are saved under the keys that BaseActivity reads for
 * language, colours and logo.
 */
package it.velvalor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import it.velvalor.WebViewActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class Utils {
	private static final String TAG = "Utils";

	/**
	 * Leaf certificate of the last HTTPS server reached through httpRequest;
	 * getCertificateCommonName() reads it.
	 */
	private static X509Certificate certificate;
	/**
	 * Written by retrieveSSLCert's handshake and reset to null when that starts, so it is null
	 * after a failed handshake.
	 */
	private static X509Certificate certificateIDP;
	/**
	 * Set only through setPinnedCertificates and read only through its getter.
	 */
	private static X509Certificate[] pinnedCertificates;
	/**
	 * The full chain from the last retrieveSSLCert handshake; reset together with certificateIDP.
	 */
	private static X509Certificate[] pinnedCertificatesTemp;
	/**
	 * Only touched inside synchronized static methods, so requests on several background threads
	 * don't corrupt it; callers receive copies.
	 */
	private static final List<Cookie> sessionsCookies = new ArrayList<Cookie>();

	private final SharedPreferences preferences;

	public Utils(Context context) {
		// Every instance opens the same "velvalor" file, so a setting saved by one screen is seen
		// by all the others.
		preferences = context.getSharedPreferences("velvalor", Context.MODE_PRIVATE);
	}

	// settings

	public String loadUrl() {
		return preferences.getString("url", "");
	}

	public void saveURL(String url) {
		preferences.edit().putString("url", url).apply();
	}

	public void saveLoginSettings(String username, String password, boolean remember) {
		// A password that is not remembered is stored as "", so loadPassword returns ""
		// afterwards.
		preferences.edit().putString("username", username).putString("password", remember ? password : "")
				.putBoolean("rememberPassword", remember).apply();
	}

	public String loadUsername() {
		return preferences.getString("username", "");
	}

	public String loadPassword() {
		return preferences.getString("password", "");
	}

	public boolean loadRememberPassword() {
		return preferences.getBoolean("rememberPassword", false);
	}

	public void resetRememberPassword() {
		// Removing the key makes loadPassword fall back to "".
		preferences.edit().putBoolean("rememberPassword", false).remove("password").apply();
	}

	public boolean hasLoginSetting() {
		// True only when both the address and the username are non-empty; a password is not
		// required.
		return !loadUrl().equals("") && !loadUsername().equals("");
	}

	public boolean isSSO() {
		return preferences.getBoolean("sso", false);
	}

	public void saveSSOSettings() {
		preferences.edit().putBoolean("sso", true).apply();
	}

	public void resetSSOSettings() {
		preferences.edit().putBoolean("sso", false).apply();
	}

	public boolean isConfirmedSslExceptionByUser() {
		return preferences.getBoolean("confirmedSslException", false);
	}

	public void setConfirmedSslExceptionByUser() {
		preferences.edit().putBoolean("confirmedSslException", true).apply();
	}

	public void setConfirmedSslExceptionByUserForIDP(String origin) {
		// Android's getStringSet result must not be modified, so a copy is extended and written
		// back; adding an origin twice changes nothing.
		Set<String> origins = new HashSet<String>(preferences.getStringSet("confirmedIDP", new HashSet<String>()));
		origins.add(origin);
		preferences.edit().putStringSet("confirmedIDP", origins).apply();
	}

	/** Keeps the origin of the SSO sign-in page, written as WebViewActivity checks it. */
	public void saveSSOUrl(String ssoUrl) {
		Uri uri = Uri.parse(ssoUrl);
		if (uri.getHost() != null)
			preferences.edit().putString("ssoOrigin", "https://" + uri.getHost() + (uri.getPort() != -1 ? ":" + uri.getPort() : "")).apply();
	}

	public boolean checkSSOUrl(String origin) {
		// The match is exact on scheme, host and port, or the origin must be one the user
		// confirmed for a sign-in server.
		return origin.equals(preferences.getString("ssoOrigin", null))
				|| preferences.getStringSet("confirmedIDP", new HashSet<String>()).contains(origin);
	}

	public void saveLanguage(String language) {
		preferences.edit().putString("language", language).apply();
	}

	public String loadLanguage() {
		// The default uses Locale.toString, as in "en_US", which getLanguageConfig turns into a
		// language tag.
		return preferences.getString("language", Locale.getDefault().toString());
	}

	public String loadDownloadedLanguage() {
		return preferences.getString("downloadedLanguage", null);
	}

	public String loadDownloadedColor(String key) {
		// The "ui." prefix matches the keys that saveCustomization writes.
		return preferences.getString("ui." + key, null);
	}

	public Bitmap loadDownloadedLogo() {
		String logo = preferences.getString("downloadedLogo", null);
		if (logo == null)
			return null;
		// The logo is stored as Base64 text; decodeByteArray returns null if the bytes are not an
		// image.
		byte[] bytes = Base64.decode(logo, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/** Keeps the language, colours and logo of a successful customization.do answer. */
	public void saveCustomization(JSONObject customization) {
		SharedPreferences.Editor editor = preferences.edit();
		// Only keys present in the answer overwrite; absent ones keep the earlier download. Values
		// must be strings, or a cast throws before apply and nothing from that answer is saved.
		if (customization.get("language") != null)
			editor.putString("downloadedLanguage", (String) customization.get("language"));
		if (customization.get("logo") != null)
			editor.putString("downloadedLogo", (String) customization.get("logo"));
		// The instanceof check also covers a missing "ui" entry.
		if (customization.get("ui") instanceof JSONObject) {
			JSONObject ui = (JSONObject) customization.get("ui");
			for (Object key : ui.keySet())
				editor.putString("ui." + key, (String) ui.get(key));
		}
		editor.apply();
	}

	// HTTP

	/** GET, or a form POST when there are parameters, in the session; the body, or null when the call fails. */
	public static String httpRequest(String address, Map<String, String> parameters) {
		// Any exception, from a bad address to a dropped connection, is logged and turned into a
		// null result.
		try {
			URL url = new URL(address);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// Only HTTPS connections change the recorded certificate; plain http leaves it as it
			// was.
			if (connection instanceof HttpsURLConnection) {
				((HttpsURLConnection) connection).setSSLSocketFactory(recordingSocketFactory(false));
				((HttpsURLConnection) connection).setHostnameVerifier((host, session) -> true);
			}
			// Cookies are joined as "a=1; b=2; ", with a trailing separator.
			StringBuilder cookies = new StringBuilder();
			for (Cookie cookie : getSessionsCookies())
				cookies.append(cookie.getName()).append('=').append(cookie.getValue()).append("; ");
			if (cookies.length() > 0)
				connection.setRequestProperty("Cookie", cookies.toString());
			// Any non-null map, even an empty one, makes setDoOutput switch the request to POST.
			// URLEncoder writes a space as "+" and "&" as "%26", so the key "user" with the value
			// "a b" becomes "user=a+b".
			if (parameters != null) {
				StringBuilder form = new StringBuilder();
				for (Map.Entry<String, String> parameter : parameters.entrySet())
					form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(parameter.getKey(), "UTF-8"))
							.append('=').append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
				connection.setDoOutput(true);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(form.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			// A status of 400 or more reads the error stream, so the server's error body still
			// reaches the caller; that stream can be null.
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			// Header index 0 holds the status line with a null key, so the scan starts at 1 and
			// stops at the first null key.
			for (int i = 1; connection.getHeaderFieldKey(i) != null; i++) {
				if ("Set-Cookie".equalsIgnoreCase(connection.getHeaderFieldKey(i))) {
					// Each received cookie is tied to the host of this request.
					for (HttpCookie received : HttpCookie.parse(connection.getHeaderField(i)))
						keepCookie(received.getName(), received.getValue(), url.getHost());
				}
			}
			if (in == null)
				return null;
			// The "\\A" delimiter makes the whole stream a single token; an empty body gives "".
			try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
				return scanner.hasNext() ? scanner.next() : "";
			}
		} catch (Exception e) {
			e(TAG, "HTTP request to " + address + " failed: " + e);
			return null;
		}
	}

	private static synchronized void keepCookie(String name, String value, String domain) {
		// Removing by name keeps at most one cookie per name, whatever its domain, so a new
		// JSESSIONID replaces the old one.
		sessionsCookies.removeIf(cookie -> cookie.getName().equals(name));
		BasicClientCookie cookie = new BasicClientCookie(name, value);
		cookie.setDomain(domain);
		cookie.setPath("/");
		sessionsCookies.add(cookie);
	}

	public static synchronized List<Cookie> getSessionsCookies() {
		// The copy lets callers iterate without the lock while background requests add cookies.
		return new ArrayList<Cookie>(sessionsCookies);
	}

	/**
	 * Null simply empties the list; the tests use this to start without a session.
	 */
	public static synchronized void setSessionsCookies(List<Cookie> cookies) {
		sessionsCookies.clear();
		if (cookies != null)
			sessionsCookies.addAll(cookies);
	}

	// certificates

	/** Lets the handshake through and records the chain that the server shows: the user decides on trust. */
	private static SSLSocketFactory recordingSocketFactory(final boolean idp) throws Exception {
		SSLContext context = SSLContext.getInstance("TLS");
		// chain[0] is the server's leaf certificate. With idp true, the leaf and the full chain go
		// to the sign-in fields; otherwise the leaf replaces certificate.
		context.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
				if (idp) {
					certificateIDP = chain[0];
					pinnedCertificatesTemp = chain;
				} else {
					setCertificate(chain[0]);
				}
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		return context.getSocketFactory();
	}

	public static void setCertificate(X509Certificate serverCertificate) {
		certificate = serverCertificate;
	}

	public static String getCertificateCommonName() {
		return getCertificateCommonName(certificate);
	}

	/**
	 * The subject name is split on commas and the first part starting with "CN=" is returned:
	 * "CN=localhost,O=Org" gives "localhost". A null certificate or a subject without CN gives "".
	 */
	public static String getCertificateCommonName(X509Certificate serverCertificate) {
		if (serverCertificate != null) {
			for (String part : serverCertificate.getSubjectX500Principal().getName().split(","))
				if (part.trim().startsWith("CN="))
					return part.trim().substring(3);
		}
		return "";
	}

	/** Reads the certificate chain of host:443 for the sign-in server's trust question. */
	public static void retrieveSSLCert(String host) {
		// Both fields are cleared first, so after a failure the getters return null rather than an
		// earlier host's chain.
		certificateIDP = null;
		pinnedCertificatesTemp = null;
		// Port 443 is fixed. Only the handshake runs, and try-with-resources closes the socket
		// right after it.
		try (SSLSocket socket = (SSLSocket) recordingSocketFactory(true).createSocket(host, 443)) {
			socket.startHandshake();
		} catch (Exception e) {
			e(TAG, "Cannot read the certificate of " + host + ": " + e);
		}
	}

	public static X509Certificate getCertificatesIDP() {
		return certificateIDP;
	}

	public static X509Certificate[] getPinnedCertificates() {
		return pinnedCertificates;
	}

	public static void setPinnedCertificates(X509Certificate[] certificates) {
		pinnedCertificates = certificates;
	}

	public static X509Certificate[] getPinnedCertificatesTemp() {
		return pinnedCertificatesTemp;
	}

	public static void setPinnedCertificatesTemp(X509Certificate[] certificates) {
		pinnedCertificatesTemp = certificates;
	}

	// web view cookies

	/** The "name=value; ..." text of CookieManager.getCookie as cookies of the server. */
	public List<Cookie> parseCookieString(String cookieString) {
		// Null input gives an empty list.
		List<Cookie> cookies = new ArrayList<Cookie>();
		if (cookieString == null)
			return cookies;
		// Each cookie gets the saved server's host as its domain and "/" as its path.
		String host = Uri.parse(loadUrl()).getHost();
		// "a=1; b=2" yields a=1 and b=2. Pieces with no "=" or with "=" first are skipped, and
		// only the first "=" splits, so "t=x=y" gives the name t and the value "x=y".
		for (String pair : cookieString.split(";")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				BasicClientCookie cookie = new BasicClientCookie(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
				cookie.setDomain(host);
				cookie.setPath("/");
				cookies.add(cookie);
			}
		}
		return cookies;
	}

	/** Takes the web view's cookies as the session's when they hold the session cookie. */
	public boolean getVisitorCookieFromList(List<Cookie> cookies, CookieSyncManager cookieSyncManager, CookieManager cookieManager, Utils utils) {
		// The other three parameters are not used. Without JSESSIONID the session list is left
		// untouched and false is returned.
		if (!WebViewActivity.containsCookie(cookies, "JSESSIONID"))
			return false;
		setSessionsCookies(cookies);
		return true;
	}

	public void publishCookies(CookieSyncManager cookieSyncManager, CookieManager cookieManager, Utils utils) {
		for (Cookie cookie : getSessionsCookies())
			cookieManager.setCookie(utils.loadUrl(), cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain());
		cookieSyncManager.sync();
	}

	// helpers

	public static JSONObject convertToJson(String text) {
		if (text == null)
			return null;
		try {
			Object json = new JSONParser().parse(text);
			// Parse errors and non-object JSON such as arrays or numbers both give null, so
			// callers test a single null case.
			return json instanceof JSONObject ? (JSONObject) json : null;
		} catch (Exception e) {
			return null;
		}
	}

	public static void hideKeyboard(Window window) {
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	public static boolean isRTL() {
		// This reads the device's default locale, not the language saved in settings.
		return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
	}

	public static void e(String tag, String message) {
		Log.e(tag, message);
	}

	public static void i(String tag, String message) {
		Log.i(tag, message);
	}
}

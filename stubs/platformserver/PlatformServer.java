/*
 * Stand-in for the social platform's server (the talveren.jp hosts), used by tests and launchers; the real
 * server can't be had here. A small local HTTP(S) server on 127.0.0.1:80 and :443 (stubs/hosts points the
 * platform hosts here through -Djdk.net.hosts.file; its key store is the build's stub-keystore.p12, named by
 * javax.net.ssl.trustStore). It speaks OAuth 1.0a with HMAC-SHA1 signatures as the SDK's signpost client
 * does, issuing and checking its own tokens and verifier for its one user, who approves at once. It also
 * answers the people API, log polling and the friend finder, and a plain page for any other path.
 */
package platformserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Runs the local OAuth 1.0a exchange and API answers over shared static maps, with start() binding
 * the HTTP and HTTPS servers once from a daemon thread and rethrowing any setup failure to the
 * caller. For each request, handle() merges the query, the OAuth Authorization header and any form
 * body into one parameter list, then dispatches on host and path. The flows depend on call order:
 * request_token stores a fresh token, secret and callback; authorize sets that token's verifier
 * and redirects to the callback; access_token accepts the token only with a matching verifier and
 * a signature keyed by its secret, then drops the request token and stores a new access token. The
 * people API must be signed with a stored access token's secret, and the friend finder only when
 * it sends an Authorization header. sign() rebuilds the signature base string from the merged
 * parameters, and isSigned() compares the result in constant time. The log-polling counter is
 * changed and read only under the class lock.
 */
public class PlatformServer {
	/** The one registered application: consumer key = the app id, with no consumer secret. */
	static final String CONSUMER_KEY = "10001";
	static final String CONSUMER_SECRET = "";
	static final String USER_ID = "1";
	static final String USER_NICKNAME = "Stand-in User";
	static final String USER_EMAIL = "standin@talveren.jp";
	static final String LOG_POLLING_INTERVAL_HEADER = "X-Log-Polling-Interval";
	static final String LOG_POLLING_INTERVAL = "30";

	private static boolean started_ = false;
	/** request token -> {secret, callback, verifier (null until authorized)} */
	private static final Map<String, String[]> requestTokens_ = new ConcurrentHashMap<String, String[]>();
	/** access token -> secret */
	private static final Map<String, String> accessTokens_ = new ConcurrentHashMap<String, String>();
	private static int logPollingHits_ = 0;
	private static final SecureRandom random_ = new SecureRandom();

	/**
	 * Starts both servers once. A port already taken (by another test JVM's stand-in) is left to that one.
	 * The servers are started from a daemon thread, so their threads don't keep a launcher's JVM alive.
	 */
	public static synchronized void start() {
		if (started_) return;
		started_ = true;
		final Exception[] aFailure = new Exception[1];
		Thread aStarter = new Thread(new Runnable() {
			public void run() {
				try {
					bindAndStart(HttpServer.create(), 80);
					HttpsServer anHttps = HttpsServer.create();
					anHttps.setHttpsConfigurator(new HttpsConfigurator(createSSLContext()));
					bindAndStart(anHttps, 443);
				} catch (Exception anException) {
					aFailure[0] = anException;
				}
			}
		});
		aStarter.setDaemon(true);
		aStarter.start();
		try {
			aStarter.join();
		} catch (InterruptedException anException) {
			Thread.currentThread().interrupt();
		}
		if (aFailure[0] != null) throw new IllegalStateException("platform server stand-in", aFailure[0]);
	}

	public static synchronized int getLogPollingHits() {
		return logPollingHits_;
	}

	private static void bindAndStart(HttpServer aServer, int aPort) throws IOException {
		try {
			aServer.bind(new InetSocketAddress("127.0.0.1", aPort), 0);
		} catch (BindException anException) {
			return;
		}
		aServer.createContext("/", PlatformServer::handle);
		aServer.start();
	}

	private static SSLContext createSSLContext() throws Exception {
		char[] aPassword = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		KeyStore aKeyStore = KeyStore.getInstance("PKCS12");
		try (InputStream anInput = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			aKeyStore.load(anInput, aPassword);
		}
		KeyManagerFactory aFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		aFactory.init(aKeyStore, aPassword);
		// The first provider's TLS: under Robolectric that is Conscrypt, as for the clients (the JDK's own
		// engine can't start once Conscrypt's EC parameters come first)
		SSLContext aContext = SSLContext.getInstance("TLS");
		aContext.init(aFactory.getKeyManagers(), null, null);
		return aContext;
	}

	/** One handler for all hosts: dispatches on the Host header and the path. */
	private static void handle(HttpExchange anExchange) throws IOException {
		try {
			String aHost = anExchange.getRequestHeaders().getFirst("Host");
			aHost = aHost == null ? "" : aHost.toLowerCase().replaceFirst(":(80|443)$", "");
			String aPath = anExchange.getRequestURI().getRawPath();
			List<String[]> aParams = collectParams(anExchange);
			String aBaseUrl = (anExchange instanceof HttpsExchange ? "https://" : "http://") + aHost + aPath;
			String aMethod = anExchange.getRequestMethod();

			if (aHost.equals("open.talveren.jp") && aPath.equals("/oauth/request_token")) {
				String aCallback = first(aParams, "oauth_callback");
				if (aCallback == null || !isSigned(aMethod, aBaseUrl, aParams, "")) {
					send(anExchange, 401, "text/plain", "invalid signature");
					return;
				}
				String aToken = newToken();
				String aSecret = newToken();
				requestTokens_.put(aToken, new String[] { aSecret, aCallback, null });
				send(anExchange, 200, "application/x-www-form-urlencoded",
						"oauth_token=" + aToken + "&oauth_token_secret=" + aSecret + "&oauth_callback_confirmed=true");
			} else if (aHost.equals("open.talveren.jp") && aPath.equals("/oauth/authorize")) {
				String aToken = first(aParams, "oauth_token");
				String[] aRequest = aToken == null ? null : requestTokens_.get(aToken);
				if (aRequest == null) {
					send(anExchange, 401, "text/html", "<html><body>unknown request token</body></html>");
					return;
				}
				aRequest[2] = newToken();
				anExchange.getResponseHeaders().set("Location", aRequest[1] + (aRequest[1].contains("?") ? "&" : "?")
						+ "oauth_token=" + encode(aToken) + "&oauth_verifier=" + encode(aRequest[2]));
				send(anExchange, 302, "text/html", "");
			} else if (aHost.equals("open.talveren.jp") && aPath.equals("/oauth/access_token")) {
				String aToken = first(aParams, "oauth_token");
				String[] aRequest = aToken == null ? null : requestTokens_.get(aToken);
				if (aRequest == null || aRequest[2] == null || !aRequest[2].equals(first(aParams, "oauth_verifier"))
						|| !isSigned(aMethod, aBaseUrl, aParams, aRequest[0])) {
					send(anExchange, 401, "text/plain", "invalid token, verifier or signature");
					return;
				}
				requestTokens_.remove(aToken);
				String anAccessToken = newToken();
				String aSecret = newToken();
				accessTokens_.put(anAccessToken, aSecret);
				send(anExchange, 200, "application/x-www-form-urlencoded",
						"oauth_token=" + anAccessToken + "&oauth_token_secret=" + aSecret + "&user_id=" + USER_ID);
			} else if (aHost.equals("os.talveren.jp") && aPath.equals("/api/rest/people/@me/@self")) {
				if (!isSignedWithAccessToken(aMethod, aBaseUrl, aParams)) {
					send(anExchange, 401, "text/plain", "not signed");
					return;
				}
				send(anExchange, 200, "application/json", "{\"entry\":{\"id\":\"" + USER_ID + "\",\"nickname\":\"" + USER_NICKNAME
						+ "\",\"thumbnailAvatar080080\":\"http://tavatar.talveren.jp/img/" + USER_ID + "_080080.png\"}}");
			} else if (aHost.equals("pf.talveren.jp") && "mode=service&act=analytics_android".equals(anExchange.getRequestURI().getRawQuery())) {
				synchronized (PlatformServer.class) {
					logPollingHits_++;
				}
				anExchange.getResponseHeaders().set(LOG_POLLING_INTERVAL_HEADER, LOG_POLLING_INTERVAL);
				send(anExchange, 200, "text/plain", "");
			} else if (aHost.equals("t.talveren.jp") && aMethod.equals("POST") && first(aParams, "emails") != null) {
				if (anExchange.getRequestHeaders().containsKey("Authorization") && !isSignedWithAccessToken(aMethod, aBaseUrl, aParams)) {
					send(anExchange, 401, "text/plain", "invalid signature");
					return;
				}
				StringBuilder aFound = new StringBuilder();
				for (String anEmail : first(aParams, "emails").split(",")) {
					if (anEmail.trim().equalsIgnoreCase(USER_EMAIL)) {
						aFound.append("<li>").append(USER_NICKNAME).append(" (").append(USER_EMAIL).append(")</li>");
					}
				}
				send(anExchange, 200, "text/html", "<html><body><h1>Friends found</h1><ul>" + aFound + "</ul></body></html>");
			} else {
				send(anExchange, 200, "text/html", "<html><body>stand-in page</body></html>");
			}
		} finally {
			anExchange.close();
		}
	}

	private static boolean isSignedWithAccessToken(String aMethod, String aBaseUrl, List<String[]> aParams) {
		String aToken = first(aParams, "oauth_token");
		String aSecret = aToken == null ? null : accessTokens_.get(aToken);
		return aSecret != null && isSigned(aMethod, aBaseUrl, aParams, aSecret);
	}

	/**
	 * Checks an HMAC-SHA1 signature by the one consumer with the given token secret (RFC 5849 3.4).
	 */
	static boolean isSigned(String aMethod, String aBaseUrl, List<String[]> aParams, String aTokenSecret) {
		String aSignature = first(aParams, "oauth_signature");
		if (aSignature == null || !CONSUMER_KEY.equals(first(aParams, "oauth_consumer_key"))
				|| !"HMAC-SHA1".equals(first(aParams, "oauth_signature_method"))
				|| first(aParams, "oauth_timestamp") == null || first(aParams, "oauth_nonce") == null) {
			return false;
		}
		return MessageDigest.isEqual(aSignature.getBytes(StandardCharsets.UTF_8),
				sign(aMethod, aBaseUrl, aParams, aTokenSecret).getBytes(StandardCharsets.UTF_8));
	}

	static String sign(String aMethod, String aBaseUrl, List<String[]> aParams, String aTokenSecret) {
		List<String[]> anEncoded = new ArrayList<String[]>();
		for (String[] aParam : aParams) {
			if (!aParam[0].equals("oauth_signature")) {
				anEncoded.add(new String[] { encode(aParam[0]), encode(aParam[1]) });
			}
		}
		anEncoded.sort((a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
		StringBuilder aNormalized = new StringBuilder();
		for (String[] aParam : anEncoded) {
			aNormalized.append(aNormalized.length() == 0 ? "" : "&").append(aParam[0]).append('=').append(aParam[1]);
		}
		String aBase = aMethod.toUpperCase() + "&" + encode(aBaseUrl) + "&" + encode(aNormalized.toString());
		try {
			Mac aMac = Mac.getInstance("HmacSHA1");
			aMac.init(new SecretKeySpec((encode(CONSUMER_SECRET) + "&" + encode(aTokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(aMac.doFinal(aBase.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception anException) {
			throw new IllegalStateException(anException);
		}
	}

	/** The request's parameters (RFC 5849 3.4.1.3.1): query, OAuth Authorization header (less realm), form body. */
	private static List<String[]> collectParams(HttpExchange anExchange) throws IOException {
		List<String[]> aParams = new ArrayList<String[]>();
		decodeForm(anExchange.getRequestURI().getRawQuery(), aParams);
		String anAuthorization = anExchange.getRequestHeaders().getFirst("Authorization");
		if (anAuthorization != null && anAuthorization.regionMatches(true, 0, "OAuth ", 0, 6)) {
			for (String aPair : anAuthorization.substring(6).split(",")) {
				int anEquals = aPair.indexOf('=');
				if (anEquals < 0) continue;
				String aName = decode(aPair.substring(0, anEquals).trim());
				String aValue = aPair.substring(anEquals + 1).trim().replaceAll("^\"|\"$", "");
				if (!aName.equals("realm")) aParams.add(new String[] { aName, decode(aValue) });
			}
		}
		byte[] aBody = anExchange.getRequestBody().readAllBytes();
		String aType = anExchange.getRequestHeaders().getFirst("Content-Type");
		if (aType != null && aType.startsWith("application/x-www-form-urlencoded")) {
			decodeForm(new String(aBody, StandardCharsets.UTF_8), aParams);
		}
		return aParams;
	}

	private static void decodeForm(String aForm, List<String[]> aParams) {
		if (aForm == null || aForm.isEmpty()) return;
		for (String aPair : aForm.split("&")) {
			int anEquals = aPair.indexOf('=');
			aParams.add(anEquals < 0 ? new String[] { decode(aPair), "" }
					: new String[] { decode(aPair.substring(0, anEquals)), decode(aPair.substring(anEquals + 1)) });
		}
	}

	private static String first(List<String[]> aParams, String aName) {
		for (String[] aParam : aParams) {
			if (aParam[0].equals(aName)) return aParam[1];
		}
		return null;
	}

	/** RFC 3986 percent-encoding as OAuth uses it (unreserved characters stay). */
	static String encode(String aValue) {
		return URLEncoder.encode(aValue, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private static String decode(String aValue) {
		return URLDecoder.decode(aValue, StandardCharsets.UTF_8);
	}

	private static String newToken() {
		byte[] aBytes = new byte[16];
		random_.nextBytes(aBytes);
		return HexFormat.of().formatHex(aBytes);
	}

	private static void send(HttpExchange anExchange, int aCode, String aType, String aBody) throws IOException {
		byte[] aBytes = aBody.getBytes(StandardCharsets.UTF_8);
		anExchange.getResponseHeaders().set("Content-Type", aType + "; charset=utf-8");
		anExchange.sendResponseHeaders(aCode, aBytes.length == 0 ? -1 : aBytes.length);
		if (aBytes.length > 0) anExchange.getResponseBody().write(aBytes);
	}
}

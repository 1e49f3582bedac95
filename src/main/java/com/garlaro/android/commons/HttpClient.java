/*
 * Shares one Apache HttpClient across the app through static methods. The static block fills one
 * parameter set: HTTP/1.1, UTF-8, a fixed user agent, 15-second timeouts and redirects on. The
 * first execute builds a thread-safe connection manager and client from that set. execute runs
 * each request on the calling thread and logs the URI and then the cookie store. shutdown drops
 * the manager and client together, so the next execute builds both again.
 */
package com.garlaro.android.commons;

import fm.tuba.core.Tuba;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.RequestAddCookies;
import org.apache.http.client.protocol.ResponseProcessCookies;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpClient {

	private static final String USER_AGENT = "TubaFM/Android";
	
	/**
	 * Null until the first execute and again after shutdown; init and shutdown always set it
	 * together with manager.
	 */
	private static DefaultHttpClient client;
	private static ClientConnectionManager manager;
	/**
	 * Filled once by the static initializer, then handed to both the manager and the client in
	 * init.
	 */
	private static HttpParams params = new BasicHttpParams();
	
	static {
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpProtocolParams.setUserAgent(params, USER_AGENT);
        // With Expect: 100-continue off, a request body is sent at once instead of after waiting
        // for the server's go-ahead.
        HttpProtocolParams.setUseExpectContinue(params, false);
        // Skips the staleness check before a pooled connection is reused, which saves a round of
        // work per request.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        // 15000 ms, so 15 seconds to connect; SoTimeout below is the same limit for a wait between
        // incoming data.
        HttpConnectionParams.setConnectionTimeout(params, 15000);
        HttpConnectionParams.setSoTimeout(params, 15000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        HttpClientParams.setRedirecting(params, true);
        // A redirect chain that comes back to a URL it already visited is followed instead of
        // raising a circular-redirect error.
        params.setBooleanParameter("http.protocol.allow-circular-redirects", true);
	}
	
	private static void init() {
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
						
		// The thread-safe manager lets the image worker and the string download threads share this
		// client at the same time.
		manager = new ThreadSafeClientConnManager(params, schemeRegistry);
		client = new DefaultHttpClient(manager, params);
		
		// With both cookie interceptors removed, cookies are neither sent from the store nor saved
		// from responses.
		client.removeRequestInterceptorByClass(RequestAddCookies.class);
		client.removeResponseInterceptorByClass(ResponseProcessCookies.class); 
	}
	
	/**
	 * After shutdown the next execute builds a new manager and client.
	 */
	public static void shutdown() {
		if (manager != null) {
			manager.shutdown();
			manager = null;
			client = null;
		}
	}
		
	public static void clearCookies() {
		if (client != null) {			
			client.getCookieStore().clear();
		}
	}
		
	/**
	 * Logs the name, domain and path of each stored cookie; it reads client directly, so it runs
	 * only after init.
	 */
	public static void printCookies() {
		CookieStore cs = client.getCookieStore();
		List<Cookie> cookies = cs.getCookies();
		for (Cookie c : cookies) {
			Tuba.log("HttpClient", "name=" + c.getName() + ", domain: " + c.getDomain() + ", path=" + c.getPath());
		}
	}
	
	/**
	 * The caller owns the response and must consume its entity so that the connection returns to
	 * the pool; both downloaders do this in finally.
	 */
	public static HttpResponse execute(HttpUriRequest request) throws ClientProtocolException, IOException {
		Tuba.log("HttpClient", "execute: " + request.getURI().toString());
		
		// Threads making their first request together build one client.
		synchronized (HttpClient.class) {
			if (client == null) {
				init();
			}
		}
		
		HttpResponse response = null;
		try {
			// Each request gets its own context: a shared one lets other threads change its target host.
			response = client.execute(request);
		} catch (IllegalStateException e) {
			// Turns the unchecked exception into an IOException, so callers report it through the
			// same handler as network errors.
			throw new IOException();
		}
		printCookies();
		
		return response;
	}
	
}

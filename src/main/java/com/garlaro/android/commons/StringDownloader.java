/*
 * Fetches a URL's body as a String through the shared HttpClient. The body is read on a new thread
 * or on the caller's thread, and the text or an error goes to a listener. cancel sets a flag that
 * is checked after the response arrives and after each chunk; once set, no further callbacks are
 * made. The static download is a blocking variant that returns null on any failure.
 */
package com.garlaro.android.commons;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

public class StringDownloader implements Runnable {
	
	private String url;
	/**
	 * Volatile because cancel is called from another thread. It is never cleared, so a cancelled
	 * instance makes no more callbacks.
	 */
	private volatile boolean cancelled;
	private StringDownloaderListener listener;
	
	public void start(String url, StringDownloaderListener listener) {
		start(url, listener, true);
	}
	
	/**
	 * An invalid URL is reported at once on the caller's thread and no thread starts. With
	 * asThread false the caller blocks until the whole download ends.
	 */
	public void start(String url, StringDownloaderListener listener, boolean asThread) {
		this.listener = listener;
		
		try {
			new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			if (listener != null) {
				listener.stringDownloadError(e.getMessage());
			}
			return;
		}
		
		this.url = url;
		if (asThread) {
			new Thread(this).start();
		} else {
			run();
		}
	}
	
	public void cancel() {
		cancelled = true;
	}
	
	/**
	 * Returns null on protocol or IO errors and when there is no entity. The bytes are decoded
	 * with the platform default charset.
	 */
	public static String download(String url) {
		HttpGet get = new HttpGet(url);
		HttpEntity entity = null;
		try {
			HttpResponse response = HttpClient.execute(get);
			entity = response.getEntity();
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			if (entity != null) {
				InputStream is = entity.getContent();
								
				byte[] b = new byte[4096];
				int read = 0;
				while ((read = is.read(b)) != -1) {
					baos.write(b, 0, read);
				}
				String result = new String(baos.toByteArray());
				return result;
			}
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();		
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return null;
	}
	
	@Override
	public void run() {
		HttpGet get = new HttpGet(url);
		HttpEntity entity = null;
		try {
			HttpResponse response = HttpClient.execute(get);
			entity = response.getEntity();
			// The request itself is not aborted; only the reading and the callback are skipped.
			if (cancelled) {
				return;
			}
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			if (entity != null) {
				InputStream is = entity.getContent();
				byte[] b = new byte[4096];
				int read = 0;
				while (((read = is.read(b)) != -1)) {
					baos.write(b, 0, read);
					if (cancelled) {
						// finally still calls consumeContent, which reads the rest of the body
						// before the connection is released.
						return;
					}
				}
				String result = new String(baos.toByteArray());
				// Called on the thread that runs run, which is a new thread by default.
				listener.stringDownloaded(result);
			} else {
				if (!cancelled) {
					listener.stringDownloadError("empty entity");
				}
			}
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
			if (!cancelled) {
				listener.stringDownloadError(e1.getMessage());
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (!cancelled) {
				// toString adds the exception class in front of its message.
				listener.stringDownloadError(e.toString() + " (" + e.getMessage() + ")");
			}
		} finally {
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}

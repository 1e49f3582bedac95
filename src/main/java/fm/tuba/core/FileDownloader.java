/*
 * Builds one HTTP request from a URL, optional header lines and an optional body, runs it through
 * the shared HttpClient and returns the body only for a 2xx status. The setters must be called
 * before downloadString, and each run's status stays readable afterwards through getResponseCode.
 */
package fm.tuba.core;

import com.garlaro.android.commons.HttpClient;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * Downloads one URL as a string: a POST of the post data when it is set, otherwise a GET.
 */
public class FileDownloader {

	/**
	 * Where a downloaded file may be kept, see CacheControler.
	 */
	public enum CacheMode {
		MODE_NO_CACHE, MODE_CACHE, MODE_CACHE_PER_SESSION, MODE_PERMANENT
	}

	private String url;
	private String[] headers;
	private String postData;
	/**
	 * Holds the last answered status; a request that throws leaves it unchanged.
	 */
	private int responseCode;

	public FileDownloader(String url) {
		this.url = url;
	}

	/**
	 * Each header is one "Name: value" line.
	 */
	public void setHeaders(String[] headers) {
		this.headers = headers;
	}

	public void setPostData(String postData) {
		this.postData = postData;
	}

	/**
	 * The HTTP status of the last download, 0 before one answered.
	 */
	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * Returns the body of a successful (2xx) answer and null for any other status.
	 */
	public String downloadString() throws IOException {
		HttpRequestBase request;
		if (postData != null) {
			HttpPost post = new HttpPost(url);
			post.setEntity(new StringEntity(postData, "UTF-8"));
			request = post;
		} else {
			request = new HttpGet(url);
		}
		if (headers != null) {
			for (String header : headers) {
				// Splits at the first colon only, so "Accept: text/html" gives the name Accept and
				// the value text/html, and a value may hold further colons.
				int colon = header.indexOf(':');
				request.addHeader(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
			}
		}
		HttpResponse response = HttpClient.execute(request);
		responseCode = response.getStatusLine().getStatusCode();
		HttpEntity entity = response.getEntity();
		// The body is read even for a failed status, so the entity is consumed either way.
		String body = entity == null ? null : EntityUtils.toString(entity, "UTF-8");
		// Integer division keeps only the status class: 204 gives 2 and the body, 404 gives 4 and
		// null.
		return responseCode / 100 == 2 ? body : null;
	}
}

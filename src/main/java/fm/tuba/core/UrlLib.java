package fm.tuba.core;

import java.net.URLEncoder;

/**
 * Simple class (library) in order to manage URLs easy.
 */
public class UrlLib {

	/**
	 * Get file name from URL.
	 */
	public static String getFileNameFromUrl(String uri) {
		if (uri == null)
			return uri;

		if (uri.indexOf('/') >= 0) {
			return uri.substring(uri.lastIndexOf('/') + 1).replace('?', '_');
		} else {
			return uri.replace('?', '_');
		}

	}

	/**
	 * Get file path from URL, i.e. everything after the scheme's colon.
	 */
	public static String getFilePathFromUrl(String uri) {
		if (uri == null)
			return uri;

		if (uri.indexOf("://") >= 0) {
			return uri.substring(uri.indexOf("://") + 1).replace('?', '_');
		} else {
			return uri.replace('?', '_');
		}

	}

	/**
	 * Extract host from URL.
	 */
	public static String getHostFromUrl(String URL) {
		String host = URL;
		// We look for the first occurrence of "//", and cut that part (protocol)
		if (host.indexOf("//") > 0) {
			host = host.substring(host.indexOf("//") + "//".length());
		}

		// We suppose there is a path following the host, so we cut the part
		// immediately after the first occurrence of "/"
		if (host.indexOf('/') > 0) {
			host = host.substring(0, host.indexOf('/'));
		}

		return host;
	}

	/**
	 * URLEncode a string, encoding spaces as "%20" instead of '+'.
	 */
	public static String urlencode(String text) {
		// A literal plus was already encoded as %2B, so only spaces become %20.
		return URLEncoder.encode(text).replace("+", "%20");
	}

}

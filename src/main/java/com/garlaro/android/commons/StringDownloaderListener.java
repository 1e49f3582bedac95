/*
 * Receives StringDownloader's text or error message on the downloading thread.
 */
package com.garlaro.android.commons;

public interface StringDownloaderListener {
	void stringDownloaded(String data);
	void stringDownloadError(String message);
}

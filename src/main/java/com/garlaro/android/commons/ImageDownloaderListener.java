/*
 * Callbacks that ImageDownloader's worker thread makes when a download ends.
 */
package com.garlaro.android.commons;

import android.graphics.Bitmap;

public interface ImageDownloaderListener {

    void imageDownloaded(String url, Bitmap bmp);
    void imageDownloadFailed(String url, String error);

}

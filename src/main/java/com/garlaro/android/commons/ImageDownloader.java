/*
 * Downloads images one at a time on a background worker and hands decoded bitmaps to listeners.
 * requestDownload checks the URL, drops duplicates that are already queued or running, and queues
 * a task. startPool starts the worker; run takes each task, fetches it through the shared
 * HttpClient, reads the body into memory and decodes it. A task that decodes is cached unless
 * noCache is set, and its listener then gets the bitmap. cancelTasks empties the queue and sets
 * cancelled. That flag stops the current read and mutes failure callbacks until the next accepted
 * request.
 */
package com.garlaro.android.commons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

/**
 * image downloader
 * 
 */
public class ImageDownloader implements Runnable {

    /**
     * Created on the first getInstance call and shared by every caller after that.
     */
    private static ImageDownloader instance;
    
    /**
     * Used as a set of URLs that are queued or downloading; the values are always empty. Hashtable
     * methods are synchronized, so the worker removes entries without holding this object's lock.
     */
    private Hashtable<String, String> currentlyProcessingList = new Hashtable<String, String>();
    /**
     * Unbounded, so offer always succeeds; tasks wait here until a worker runs.
     */
    private LinkedBlockingQueue<DownloadTask> queue = new LinkedBlockingQueue<DownloadTask>();
    private Thread[] pool;
    
    /**
     * Volatile so that the worker sees flags written by other threads.
     */
    private volatile boolean stopped;
    private volatile boolean cancelled;
    
    private ImageDownloader() {
            
    }

    public static ImageDownloader getInstance() {
            if (instance == null) {
                    instance = new ImageDownloader();
        }
        return instance;
    }

    public synchronized void requestDownload(Context context, String url, ImageDownloaderListener listener) {
        requestDownload(context, url, listener, false);
        }
    
    /**
     * A malformed URL returns without a listener call. A URL already in the list is dropped
     * together with its listener: if two views ask for the same URL, only the first listener hears
     * back.
     */
    public synchronized void requestDownload(Context context, String url, ImageDownloaderListener listener, boolean noCache) {
            url = url.trim();
            try {
                    //validate URL
                    new URL(url);
            } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                    return;
            }
            
            if (!currentlyProcessingList.containsKey(url)) {
            	//reset cancelled flag
            	cancelled = false;
            	
                    currentlyProcessingList.put(url, "");
                    queue.offer(new DownloadTask(context, url, listener, noCache));
            }
    }

    /**
     * Starts a single worker thread. Calling this again while the pool exists does nothing. After
     * stopPool it starts a new one.
     */
    public void startPool() {
        if (pool == null) {
            stopped = false;
            // One thread, so tasks finish in queue order.
            pool = new Thread[1];
            for (int i = 0; i < pool.length; i++) {
                pool[i] = new Thread(this, "ImageDownloader " + i);
                pool[i].start();
            }
        }
    }

    /**
     * Interrupts workers blocked in take(). A worker in the middle of a download finishes that
     * task before it checks stopped and its interrupt, so a pool started again meanwhile does not
     * keep it.
     */
    public void stopPool() {
        if (pool != null) {
            stopped = true;
            for (int i = 0; i < pool.length; i++) {
                pool[i].interrupt();
            }
            // Setting pool to null lets startPool create a new worker.
            pool = null;
        }
    }
    
    /**
     * Holds the same lock as requestDownload, so no request is queued halfway through. Clearing
     * the list lets the URL that is downloading now be requested again.
     */
    public synchronized void cancelTasks() {
    	while (!queue.isEmpty()) {
    		queue.remove();
    	}
    	currentlyProcessingList.clear();
    	
    	//will be reset by a new request
    	cancelled = true;
    }

    /**
     * Holds one request's parameters; run reads noCache directly.
     */
    private class DownloadTask {

        private String url;
        private ImageDownloaderListener listener;
        private boolean noCache;
        private Context context;
        
        public String getUrl() {
            return url;
        }

        public ImageDownloaderListener getListener() {
            return listener;
        }

        public DownloadTask(Context context, String url, ImageDownloaderListener listener, boolean noCache) {
            this.context = context;
            this.url = url;
            this.listener = listener;
            this.noCache = noCache;
        }

		public Context getContext() {
			return context;
		}
    }

    @Override
    public void run() {
        HttpEntity entity = null;
        InputStream is = null;
        String url = null;
        
        BitmapFactory.Options opts = new BitmapFactory.Options();
		// A purgeable bitmap lets the system free its pixel memory under pressure and decode it
		// again on use; the same options object serves every task.
		opts.inPurgeable = true;
		        
        while (!stopped && !Thread.currentThread().isInterrupted()) {
            DownloadTask task = null;
            
            try {
                // Blocks until a task arrives; the interrupt from stopPool ends the wait with
                // InterruptedException.
                task = queue.take();
                url = task.getUrl();
                HttpGet get = new HttpGet(url);
                HttpResponse response = HttpClient.execute(get);
                entity = response.getEntity();
                // With no entity, no listener call is made; the finally block still frees the URL.
                if (entity != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    is = entity.getContent();
                    byte[] b = new byte[8192];
                    int read = 0;
                    // Checked once per 8 KB chunk, so cancelTasks stops a read within one chunk.
                    while (((read = is.read(b)) != -1) && !cancelled) {
                        baos.write(b, 0, read);
                    }
                    // A cancelled task is dropped without caching or a callback, and the flag is
                    // cleared so the next task runs normally.
                    if (cancelled) {
                    	//reset
                    	cancelled = false;
                    } else {
                    
                    byte[] data = baos.toByteArray();
                    // Returns null when the bytes do not form a decodable image.
                    Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                    if (bmp != null) {
                    		// The raw downloaded bytes are cached, and only after they decode.
                    		if (!task.noCache) {
                    			CacheManager.cache(task.getContext(), url, data);
                    		}
                            // Runs on the worker thread, not the UI thread.
                            task.getListener().imageDownloaded(url, bmp);
                    } else {
                            if (!cancelled && task != null) {
                                    task.getListener().imageDownloadFailed(url, "image corrupted");
                            }
                    }
                    }
                }
            } catch (IllegalArgumentException e) {
                    if (!cancelled && task != null) {
                            task.getListener().imageDownloadFailed(url, e.getMessage());
                    }
                    e.printStackTrace();
            } catch (InterruptedException e) {
                    // Restores the interrupt status, on which the loop exits.
                    Thread.currentThread().interrupt();
            } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    if (!cancelled && task != null) {
                            task.getListener().imageDownloadFailed(url, e.getMessage());
                    }
            } catch (IOException e) {
                    e.printStackTrace();
                    if (!cancelled && task != null) {
                            task.getListener().imageDownloadFailed(url, e.getMessage());
                    }
            } finally {
                    // Freeing the URL lets a later request for it be queued again.
                    if (url != null && currentlyProcessingList.containsKey(url)) {
                            currentlyProcessingList.remove(url);
                    }
                    if (is != null) {
                            try {
                                    is.close();
                            } catch (IOException e) {
                                    e.printStackTrace();
                            }
                    }
                    if (entity != null) {
                            try {
                                // Releases the connection back to HttpClient's pool.
                                entity.consumeContent();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                    }
            }
        }
    }

}

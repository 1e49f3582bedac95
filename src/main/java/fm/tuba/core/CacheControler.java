/*
 * Keeps files in a disk cache under the app's external storage folder, in three areas: a general
 * area and a per-session area that share one size limit, and a permanent area outside that limit.
 * initialize must run before cacheFile, because it creates the base folder and loadState builds
 * the in-memory list of tracked paths and sizes from shared preferences. cacheFile evicts the
 * oldest tracked files until the new bytes fit, writes the file and records it. Each write then
 * saves the list on a background thread. Separately, each URL can be given a random id that is
 * kept in memory.
 */
package fm.tuba.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import fm.tuba.core.FileDownloader.CacheMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONArray;

public class CacheControler {

	private static final boolean DEBUG = false;
	private Context context;
	/**
	 * Oldest entry first; each pair holds a file path and its size in bytes. Stays null until
	 * loadState runs.
	 */
	private Vector<Pair<String, Integer>> cashedFilesList = null;
	/**
	 * 5 * 1024 * 1024 = 5,242,880 bytes, compared against totalCacheSize; permanent files are
	 * never counted.
	 */
	private static final long MAX_CACHE_SIZE = 5 * 1024 * 1024;
	private static final String PER_SESSION_DIRECTORY = "_session/";
	private static final String PERMANENT_DIRECTORY = "_permanent/";

	private String baseCasheDirPath = "/cache/TubaCore/.cached/";
	/**
	 * When set, cacheFile returns without writing in every mode.
	 */
	private boolean cacheDisabled = false;
	private HashMap<String, String> urlToIdTable = new HashMap<String, String>();

	private long totalCacheSize;
	/**
	 * Together with saveNewRequestsWaiting, lets only one save run at a time. A request that
	 * arrives during a save is remembered, so exactly one more save follows it.
	 */
	protected volatile boolean saveThreadRunning = false;
	protected volatile boolean saveNewRequestsWaiting = false;

	public CacheControler(Context context) {
		this.context = context;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File sdRoot = Environment.getExternalStorageDirectory();
			baseCasheDirPath = sdRoot.getAbsolutePath() + "/" + "Android/data/"
					+ context.getPackageName() + "/.cached/";
		} else {
			cacheDisabled = true;
			baseCasheDirPath = "/Android/data/" + context.getPackageName() + "/.cached/";
		}
	}

	public synchronized void initialize() {
		if (!new File(baseCasheDirPath).exists()) {
			new File(baseCasheDirPath).mkdirs();
		}

		// The session folder is cleared before loadState, so that cleanup of untracked files runs
		// against the fresh base folder.
		cleanSessionCacheFiles();
		loadState();
	}

	public synchronized void cacheFile(String filename, byte[] bytes, CacheMode mode)
			throws IOException {

		if (cacheDisabled || mode == CacheMode.MODE_NO_CACHE) {
			return;
		}

		if (mode == CacheMode.MODE_PERMANENT) {
			storePermanentFile(filename, bytes);
			return;
		}

		// first remove old stuff that ran over
		while (cashedFilesList.size() > 0 && (totalCacheSize + bytes.length) > MAX_CACHE_SIZE) {
			try {
				// Eviction stops once the list is empty, so a single file larger than 5 MiB is
				// still written. The size is subtracted even if the delete fails.
				new File(cashedFilesList.firstElement().getLeft()).delete();
			} catch (Throwable e) {
			}
			totalCacheSize -= cashedFilesList.firstElement().getRight();
			cashedFilesList.removeElementAt(0);
		}
		String filePath = getFilePathFromName(filename, mode);
		createPathIfNotExists(filePath);
		// Drops any earlier copy under the same name first, so its size is not counted twice.
		removeFileFromCache(filename, mode);
		FileOutputStream fos = null;
		try {
			File file = new File(filePath);
			fos = new FileOutputStream(file);
			fos.write(bytes);
			fos.flush();
			// The entry is recorded only when the write succeeds. Write errors are swallowed, yet
			// the save below still runs.
			cashedFilesList.add(new Pair<String, Integer>(filePath, bytes.length));
			totalCacheSize += bytes.length;

		} catch (Throwable e2) {
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
			}
		}
		requestSaveState();

	}

	private void createPathIfNotExists(String filePath) {
		try {
			File f = new File(filePath);
			if (!f.getParentFile().exists()) {
				int t = 0;
				// Stops as soon as the parent exists, which also covers another thread creating
				// it, or after 100 failed mkdirs attempts.
				while (!f.getParentFile().exists() && !f.getParentFile().mkdirs() && t < 100) {
					t++;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void storePermanentFile(String filename, ByteArrayOutputStream baos) throws IOException {
		storePermanentFile(filename, baos.toByteArray());
	}

	public void storePermanentFile(String filename, byte[] bytes) throws IOException {
		String filePath = baseCasheDirPath + PERMANENT_DIRECTORY + filename;
		createPathIfNotExists(filePath);
		// Overwrites any existing permanent file; permanent files are never added to
		// cashedFilesList.
		new File(filePath).createNewFile();
		FileOutputStream fos = new FileOutputStream(filePath);
		try {
			fos.write(bytes);
			fos.flush();
		} finally {
			fos.close();
		}
		return;
	}

	public synchronized boolean isFileCached(String filename, CacheMode cacheMode) {
		String filePath = getFilePathFromName(filename, cacheMode);
		return new File(filePath).exists();
	}

	public byte[] loadFileFromCache(String filename, CacheMode cacheMode) {
		// The check and the read are separate steps and are not synchronized together.
		if (!isFileCached(filename, cacheMode)) {
			return null;
		}

		return FileReader.read(getFilePathFromName(filename, cacheMode));
	}

	private String getFilePathFromName(String filename, CacheMode cacheMode) {
		String filePath;
		if (cacheMode == CacheMode.MODE_CACHE_PER_SESSION) {
			filePath = baseCasheDirPath + PER_SESSION_DIRECTORY + filename;
		} else if (cacheMode == CacheMode.MODE_PERMANENT) {
			filePath = baseCasheDirPath + PERMANENT_DIRECTORY + filename;
		} else {

			filePath = baseCasheDirPath + filename;
		}
		return filePath;
	}

	public void removeFileFromCache(String filename) {
		removeFileFromCache(filename, CacheMode.MODE_CACHE);
	}

	public void removeFileFromCache(String filename, CacheMode cacheMode) {
		if (isFileCached(filename, cacheMode)) {
			String filePathFromName = getFilePathFromName(filename, cacheMode);
			File f = new File(filePathFromName);
			f.delete();
			// Returning straight after the removal keeps the for-each loop from continuing over
			// the changed Vector.
			for (Pair<String, Integer> entry : cashedFilesList) {
				if (entry.getLeft().equals(filePathFromName)) {
					cashedFilesList.remove(entry);
					totalCacheSize -= entry.getRight();
					return;
				}
			}
		}
	}

	private void loadState() {

		// Rebuilds the list from scratch; the stored JSON is an array of [path, size] pairs in
		// eviction order.
		cashedFilesList = new Vector<Pair<String, Integer>>();
		totalCacheSize = 0;
		SharedPreferences sharedPreferences = context.getSharedPreferences("cache",
				Context.MODE_PRIVATE);
		String jsonCachedFilesStr = sharedPreferences.getString("cacheJson", null);
		StringBuffer cachedFileListConcatenated = new StringBuffer();
		if (jsonCachedFilesStr != null) {
			try {
				JSONArray json = new JSONArray(jsonCachedFilesStr);

				for (int i = 0; i < json.length(); i++) {
					JSONArray pair = json.getJSONArray(i);
					String fileName = pair.getString(0);

					File file = new File(fileName);
					// Entries whose files have vanished are dropped and their sizes are not
					// counted.
					if (file.exists()) {
						int fileSize = pair.getInt(1);
						cashedFilesList.add(new Pair<String, Integer>(fileName, fileSize));
						totalCacheSize += fileSize;
						// Builds one string of tracked paths; removeLostFilesFromDir deletes any
						// file whose path is not found in it.
						cachedFileListConcatenated.append(file.getAbsolutePath() + "¦");
					}

				}

			} catch (Throwable e) {
			}
		}

		removeLostFilesFromDir(baseCasheDirPath, cachedFileListConcatenated.toString());
	}

	private boolean removeLostFilesFromDir(String dir, String cachedFileList) {
		// Comparing against the prefix without its trailing slash skips the permanent folder and
		// everything beneath it.
		if (dir
				.startsWith(baseCasheDirPath
						+ PERMANENT_DIRECTORY.substring(0, PERMANENT_DIRECTORY.length() - 1))) {
			return false;
		}

		boolean removed = false;
		File currentDir = new File(dir);
		String[] files = currentDir.list();
		// for null list we don't want to remove this
		if (files == null)
			return false;
		int totalDirFiles = files.length;
		for (String fileStr : files) {
			File file = new File(dir + "/" + fileStr);
			if (file.isDirectory()) {
				boolean dirRemoved = removeLostFilesFromDir(file.getAbsolutePath(), cachedFileList);
				if (dirRemoved) {
					totalDirFiles--;
				}

			} else {
				// Matches by substring, so a path that occurs inside a longer tracked path counts
				// as tracked.
				boolean exists = cachedFileList.contains(file.getAbsolutePath());
				if (!exists) {
					boolean fileRemoved = file.delete();
					if (fileRemoved) {
						totalDirFiles--;
					}
				}
			}
		}

		// A folder is deleted once all its files and subfolders are gone, and this can include the
		// base folder itself. createPathIfNotExists recreates the parent folders on the next
		// write.
		if (totalDirFiles <= 0) {
			removed = currentDir.delete();
		}
		// True only when this folder itself was deleted, so the caller can reduce its own count.
		return removed;

	}

	private void requestSaveState() {
		Thread thr = new Thread() {
			@SuppressWarnings("unchecked")
			public void run() {
				synchronized (CacheControler.this) {
					if (saveThreadRunning) {
						saveNewRequestsWaiting = true;
						return;
					}

					saveThreadRunning = true;
				}
				JSONArray json = new JSONArray();
				// Serializes a copy of the list, so that changes made during the save do not
				// disturb the iteration.
				Vector<Pair<String, Integer>> cashedFilesListTmp = (Vector<Pair<String, Integer>>) cashedFilesList
						.clone();
				for (Pair<String, Integer> element : cashedFilesListTmp) {
					JSONArray pair = new JSONArray();
					pair.put(element.getLeft());
					pair.put(element.getRight());
					json.put(pair);
				}

				SharedPreferences sharedPreferences = context.getSharedPreferences("cache",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("cacheJson", json.toString());
				editor.commit();
				synchronized (CacheControler.this) {
					saveThreadRunning = false;

					if (saveNewRequestsWaiting) {
						saveNewRequestsWaiting = false;
						// A queued request starts a new thread, which saves the list as it stands
						// at that moment.
						requestSaveState();
					}
				}

			}
		};
		thr.setPriority(Thread.MIN_PRIORITY);
		thr.start();
	}

	public String getBaseCasheDirPath() {
		return baseCasheDirPath;
	}

	public void cleanSessionCacheFiles() {
		// Moved beside itself, so new session files go to a new directory while the old one is
		// deleted.
		final File f = new File(baseCasheDirPath + "_session_old/");
		// If there is no session folder, the rename fails quietly and the thread finds nothing to
		// delete. New session files then go to a fresh session folder.
		new File(baseCasheDirPath + PER_SESSION_DIRECTORY).renameTo(f);
		Thread thr = new Thread() {
			@Override
			public void run() {
				deleteDir(f);
			}
		};
		thr.start();
	}

	/**
	 * Deletes depth-first; the folder itself is removed only when listing its contents succeeded.
	 */
	private void deleteDir(File dir) {
		if (dir.exists()) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isDirectory()) {
						deleteDir(file);
					} else {
						file.delete();
					}
				}
				dir.delete();
			}
		}
	}

	public String assignUidToURL(String url) {
		String uid;
		if (urlToIdTable.containsKey(url)) {
			uid = urlToIdTable.get(url);
		} else {
			// Two 36-character UUID strings are joined, giving a 72-character id that stays the
			// same for later calls with the same URL.
			uid = UUID.randomUUID().toString() + UUID.randomUUID().toString();
			urlToIdTable.put(url, uid);
		}
		return uid;
	}

}

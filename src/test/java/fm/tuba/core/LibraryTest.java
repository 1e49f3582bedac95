/*
 * Calls CacheControler, CacheManager, ImageDownloader, AdManager, the shared download path under
 * many threads, UrlLib and Utils.replacePolishChars directly, checking files, preferences or
 * return values. AppTest's setup runs first, so each test has the station server running and a
 * fresh cache directory.
 */
package fm.tuba.core;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.garlaro.android.commons.CacheManager;
import com.garlaro.android.commons.ImageDownloader;
import com.garlaro.android.commons.ImageDownloaderListener;
import com.garlaro.android.commons.Utils;

import fm.tuba.core.FileDownloader.CacheMode;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Job 20: the library code that nothing in the app calls yet.
 */
public class LibraryTest extends AppTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private CacheControler cacheControler() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Each call builds and initializes a new controler over the same preferences and files,
		// which lets a test stand for a fresh instance.
		CacheControler cache = new CacheControler(context);
		cache.initialize();
		return cache;
	}

	@Test
	public void cacheControlerKeepsFilesPerModeAndEvictsTheOldestOverItsSize() throws Exception {
		CacheControler cache = cacheControler();
		// 2 * 1024 * 1024 = 2,097,152 bytes, so two such files stay under the 5 MB limit named
		// below and three pass it.
		byte[] twoMegabytes = new byte[2 * 1024 * 1024];
		cache.cacheFile("a", twoMegabytes, CacheMode.MODE_CACHE);
		cache.cacheFile("b", twoMegabytes, CacheMode.MODE_CACHE);
		cache.cacheFile("kept", new byte[] { 7 }, CacheMode.MODE_PERMANENT);
		cache.cacheFile("none", new byte[] { 1 }, CacheMode.MODE_NO_CACHE);
		assertTrue(cache.isFileCached("a", CacheMode.MODE_CACHE));

		// This third file brings MODE_CACHE to 6 MB; dropping the oldest, a, brings it back to 4
		// MB with b and c.
		cache.cacheFile("c", twoMegabytes, CacheMode.MODE_CACHE);

		assertFalse("over 5 MB the oldest goes", cache.isFileCached("a", CacheMode.MODE_CACHE));
		assertTrue(cache.isFileCached("b", CacheMode.MODE_CACHE));
		assertEquals(twoMegabytes.length, cache.loadFileFromCache("c", CacheMode.MODE_CACHE).length);
		assertArrayEquals(new byte[] { 7 }, cache.loadFileFromCache("kept", CacheMode.MODE_PERMANENT));
		assertFalse(cache.isFileCached("none", CacheMode.MODE_NO_CACHE));

		cache.removeFileFromCache("b");
		assertNull(cache.loadFileFromCache("b", CacheMode.MODE_CACHE));
	}

	@Test
	public void cacheControlerStateOutlivesTheInstanceAndDropsUntrackedFiles() throws Exception {
		CacheControler cache = cacheControler();
		cache.cacheFile("tracked", new byte[] { 1, 2 }, CacheMode.MODE_CACHE);
		// The state is saved in the background, so the test waits until the cacheJson preference
		// names the file before it builds a second controler.
		idleUntil("the saved state", () -> context.getSharedPreferences("cache", Context.MODE_PRIVATE)
				.getString("cacheJson", "").contains("tracked"));
		File untracked = new File(cache.getBaseCasheDirPath(), "untracked");
		assertTrue(untracked.createNewFile());

		// The new controler reads the saved state, keeps the files it lists and deletes the
		// untracked one.
		CacheControler again = cacheControler();

		assertArrayEquals(new byte[] { 1, 2 }, again.loadFileFromCache("tracked", CacheMode.MODE_CACHE));
		assertFalse(untracked.exists());
	}

	@Test
	public void cacheManagerClearKeepsRecentAndPreventedFiles() {
		CacheManager.cache(context, "http://a.example/old.png", new byte[] { 1 });
		CacheManager.cache(context, "http://a.example/kept.png", new byte[] { 2 });
		CacheManager.cache(context, "http://a.example/new.png", new byte[] { 3 });
		File old = new File(CacheManager.isCached(context, "http://a.example/old.png"));
		File kept = new File(CacheManager.isCached(context, "http://a.example/kept.png"));
		// 2L makes the product a long; two days back puts both files past the age that clear
		// removes.
		long twoDaysAgo = System.currentTimeMillis() - 2L * com.garlaro.android.commons.NetImagesListView.ONE_DAY;
		old.setLastModified(twoDaysAgo);
		kept.setLastModified(twoDaysAgo);
		CacheManager.addToPreventFromDeletion(context, new ArrayList<>(Arrays.asList(kept.getAbsolutePath())));

		CacheManager.clear(context);

		assertFalse(old.exists());
		assertTrue(kept.exists());
		assertNotNull(CacheManager.isCached(context, "http://a.example/new.png"));

		// Once the protection is lifted, the next clear removes kept like any other stale file.
		CacheManager.removeFromPreventFromDeletion(context, new ArrayList<>(Arrays.asList(kept.getAbsolutePath())));
		CacheManager.clear(context);
		assertFalse(kept.exists());
	}

	@Test
	public void cacheManagerTakesACutShortFileForNoCache() throws Exception {
		CacheManager.StringContent sc = new CacheManager.StringContent("short");
		sc.setContent("[{\"radio_id\":\"301\"}]");
		CacheManager.cacheStringContent(context, sc);
		assertEquals(sc.getContent(), CacheManager.getStringContentByName(context, "short").getContent());
		File file = new File(CacheManager.getCacheAbsolutePath(context), "short");
		try (RandomAccessFile cut = new RandomAccessFile(file, "rw")) {
			// Three bytes are cut off the stored file; the read below must then give null instead
			// of cut-short content.
			cut.setLength(file.length() - 3);
		}
		assertNull(CacheManager.getStringContentByName(context, "short"));
	}

	@Test
	public void imageDownloaderDownloadsAgainOnceItsPoolIsRestarted() {
		ImageDownloader downloader = ImageDownloader.getInstance();
		// Stopping and then starting the shared instance's pool; a request made after that must
		// still complete.
		downloader.stopPool();
		downloader.startPool();
		// A one-slot array lets the anonymous listener hand the bitmap back to the test.
		Bitmap[] image = new Bitmap[1];
		downloader.requestDownload(context, "http://static.music.example/covers/abba.png", new ImageDownloaderListener() {
			public void imageDownloaded(String url, Bitmap bitmap) {
				image[0] = bitmap;
			}

			// A failure is not recorded, so it shows up as idleUntil's 20-second timeout.
			public void imageDownloadFailed(String url, String message) {
			}
		});
		idleUntil("the image", () -> image[0] != null);
		// 16 is the width the test expects from the served cover image.
		assertEquals(16, image[0].getWidth());
	}

	/** Job 21: the ad server's settings, read back as a caller would, and the partner images saved. */
	@Test
	public void adManagerKeepsTheAdServersSettingsAndPartnerImages() {
		assertFalse(AdManager.checkForBannerAd(context));
		assertFalse(AdManager.checkForPartnerAd(context));
		assertNull(AdManager.getAdBitmap(AdManager.PARTNER_BIG, context));

		AdManager.parseAdJson("http://webradio.example/adman", context);

		assertTrue(AdManager.checkForBannerAd(context));
		assertTrue(AdManager.checkForPartnerAd(context));
		// The banner details are an image URL followed by the page it links to.
		assertArrayEquals(new String[] { "http://static.music.example/ads/banner.png", "http://webradio.example/more/partner" },
				AdManager.getBannerDetails(context));
		// The images are read right after this call, so it finishes its downloads before
		// returning.
		AdManager.downloadAdImages(context);
		Bitmap big = AdManager.getAdBitmap(AdManager.PARTNER_BIG, context);
		assertEquals(16, big.getWidth());
		assertNotNull(AdManager.getAdBitmap(AdManager.PARTNER_SMALL, context));
	}

	/** Downloads on several threads at once each reach their own host: every answer here is a 404 elsewhere. */
	@Test
	public void concurrentDownloadsEachReachTheirOwnHost() throws Exception {
		String[] urls = { "http://webradio.example/api/_cache_autocomplete?format=json&query=abba",
				"http://static.webradio.example/api/_cache_onStation?format=json&id=301" };
		List<Throwable> failures = new CopyOnWriteArrayList<>();
		List<Thread> threads = new ArrayList<>();
		for (int t = 0; t < 16; t++) {
			// Even threads take the first URL and odd ones the second: 8 threads each, so 240
			// requests per URL in all.
			String url = urls[t % 2];
			threads.add(new Thread(() -> {
				try {
					for (int i = 0; i < 30; i++) {
						// A 404 page from the wrong host is not a JSON array, so a crossed request
						// throws here and is recorded.
						new JSONArray(Utils.stringWithContentsOfURL(url));
					}
				} catch (Throwable e) {
					failures.add(e);
				}
			}));
		}
		threads.forEach(Thread::start);
		for (Thread thread : threads) {
			thread.join();
		}
		assertEquals(List.of(), failures);
	}

	@Test
	public void urlLibSplitsAndEncodesUrls() {
		// The query's ? becomes _ in both the file name and the path, and the path keeps
		// everything after the scheme's colon.
		assertEquals("c.png_x=1", UrlLib.getFileNameFromUrl("http://a.example/b/c.png?x=1"));
		assertEquals("//a.example/b_x", UrlLib.getFilePathFromUrl("http://a.example/b?x"));
		assertEquals("a.example", UrlLib.getHostFromUrl("http://a.example/b/c"));
		assertEquals("a%20b%2Bc", UrlLib.urlencode("a b+c"));
	}

	@Test
	public void replacePolishCharsGivesAsciiLetters() {
		assertEquals("Zazolc gesla jazn ZOLC", Utils.replacePolishChars("Zażółć gęślą jaźń ŻÓŁĆ"));
		assertNull(Utils.replacePolishChars(null));
	}
}

/*
 * Exercises the audio cache service, its file downloader and its cache loader end to end. A local
 * HTTP server on a free port answers with a 3000-byte audio body, an HTML page and a slow chunked
 * stream. The AndroidHost records the cache's and downloader's broadcasts into the list that
 * heard() searches. Tests start services by intent and wait with settleUntil for a broadcast or
 * state. They then check the CacheItem, the files on disk, cache files read back through
 * AudioCacheMap, and that no notification is left. BODY is filled in setUp before the server
 * starts answering.
 */
package com.ralrevo.dma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The audio cache and its downloads, driven through the screen, the services' intents
 * and a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefix of every intent extra key; for example, X + "FROM_URI" names the track's URL.
	 */
	private static final String X = "com.ralrevo.dma.extra.";
	/**
	 * Action names are built from these prefixes plus "action." or "broadcast." and a name, e.g.
	 * CACHE + "broadcast.DOWNLOADED".
	 */
	private static final String CACHE = "com.ralrevo.dma.AudioCache.";
	private static final String DOWNLOADER = "com.ralrevo.dma.FileDownloader.";
	/**
	 * Filled in setUp; its 3000-byte length is the Content-Length of the fixed answers, and
	 * /slow.ogg sends its first 1000 bytes per chunk.
	 */
	private static final byte[] BODY = new byte[3000];

	private final Application app = RuntimeEnvironment.getApplication();
	private List<Intent> heard;
	/**
	 * Set only by the slow handler's thread when a write fails, which is how a client that closed
	 * the connection shows up; the test thread polls it.
	 */
	private final AtomicBoolean hungUp = new AtomicBoolean();
	/**
	 * Volatile because a server executor thread writes it and the test thread reads it after the
	 * download.
	 */
	private volatile String accept;
	private HttpServer server;
	private String base;
	private AndroidHost host;

	@Before
	public void setUp() throws IOException {
		// The cast wraps every 256 bytes, so index 300 holds 44; the body is not one repeated
		// value, and a misplaced chunk would fail the byte comparison.
		for (int i = 0; i < BODY.length; i++) {
			BODY[i] = (byte) i;
		}
		// Port 0 lets the system pick a free port; base is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool gives each request its own thread, so the sleeping slow handler does not
		// hold up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/a.ogg", ex -> {
			accept = ex.getRequestHeaders().getFirst("Accept");
			ex.getResponseHeaders().set("Content-Type", "audio/ogg");
			ex.sendResponseHeaders(200, BODY.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(BODY);
			}
		});
		// Same body, but with an HTML content type in mixed case with a charset, so only the type
		// can make this download fail.
		server.createContext("/page.ogg", ex -> {
			ex.getResponseHeaders().set("Content-Type", "Text/HTML; charset=utf-8");
			ex.sendResponseHeaders(200, BODY.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(BODY);
			}
		});
		// 200 chunks 25 ms apart: 5 s unless the client hangs up.
		server.createContext("/slow.ogg", ex -> {
			ex.getResponseHeaders().set("Content-Type", "audio/ogg");
			// A length of 0 makes the server send the body chunked, with no total known to the
			// client in advance.
			ex.sendResponseHeaders(200, 0);
			try (OutputStream out = ex.getResponseBody()) {
				for (int i = 0; i < 200; i++) {
					out.write(BODY, 0, 1000);
					out.flush();
					Thread.sleep(25);
				}
			} catch (IOException e) {
				hungUp.set(true);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		host = new AndroidHost();
		// Recording starts before any test opens the screen or starts a service, so early
		// broadcasts are captured too.
		heard = host.record(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED",
				CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED", CACHE + "broadcast.ERROR",
				CACHE + "broadcast.SAVED", DOWNLOADER + "broadcast.PROGRESS");
	}

	@After
	public void tearDown() {
		// stop(0) closes at once; a slow handler still in its loop has its next write fail.
		server.stop(0);
	}

	/**
	 * Matches when the action ends with the given name and, if uri is not null, the FROM_URI extra
	 * equals it. A null uri accepts any track, as the error checks use.
	 */
	private boolean heard(String action, String uri) {
		for (Intent intent : heard) {
			if (intent.getAction().endsWith(action) && (uri == null || uri.equals(intent.getStringExtra(X + "FROM_URI")))) {
				return true;
			}
		}
		return false;
	}

	private ActivityController<Audio621634> openScreen() {
		ActivityController<Audio621634> screen = Robolectric.buildActivity(Audio621634.class).setup();
		host.settle();
		return screen;
	}

	private AudioCacheService cache() {
		return host.service(AudioCacheService.class);
	}

	/**
	 * Builds an explicit intent for the service whose action is CACHE + "action." plus the given
	 * name, such as "DOWNLOAD" or "DELETE".
	 */
	private void startCache(String action, String uri) {
		app.startService(new Intent(CACHE + "action." + action, null, app, AudioCacheService.class)
				.putExtra(X + "FROM_URI", uri));
	}

	private static void write(AudioCacheMap map, String name) throws IOException {
		map.save(RuntimeEnvironment.getApplication(), name, new SimpleCancelSignal());
	}

	private static AudioCacheMap read(String name) throws IOException {
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.load(RuntimeEnvironment.getApplication(), name, new SimpleCancelSignal());
		return map;
	}

	/**
	 * Writes BODY into a file under the service's cache directory, creating the directory first
	 * because it may not exist yet.
	 */
	private File newCacheFile(String name) throws IOException {
		File file = new File(cache().getCacheDirectory(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), BODY);
		return file;
	}

	private int notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	/**
	 * The shared audio_cache.dat and the screen's own Audio621634_cache.dat are written before the
	 * screen opens. Afterwards the service must hold both items and keep the shared file as
	 * current. The own file's position of 1500 must survive, and the own file must be deleted and
	 * marked not found.
	 */
	@Test
	public void openingTheScreenOpensTheSharedCacheAndMergesAndDeletesItsOwn() throws Exception {
		AudioCacheMap shared = new AudioCacheMap(10, null);
		shared.setStatus("http://h/1.ogg", CacheItem.CacheState.READY);
		write(shared, "audio_cache.dat");
		AudioCacheMap own = new AudioCacheMap(10, null);
		own.setPositionAndStatus("http://h/2.ogg", 1500, CacheItem.CacheState.STOPPED);
		write(own, "Audio621634_cache.dat");

		openScreen();
		AudioCacheService service = cache();
		assertTrue(host.settleUntil(() -> service.containsItem("http://h/1.ogg")
				&& service.containsItem("http://h/2.ogg"), 5000));
		assertEquals("audio_cache.dat", service.currentFile);
		assertEquals(1500, service.getItem("http://h/2.ogg").position);
		assertTrue(host.settleUntil(() -> !app.getFileStreamPath("Audio621634_cache.dat").exists(), 5000));
		assertTrue(AudioCacheService.isMarkedNotFound(app, "Audio621634_cache.dat"));
	}

	@Test
	public void downloadKeepsTheFileThenSaysAlreadyInCacheAndDeleteRemovesIt() throws Exception {
		String url = base + "/a.ogg";
		openScreen();
		AudioCacheService service = cache();
		startCache("DOWNLOAD", url);
		assertTrue(host.settleUntil(() -> heard("DOWNLOADED", url), 10000));
		// Settling once more after DOWNLOADED lets the later steps of the download's end finish
		// before their effects are checked.
		host.settle();
		// The downloader's request asked for any audio type in its Accept header.
		assertEquals("audio/*", accept);
		assertTrue(heard("DOWNLOADING", url));
		assertTrue(heard("PROGRESS", url));
		CacheItem item = service.getItem(url);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.saved);
		File file = new File(service.getFilePath(url));
		assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
		// After the download the service has left the foreground and removed its notification.
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals(0, notifications());
		// The download's end saved the shared cache file through AudioCacheSaver.
		assertTrue(read("audio_cache.dat").getItem(url).saved);

		// A cancel that comes after the download ended is no new request.
		heard.clear();
		// The cancel carries the current time in TIMESTAMP, which is later than the finished
		// download's start.
		app.startService(new Intent(DOWNLOADER + "action.CANCEL", null, app, FileDownloader.class)
				.putExtra(X + "FROM_URI", url).putExtra(X + "TIMESTAMP", System.currentTimeMillis()));
		host.settle();
		assertFalse(heard("ERROR", null));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);

		// A second download of a file already kept answers ALREADY_IN_CACHE and still leaves the
		// foreground.
		startCache("DOWNLOAD", url);
		assertTrue(host.settleUntil(() -> heard("ALREADY_IN_CACHE", url), 5000));
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals(0, notifications());

		startCache("DELETE", url);
		assertTrue(host.settleUntil(() -> heard("DELETED", url), 5000));
		assertFalse(file.exists());
		assertFalse(service.getItem(url).saved);
	}

	@Test
	public void htmlAnswerAndNotFoundEndInError() throws Exception {
		AudioCacheService service = cache();
		// The HTML content type and the 404 of an unknown path both end with the item in ERROR and
		// no file left behind.
		for (String url : new String[] {base + "/page.ogg", base + "/missing.ogg"}) {
			heard.clear();
			startCache("DOWNLOAD", url);
			// The url is the failure message, naming which of the two cases did not reach ERROR.
			assertTrue(url, host.settleUntil(() -> service.getItem(url).state == CacheItem.CacheState.ERROR, 10000));
			host.settle();
			assertTrue(heard("ERROR", null));
			assertFalse(new File(service.getFilePath(url)).exists());
		}
		assertEquals(0, notifications());
	}

	@Test
	public void cancelByUriStopsASlowDownload() throws Exception {
		String url = base + "/slow.ogg";
		AudioCacheService service = cache();
		startCache("DOWNLOAD", url);
		// The cancel is sent only after the first PROGRESS, so the transfer is under way. The 4000
		// ms wait is shorter than the 5 s the slow answer takes alone, so hungUp shows the client
		// closed early.
		assertTrue(host.settleUntil(() -> heard("PROGRESS", url), 10000));
		app.startService(new Intent(DOWNLOADER + "action.CANCEL", null, app, FileDownloader.class)
				.putExtra(X + "FROM_URI", url).putExtra(X + "TIMESTAMP", System.currentTimeMillis()));
		assertTrue(host.settleUntil(() -> hungUp.get(), 4000));
		host.settle();
		assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
		// The partial file is removed too, so the cache directory is left empty.
		assertEquals(0, new File(service.getCacheDirectory()).list().length);
		assertEquals(0, notifications());
	}

	@Test
	public void savedCacheLoadsBackInANewService() throws Exception {
		ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
		AudioCacheService saver = first.get();
		saver.setItemPositionAndStatus("http://h/1.ogg", 1234, CacheItem.CacheState.STOPPED);
		saver.setItemSaved("http://h/1.ogg", true);
		saver.setItemStatus("http://h/2.ogg", CacheItem.CacheState.READY);
		// onStartCommand is called directly on the created instance with an intent that names no
		// component, here with start id 1 and later with 2.
		saver.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE").putExtra(X + "FILENAME", "mine.dat"), 0, 1);
		assertTrue(host.settleUntil(() -> heard("SAVED", null), 5000));
		first.destroy();
		// Clearing the static entry for mine.dat makes the following load read the file instead of
		// finding the map already in memory.
		AudioCacheService.putCache("mine.dat", null);

		AudioCacheService loader = Robolectric.buildService(AudioCacheService.class).create().get();
		Intent load = new Intent(CACHE + "action.LOAD_CACHE").putExtra(X + "FILENAME", "mine.dat");
		loader.onStartCommand(load, 0, 1);
		assertTrue(host.settleUntil(() -> AudioCacheService.getCache("mine.dat") != null, 5000));
		// A file that is not the current one can be loaded again.
		AudioCacheService.putCache("mine.dat", null);
		loader.onStartCommand(load, 0, 2);
		assertTrue(host.settleUntil(() -> AudioCacheService.getCache("mine.dat") != null, 5000));
		// selectCache makes mine.dat the loader's current map, so getItem reads the loaded values.
		loader.selectCache("mine.dat", false);
		CacheItem one = loader.getItem("http://h/1.ogg");
		assertEquals(1234, one.position);
		assertEquals(CacheItem.CacheState.STOPPED, one.state);
		assertTrue(one.saved);
		assertEquals(CacheItem.CacheState.READY, loader.getItem("http://h/2.ogg").state);
	}

	@Test
	public void loaderReportsACancelDuringALoadAndARequestWithoutExtras() throws Exception {
		List<Intent> loaded = host.record(AudioCacheLoader.BROADCAST_CANCELLED, AudioCacheLoader.BROADCAST_ERROR);
		write(new AudioCacheMap(10, null), "mine.dat");
		final List<ServiceController<AudioCacheLoader>> running = new ArrayList<>();
		// An anonymous subclass destroys its own service inside getFileStreamPath, that is, in the
		// middle of a load, as a cancel would.
		AudioCacheLoader loader = new AudioCacheLoader() {
			@Override
			public File getFileStreamPath(String name) {
				// A cancel stops the service while the file is read, and the system destroys it.
				running.get(0).destroy();
				return super.getFileStreamPath(name);
			}
		};
		// ServiceController.of wraps this very instance, so the destroy in the override runs the
		// real lifecycle on the loader that is loading.
		running.add(ServiceController.of(loader, null).create());
		loader.onHandleIntent(new Intent().putExtra(AudioCacheLoader.EXTRA_FILENAME, "mine.dat"));
		// A second loader gets only the cancel action, with no filename extra; it is expected to
		// answer with BROADCAST_ERROR.
		Robolectric.buildService(AudioCacheLoader.class).create().get()
				.onHandleIntent(new Intent(AudioCacheLoader.ACTION_CANCEL));
		assertTrue(host.settleUntil(() -> loaded.size() == 2, 5000));
		assertEquals(AudioCacheLoader.BROADCAST_CANCELLED, loaded.get(0).getAction());
		assertEquals("mine.dat", loaded.get(0).getStringExtra(AudioCacheLoader.EXTRA_FILENAME));
		assertEquals(AudioCacheLoader.BROADCAST_ERROR, loaded.get(1).getAction());
		// The cancelled load leaves no map stored for mine.dat.
		assertEquals(null, AudioCacheService.getCache("mine.dat"));
	}

	@Test
	public void downloadForAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
		// other_cache.dat already holds an item, so finding it afterwards shows the download
		// merged into the file instead of replacing it.
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setStatus("http://h/old.ogg", CacheItem.CacheState.READY);
		write(other, "other_cache.dat");
		String url = base + "/a.ogg";
		File target = new File(cache().getCacheDirectory(), "other.ogg");
		target.getParentFile().mkdirs();
		// The intent has no action; FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME alone tell the
		// downloader where to write and which cache file to update.
		app.startService(new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", url)
				.putExtra(X + "TO_PATH", target.getPath()).putExtra(X + "AUDIO_CACHE_FILENAME", "other_cache.dat"));
		assertTrue(host.settleUntil(() -> heard("DOWNLOADED", url), 10000));
		host.settle();
		AudioCacheMap written = read("other_cache.dat");
		assertTrue(written.contains("http://h/old.ogg"));
		CacheItem item = written.getItem(url);
		assertTrue(item.saved);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertEquals(target.getPath(), written.getFilePath(url));
		// The item lands only in other_cache.dat; the service's current map never gains it.
		assertFalse(cache().containsItem(url));
		assertEquals(0, notifications());
	}

	@Test
	public void evictionPastCapacityDeletesTheLeastRecentlyUsedFile() throws Exception {
		AudioCacheService service = cache();
		File used = newCacheFile("used.ogg");
		File unused = newCacheFile("unused.ogg");
		service.cache.setPath("http://h/used.ogg", used.getPath());
		service.cache.setPath("http://h/unused.ogg", unused.getPath());
		// Updating used after unused makes unused the least recently touched of the two.
		service.setItemPositionAndStatus("http://h/used.ogg", 500, CacheItem.CacheState.STOPPED);
		// The loop adds capacity minus two READY items, so together with the two file-backed URLs
		// the map reaches capacity; with a capacity of 20 that is 18 plus 2. The next item then
		// evicts one.
		for (int i = 2; i < AudioCacheService.getDefaultCapacity(); i++) {
			service.setItemStatus("http://h/" + i, CacheItem.CacheState.READY);
		}
		assertTrue(unused.exists());
		service.setItemStatus("http://h/last", CacheItem.CacheState.READY);
		host.settle();
		// The evicted entry's file is deleted and a DELETED broadcast names its URL, while the
		// recently used file stays.
		assertFalse(unused.exists());
		assertFalse(service.containsItem("http://h/unused.ogg"));
		assertTrue(heard("DELETED", "http://h/unused.ogg"));
		assertTrue(used.exists());
	}

	@Test
	public void cacheSyncUnmarksASavedTrackWhoseFileWasRemoved() throws Exception {
		// External storage is reported as mounted for the sync.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<Audio621634> screen = openScreen();
		AudioCacheService service = cache();
		File gone = newCacheFile("gone.ogg");
		File kept = newCacheFile("kept.ogg");
		service.cache.setPath("morning_bell.ogg", gone.getPath());
		service.cache.setPath("evening_tide.ogg", kept.getPath());
		service.setItemSaved("morning_bell.ogg", true);
		service.setItemSaved("evening_tide.ogg", true);
		// Only the file is removed; the item still says saved until the screen comes back.
		assertTrue(gone.delete());
		// Stopping and restarting the screen triggers the check that clears saved for the track
		// whose file is gone.
		screen.pause().stop();
		host.settle();
		screen.start().resume();
		assertTrue(host.settleUntil(() -> !service.getItem("morning_bell.ogg").saved, 5000));
		assertTrue(service.getItem("evening_tide.ogg").saved);
	}
}

/*
 * Drives AudioCacheService and its cache maps end to end. A local HttpServer serves a 20000-byte
 * body, with paths that answer slowly, with a refused type or with 404, and a local receiver
 * records every AudioCache broadcast in order. Robolectric only records started services, so run()
 * feeds each one to the live service or to a freshly built IntentService until none is left, and
 * idle() delivers posted work and broadcasts. The custom Runner lets a test switch NetworkUtil
 * offline through a system property, and forgetMaps with newService together act as a process
 * restart.
 */
package com.nordeto.vengaboysmusicalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.nordeto.vengaboysmusicalbum.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Uses the Runner below so NetworkUtil's interface lookup can be intercepted.
 */
@RunWith(AudioCacheServiceTest.Runner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the service's action, extra and broadcast names.
     */
    private static final String P = "com.nordeto.vengaboysmusicalbum.";
    /**
     * Name of a system property: set to "true", it makes the interceptor report only loopback;
     * tearDown clears it.
     */
    private static final String OFFLINE = "AudioCacheServiceTest.offline";
    /**
     * Only its length, 20000, is checked against the stored file.
     */
    private static final byte[] BODY = new byte[20000];

    static {
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) i;
        }
    }

    /**
     * Runs NetworkUtil's own code, but lets its call of NetworkInterface.getNetworkInterfaces()
     * find only the loopback interface while the OFFLINE property is set.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected Collection<Interceptor> findInterceptors() {
            // Robolectric's own interceptors are kept, and this one is added.
            List<Interceptor> all = new ArrayList<Interceptor>(super.findInterceptors());
            all.add(new NoInterfaces());
            return all;
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // Interceptors rewrite calls only inside instrumented classes, so NetworkUtil is added
            // to reach its call of getNetworkInterfaces.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .addInstrumentedClass(NetworkUtil.class.getName()).build();
        }
    }

    public static class NoInterfaces extends Interceptor {
        public NoInterfaces() {
            super(new MethodRef(NetworkInterface.class, "getNetworkInterfaces"));
        }

        public static Enumeration<NetworkInterface> interfaces() throws SocketException {
            // Boolean.getBoolean is true only for the property text "true", ignoring case;
            // otherwise the real interface list passes through unchanged.
            return Boolean.getBoolean(OFFLINE) ? Collections.enumeration(Collections.singletonList(
                    NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress())))
                    : NetworkInterface.getNetworkInterfaces();
        }

        @Override
        public Function<Object, Object> handle(MethodSignature signature) {
            // Function.call cannot throw a checked exception, so SocketException is wrapped.
            return new Function<Object, Object>() {
                @Override
                public Object call(Class<?> theClass, Object value, Object[] params) {
                    try {
                        return interfaces();
                    } catch (SocketException e) {
                        throw new RuntimeException(e);
                    }
                }
            };
        }

        @Override
        public MethodHandle getMethodHandle(String name, MethodType type)
                throws NoSuchMethodException, IllegalAccessException {
            // Both hooks end in interfaces(), whichever one the rewritten call site uses; the call
            // site's own type is passed through.
            return MethodHandles.lookup().findStatic(NoInterfaces.class, "interfaces", type);
        }
    }

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Written on the server's thread and read on the test thread, hence volatile.
     */
    private volatile String accept;
    /**
     * firstPart opens once slow.wav has sent its first 100 bytes; rest lets it send the remaining
     * 19900.
     */
    private final CountDownLatch firstPart = new CountDownLatch(1);
    private final CountDownLatch rest = new CountDownLatch(1);
    private AudioCacheService service;
    private AudioCacheControl control;
    /**
     * Every recorded broadcast in arrival order; last() scans it from the end.
     */
    private final List<Intent> seen = new ArrayList<Intent>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            seen.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The static map registry would otherwise carry state over from the previous test.
        forgetMaps();
        // Port 0 lets the system pick a free port, which is read back for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // Overwritten on each request, so it holds the Accept header of the latest one.
                accept = exchange.getRequestHeaders().getFirst("Accept");
                if (path.endsWith("missing.wav")) {
                    // A length of -1 sends no body.
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                // page.wav answers 200 with an HTML type, so only the content type can make it
                // fail.
                exchange.getResponseHeaders().set("Content-Type",
                        path.endsWith("page.wav") ? "text/html; charset=utf-8" : "audio/wav");
                // A fixed length of 20000 is announced before any body is written.
                exchange.sendResponseHeaders(200, BODY.length);
                OutputStream out = exchange.getResponseBody();
                try {
                    if (path.endsWith("slow.wav")) {
                        out.write(BODY, 0, 100);
                        out.flush();
                        firstPart.countDown();
                        // Waits at most 5 seconds, so a test that never releases it cannot hang
                        // the server.
                        rest.await(5, TimeUnit.SECONDS);
                        out.write(BODY, 100, BODY.length - 100);
                    } else {
                        out.write(BODY);
                    }
                    out.close();
                } catch (Exception e) {
                    // A write that fails, for example after a cancelled download dropped the
                    // connection, only closes the exchange.
                    exchange.close();
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/";
        IntentFilter filter = new IntentFilter();
        // Broadcasts carrying CATEGORY_DEFAULT match only filters that list it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "STATUS_CHANGE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        newService();
    }

    @After
    public void tearDown() {
        // Releases a slow.wav handler that is still waiting before the server stops.
        rest.countDown();
        System.clearProperty(OFFLINE);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        service.onDestroy();
        server.stop(0);
    }

    /** The registry of maps is static: a new process starts without it. */
    private static void forgetMaps() throws Exception {
        Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
        maps.setAccessible(true);
        maps.set(null, null);
    }

    private void newService() {
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        // Tests drive the service through the AudioCacheControl the binder returns.
        control = (AudioCacheControl) ((LocalBinder<?>) service.onBind(new Intent())).getService();
    }

    /**
     * The value may be null, as SAVE_CACHE passes when it has no filename.
     */
    private static Intent action(String name, String extra, String value) {
        return new Intent(P + "AudioCache.action." + name).putExtra(P + "extra." + extra, value);
    }

    private void idle() {
        // Runs what is queued on the main looper, including LocalBroadcastManager deliveries.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what the code started, as the system would, until nothing more is started. */
    private void run() throws Exception {
        // onHandleIntent is protected, so it is called by reflection.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        idle();
        Intent intent;
        // Each handled intent may start more, so the loop ends only when the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // Intents for AudioCacheService go to the live instance so its maps are kept; any
            // other service is an IntentService that is built, run once on this thread and
            // destroyed.
            if (type == AudioCacheService.class) {
                service.onStartCommand(intent, 0, 1);
            } else {
                IntentService started = Robolectric.buildIntentService(
                        type.asSubclass(IntentService.class), intent).create().get();
                handle.invoke(started, intent);
                started.onDestroy();
            }
            // Delivers the broadcasts and posted work of that step before the next one.
            idle();
        }
    }

    private void await(Callable<Boolean> done) throws Exception {
        // Up to 500 polls 10 ms apart, about 5 seconds, idling the main looper each time so
        // results posted from worker threads arrive.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.call());
    }

    private Intent last(String name) {
        for (int i = seen.size() - 1; i >= 0; i--) {
            // Returns null when no such broadcast was recorded.
            if (seen.get(i).getAction().equals(P + "AudioCache.broadcast." + name)) {
                return seen.get(i);
            }
        }
        return null;
    }

    private String download(String key) throws Exception {
        // Sends the same intent an app would, then runs everything it starts; the path comes back
        // even when the download failed.
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", key), 0, 1);
        run();
        return control.getCachePath(key);
    }

    private static AudioCacheMap cachedMap(String key, String path) {
        // A map with no delete callback.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setCached(key, true);
        map.setPath(key, path);
        return map;
    }

    @Test
    public void downloadOfNewKeyStoresFileAndShowsProgress() throws Exception {
        final List<Notification> shown = new ArrayList<Notification>();
        BroadcastReceiver progress = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Read at each progress broadcast, so shown holds the notification as it stood at
                // every step.
                shown.add(shadowOf((NotificationManager) app.getSystemService(Context
                        .NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification));
            }
        };
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(progress, filter);
        String path = download(base + "a.wav");
        LocalBroadcastManager.getInstance(app).unregisterReceiver(progress);

        // The downloader asks for any audio type.
        assertEquals("audio/*", accept);
        assertEquals(base + "a.wav", last("DOWNLOADING").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // The stored file takes the last segment of the URL as its name.
        assertEquals("a.wav", new File(path).getName());
        assertEquals(BODY.length, new File(path).length());
        assertTrue(control.hasCachedFile(base + "a.wav"));
        assertEquals(CacheStatus.DOWNLOADED, control.getCacheItem(base + "a.wav").status);
        // The last step shows the whole body: progress and max are both 20000, and the text is the
        // file name.
        Notification last = shown.get(shown.size() - 1);
        assertEquals(BODY.length, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(BODY.length, last.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("a.wav", last.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void cachedKeyIsNotDownloadedAgainUnlessOverwritten() throws Exception {
        String path = download(base + "a.wav");
        seen.clear();

        // Still true although nothing is downloaded, because the key is already cached.
        assertTrue(control.queueDownload(base + "a.wav"));
        idle();
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        // No FileDownloader was started, and the service left the foreground.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // OVERWRITE downloads again into a new name, a-1.wav, and keeps the first file.
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", base + "a.wav")
                .putExtra(P + "extra.OVERWRITE", true), 0, 1);
        run();
        String again = control.getCachePath(base + "a.wav");
        assertEquals("a-1.wav", new File(again).getName());
        assertTrue(new File(path).exists() && new File(again).exists());
    }

    @Test
    public void downloadWithoutNetworkReturnsFalse() throws Exception {
        // Checked first, so the offline result below comes from the property and not from a
        // machine without a network.
        assertTrue(NetworkUtil.isAvailable());
        System.setProperty(OFFLINE, "true");

        // Offline, queueDownload returns false and starts neither a downloader nor a foreground
        // notification.
        assertFalse(control.queueDownload(base + "a.wav"));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void autoplayDownloadSendsThePendingIntent() throws Exception {
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", base + "a.wav")
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, 1);
        run();

        // The PendingIntent's broadcast is the first one the app sent.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void refusedTypeAndHttpErrorEndInErrorWithoutFile() throws Exception {
        for (String name : new String[] {"page.wav", "missing.wav"}) {
            // Cleared for each name, so last() sees only this download's broadcasts.
            seen.clear();
            String path = download(base + name);

            assertEquals(CacheStatus.ERROR, control.getCacheItem(base + name).status);
            assertNotNull(last("ERROR"));
            assertNull(last("DOWNLOADED"));
            // The map still returns a path, but no file is left there.
            assertFalse(new File(path).exists());
        }
    }

    @Test
    public void cancelStopsRunningDownloadAndRemovesPartialFile() throws Exception {
        final String key = base + "slow.wav";
        assertTrue(control.queueDownload(key));
        // Delivered through onStartCommand, which hands it to the IntentService's worker, rather
        // than run(), which would block until the body finished.
        Intent start = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, start)
                .create().get();
        downloader.onStartCommand(start, 0, 1);
        // Goes on only after the server has sent the first 100 bytes, so the cancel hits a running
        // download.
        assertTrue(firstPart.await(5, TimeUnit.SECONDS));

        control.cancelDownload(key);
        // cancelDownload started the downloader again, and that intent goes to the same instance
        // as its second start.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Lets the server finish the body; the download must still end as CANCELLED.
        rest.countDown();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return control.getCacheItem(key).status == CacheStatus.CANCELLED;
            }
        });
        assertFalse(new File(control.getCachePath(key)).exists());
        downloader.onDestroy();
    }

    @Test
    public void deleteRemovesFileAndBroadcastsDeleted() throws Exception {
        String path = download(base + "a.wav");

        service.onStartCommand(action("DELETE", "FROM_URI", base + "a.wav"), 0, 1);
        // Deletion ends asynchronously, so the test polls for the DELETED broadcast.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return last("DELETED") != null;
            }
        });
        assertFalse(new File(path).exists());
        assertEquals(path, last("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(control.hasCachedFile(base + "a.wav"));
    }

    @Test
    public void savedCacheIsLoadedByNewService() throws Exception {
        // Names the cache file before the download, so the entry is collected into it.
        control.setCurrent("saved.cache");
        String path = download(base + "a.wav");
        seen.clear();
        // With no FILENAME, the save goes to the current file, as the SAVED broadcast shows.
        service.onStartCommand(action("SAVE_CACHE", "FILENAME", null), 0, 1);
        run();
        assertEquals("saved.cache", last("SAVED").getStringExtra(P + "extra.FILENAME"));
        service.onDestroy();
        run();
        // onDestroy, forgetMaps and newService together act as a process restart.
        forgetMaps();
        newService();

        service.onStartCommand(action("LOAD_CACHE", "FILENAME", "saved.cache"), 0, 1);
        run();
        // Setting the same current name afterwards finds the file loaded and starts nothing more.
        control.setCurrent("saved.cache");
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(control.hasCachedFile(base + "a.wav"));
        assertEquals(path, control.getCachePath(base + "a.wav"));
    }

    @Test
    public void setCurrentSavesOldFileAndLoadsNewOne() throws Exception {
        // b.cache exists on disk before the switch.
        cachedMap(base + "b.wav", "/b.wav").save(app, "b.cache");
        // What was collected before the first file is kept in it.
        control.setStatus(base + "x.wav", CacheStatus.QUEUED);
        control.setCurrent("a.cache");
        run();
        assertTrue(control.containsItem(base + "x.wav"));
        control.setStatus(base + "a.wav", CacheStatus.QUEUED);

        control.setCurrent("b.cache");
        run();
        // Switching away saved a.cache with a.wav still queued, and the current map no longer
        // holds it.
        assertEquals(CacheStatus.QUEUED, AudioCacheMap.load(app, "a.cache").getStatus(base + "a.wav"));
        assertFalse(control.containsItem(base + "a.wav"));
        // b.wav's entry came from the file that was switched to.
        assertEquals("/b.wav", control.getCachePath(base + "b.wav"));
    }

    @Test
    public void loadAndMergeMergesDeletesSourceAndSkipsItLater() throws Exception {
        cachedMap(base + "b.wav", "/b.wav").save(app, "b.cache");
        control.setCurrent("a.cache");
        run();
        control.setStatus(base + "a.wav", CacheStatus.QUEUED);

        // Merges b.cache into the current map alongside a.wav.
        control.loadAndMerge("b.cache");
        run();
        assertEquals("b.cache", last("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(control.containsItem(base + "a.wav") && control.hasCachedFile(base + "b.wav"));
        // The source file is deleted after the merge, asynchronously.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !app.getFileStreamPath("b.cache").exists();
            }
        });
        // A second merge of the same name starts nothing.
        control.loadAndMerge("b.cache");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadEndingAfterSwitchIsRecordedInItsOwnFile() throws Exception {
        control.setCurrent("a.cache");
        run();
        // Queued under a.cache; the switch happens before run() lets the download execute.
        control.queueDownload(base + "a.wav");
        control.setCurrent("b.cache");
        run();

        // The finished download is recorded in a.cache, the file that was current when it was
        // queued.
        AudioCacheMap old = AudioCacheMap.load(app, "a.cache");
        assertTrue(old.isCached(base + "a.wav"));
        assertEquals(BODY.length, new File(old.getPath(base + "a.wav")).length());
        assertNotNull(last("DOWNLOADED"));
        assertFalse(control.containsItem(base + "a.wav"));
    }

    @Test
    public void mergeKeepsCachedEntriesAndDeletesTheOtherFile() throws Exception {
        // Real empty files, so deletion can be seen on disk.
        File dir = app.getFilesDir();
        File mine = new File(dir, "mine.wav");
        File theirs = new File(dir, "theirs.wav");
        new FileOutputStream(mine).close();
        new FileOutputStream(theirs).close();
        final List<String> deleted = new ArrayList<String>();
        AudioCacheMap map = new AudioCacheMap(new AudioCacheMap.DeleteCallback() {
            @Override
            public void onDelete(String key, String path, boolean delete_result) {
                deleted.add(key + " " + path + " " + delete_result);
            }
        });
        // Four keys: both, cached on each side with different files; theirs cached, cached only in
        // other; mine cached, cached only here; new, present only in other.
        map.setCached("both", true);
        map.setPath("both", mine.getPath());
        map.setStatus("theirs cached", CacheStatus.ERROR);
        map.setCached("mine cached", true);
        AudioCacheMap other = cachedMap("both", theirs.getPath());
        other.setCached("theirs cached", true);
        other.setStatus("mine cached", CacheStatus.QUEUED);
        other.setStatus("new", CacheStatus.QUEUED);

        map.mergeFrom(other);
        // For a key cached on both sides, this map's path wins and the other file is deleted,
        // reported once through the callback with delete_result true.
        assertEquals(mine.getPath(), map.getPath("both"));
        assertTrue(mine.exists());
        assertFalse(theirs.exists());
        assertEquals(Collections.singletonList("both " + theirs.getPath() + " true"), deleted);
        // A cached entry from other replaces an uncached one here.
        assertTrue(map.isCached("theirs cached"));
        // An entry cached here stays cached, and its status reads READY rather than other's
        // QUEUED.
        assertEquals(CacheStatus.READY, map.getStatus("mine cached"));
        // A key found only in other is copied with its status.
        assertEquals(CacheStatus.QUEUED, map.getStatus("new"));
    }

    @Test
    public void missingAndUnreadableCacheFilesAreReported() throws Exception {
        // A missing file is tried once; the second call starts nothing.
        control.loadAndMerge("none.cache");
        run();
        control.loadAndMerge("none.cache");
        assertNull(shadowOf(app).getNextStartedService());

        OutputStream out = app.openFileOutput("bad.cache", Context.MODE_PRIVATE);
        // Text that is not JSON makes loading this file fail, which is reported by an ERROR
        // broadcast.
        out.write("{not json".getBytes("UTF-8"));
        out.close();
        control.setCurrent("bad.cache");
        run();
        assertNotNull(last("ERROR"));
    }
}

/*
 * Tests six album activities under Robolectric by opening each page, tapping a track so that its
 * path is resolved, and long-pressing it to check the info dialog built from retriever metadata. A
 * tap is answered either from a cache map filled in beforehand by cached, or by a download from
 * the local HTTP server that serve starts. AsyncTasks run inline, so background work is done by
 * the time the main looper is idled. The tests share the host, the server and every opened
 * controller. tearDown destroys the pages, finishes the host, stops the server and resets each
 * page's cache map.
 */
package com.nordeto.vengaboysmusicalbum;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioPagesTest {

    /**
     * These bytes are written into every file the tests create and are served for /track.wav. The
     * download test compares the saved file against them byte for byte.
     */
    private static final byte[] AUDIO = {'R', 'I', 'F', 'F', 4, 0, 0, 0, 'W', 'A', 'V', 'E'};

    private ServiceHost host;
    private HttpServer server;
    /**
     * Holds every controller opened by open so that tearDown can destroy it. A test that destroys
     * a page early removes it from this list first, so the page is not destroyed twice.
     */
    private final List<ActivityController<?>> pages = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() {
        host = new ServiceHost();
        // The inline executor runs AsyncTask work on the calling thread, so the work a tap or long
        // press starts has finished before the looper is idled and the asserts run.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    @After
    public void tearDown() {
        for (ActivityController<?> page : pages) {
            page.destroy();
        }
        host.finish();
        if (server != null) {
            // stop(0) closes the server at once. server is set only by serve, so it is null in
            // every test that serves nothing.
            server.stop(0);
        }
        for (String page : new String[] {"audio471013", "audio472452", "audio472455",
                "audio472457", "audio472459", "audio472461"}) {
            // Stores null under the same name + ".cache" keys that cached writes to, so paths
            // recorded in one test are not found in the next.
            AudioCacheService.putCacheMap(page + ".cache", null);
        }
    }

    @Test
    public void page471013ExpandsThenLoadsAndRunsItsHelpers() throws Exception {
        Audio471013 page = open(Audio471013.class, "audio471013");
        AudioItem item = Audio471013_PlaylistManager.getCurrentPlaylist().tracks.get(0);
        // tapCached registers a file for the item before the tap, so the tap sets item.path to
        // that file, and it tags the file with artist and album.
        tapCached(page, "audio471013", item, 0);
        tag(item.path, METADATA_KEY_GENRE, "Pop");
        // Comment is empty because no comment tag was added. The last line differs by page:
        // description here, file name or path on other pages.
        assertInfoDialog(page, 0, "Track one", "Artist: Band\nAlbum: Record\nGenre: Pop\nComment: \n"
                + "Description: First track of album 471013");

        // A second launch shows the saved playlist, without expanding it again.
        pages.remove(0).destroy();
        // With the in-memory playlist cleared, the second open has to read the .playlist file the
        // first open wrote. FRESH shows that the file was loaded, not expanded again.
        Audio471013_PlaylistManager.setCurrentPlaylist(null);
        page = open(Audio471013.class, "audio471013");
        assertEquals(PlaylistStatus.FRESH, Audio471013_PlaylistManager.getStatus(page));
    }

    @Test
    public void page472452ExpandsAndRunsItsHelpers() throws Exception {
        Audio472452 page = open(Audio472452.class, "audio472452");
        AudioItem item = Audio472452_PlaylistManager.getSharedPlaylist().tracks.get(1);
        tapCached(page, "audio472452", item, 1);
        tag(item.path, METADATA_KEY_GENRE, "Pop");
        assertInfoDialog(page, 1, "Track two", "Artist: Band\nAlbum: Record\nGenre: Pop\nComment: \n"
                + "Description: Second track of album 472452");
    }

    @Test
    public void page472457ExpandsAndRunsItsHelpers() throws Exception {
        Audio472457 page = open(Audio472457.class, "audio472457");
        AudioItem item = Audio472457_PlaylistManager.getCurrentPlaylist().tracks.get(0);
        tapCached(page, "audio472457", item, 0);
        tag(item.path, METADATA_KEY_YEAR, "1999");
        // This page ends the info with the item's fileName rather than its description.
        assertInfoDialog(page, 0, "Track one", "Artist: Band\nAlbum: Record\nYear: 1999\nComment: \n"
                + "File name: http://localhost:8765/audio472457_1.wav");
    }

    @Test
    public void page472455ExpandsAndRunsItsHelpers() throws Exception {
        Audio472455 page = open(Audio472455.class, "audio472455");
        // Track 0 is tapped but track 1 is long-pressed. Track 1 has no local file, so artist,
        // album and year come out empty and the item's own description is shown.
        tapCached(page, "audio472455", Audio472455_PlaylistManager.getLastPlaylist().tracks.get(0), 0);
        assertInfoDialog(page, 1, "Track two", "Artist: \nAlbum: \nYear: \nComment: \n"
                + "Description: Second track of album 472455");
    }

    @Test
    public void page472459ExpandsAndRunsItsHelpers() throws Exception {
        Audio472459 page = open(Audio472459.class, "audio472459");
        AudioItem item = Audio472459_PlaylistManager.getLastPlaylist().tracks.get(1);
        tapCached(page, "audio472459", item, 1);
        tag(item.path, METADATA_KEY_GENRE, "Pop");
        assertInfoDialog(page, 1, "Track two", "Artist: Band\nAlbum: Record\nGenre: Pop\nComment: \n"
                + "Path: " + item.path);
    }

    @Test
    public void page472461ExpandsAndRunsItsHelpers() throws Exception {
        Audio472461 page = open(Audio472461.class, "audio472461");
        tapCached(page, "audio472461", Audio472461_PlaylistManager.getCurrentPlaylist().tracks.get(0), 0);
        assertInfoDialog(page, 1, "Track two", "Artist: \nAlbum: \nYear: \nComment: \n"
                + "Description: Second track of album 472461");
    }

    @Test
    public void findBeforeConnectedIsAskedOnceConnected() throws Exception {
        Audio471013 page = open(Audio471013.class, "audio471013");
        AudioItem item = Audio471013_PlaylistManager.getCurrentPlaylist().tracks.get(1);
        String path = cached("audio471013", item);
        Lookup lookup = new Lookup(page, "audio471013.cache");
        // The find is issued before runStarted, so it stays unanswered: path is still "" until
        // runStarted, after which the callback sets it to the cached file.
        lookup.find(item, new Audio471013LookupCallback(page, item));
        assertEquals("", item.path);
        host.runStarted();
        assertEquals(path, item.path);
        lookup.release();
    }

    @Test
    public void tapDownloadsTrackOrKeepsFailureMessage() throws Exception {
        // serve must come first, because url reads the port the server bound.
        serve();
        Audio471013 page = open(Audio471013.class, "audio471013");
        List<AudioItem> tracks = Audio471013_PlaylistManager.getCurrentPlaylist().tracks;
        // Points both tracks at the test server: /track.wav answers 200 with AUDIO, and
        // /missing.wav answers 404 with no body.
        tracks.get(0).fileName = url("/track.wav");
        tracks.get(1).fileName = url("/missing.wav");

        tap(page, 0);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(tracks.get(0).path).toPath()));
        // A successful download leaves lookupMessage null. A failed one stores the failing URL in
        // it and leaves path at "", as the next asserts show.
        assertEquals(null, page.lookupMessage);

        tap(page, 1);
        assertEquals("", tracks.get(1).path);
        assertEquals(url("/missing.wav"), page.lookupMessage);

        page.lookupMessage = null;
        // This click is not followed by runStarted. Instead the cache item for that URL is marked
        // CANCELLED, and the cancelled status produces the same message as the 404 failure.
        tracks(page).performItemClick(null, 1, 1);
        host.cache().setStatus(url("/missing.wav"), CacheItem.CacheStatus.CANCELLED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url("/missing.wav"), page.lookupMessage);
        host.runStarted();
    }

    @Test
    public void longPressShowsItemInfoOrToast() throws Exception {
        Audio472452 page = open(Audio472452.class, "audio472452");
        AudioItem item = Audio472452_PlaylistManager.getSharedPlaylist().tracks.get(0);

        // No local file: dialog 2 with the item's own info.
        assertInfoDialog(page, 0, "Track one", "Artist: \nAlbum: \nGenre: \nComment: \n"
                + "Description: First track of album 472452");

        // A file the retriever can't read: the toast, and no dialog 2.
        item.path = newFile("unreadable.wav");
        // The shadow retriever throws on this data source, so reading the track's metadata fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item.path),
                new IllegalArgumentException());
        // Keeps the dialog from the first long press, so the test can show that the failing press
        // neither builds dialog 3 nor replaces dialog 2.
        Object shown = shadowOf(page).getDialogById(2);
        longPress(page, 0);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(page).getDialogById(3));
        assertSame(shown, shadowOf(page).getDialogById(2));
    }

    private <T extends Activity> T open(Class<T> type, String name) {
        // setup() takes the activity through create, start and resume before runStarted lets the
        // started work finish.
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        pages.add(controller);
        host.runStarted();
        T page = controller.get();
        ListAdapter adapter = tracks(page).getAdapter();
        assertEquals(Arrays.asList("Track one", "Track two"),
                Arrays.asList(adapter.getItem(0), adapter.getItem(1)));
        // Opening a page must have saved its playlist under name + ".playlist" in the app's files.
        assertTrue(page.getFileStreamPath(name + ".playlist").exists());
        return page;
    }

    private static ListView tracks(Activity page) {
        return (ListView) page.findViewById(R.id.tracks);
    }

    private void tap(Activity page, int position) {
        tracks(page).performItemClick(null, position, position);
        host.runStarted();
    }

    private void longPress(Activity page, int position) {
        ListView list = tracks(page);
        // Calls the listener directly with a null view and uses position as the id as well, since
        // only position and id are needed.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        // Idling the main looper delivers what the long press posted, such as dialogs and toasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Records the item's file as cached, so that a find is answered by ALREADY_IN_CACHE.
     */
    private String cached(String name, AudioItem item) throws IOException {
        // The file is named after the page and lives in the host cache's files dir. The map entry
        // is keyed by item.fileName, which is what a find looks up.
        String path = newFile(name + ".wav");
        AudioCacheMap map = AudioCacheService.getCacheMap(name + ".cache");
        map.setPath(item.fileName, path);
        map.setCached(item.fileName, true);
        return path;
    }

    private void tapCached(Activity page, String name, AudioItem item, int position) throws IOException {
        String path = cached(name, item);
        tap(page, position);
        assertEquals(path, item.path);
        // The tags go on the cached path after the tap. Only the long press reads them.
        tag(path, METADATA_KEY_ARTIST, "Band");
        tag(path, METADATA_KEY_ALBUM, "Record");
    }

    private static void tag(String path, int key, String value) {
        ShadowMediaMetadataRetriever.addMetadata(path, key, value);
    }

    /**
     * Long-presses the track: dialog 3 first, then dialog 2 with the title and the info lines.
     */
    private void assertInfoDialog(Activity page, int position, String title, String message) {
        // The shown-dialog list only grows, so index before is the first dialog this long press
        // shows.
        int before = ShadowDialog.getShownDialogs().size();
        longPress(page, position);
        // Robolectric's removeDialog forgets a dialog without dismissing it.
        assertTrue(ShadowDialog.getShownDialogs().get(before) instanceof ProgressDialog);
        // Dialog 3 has been removed from the page's managed dialogs by now, even though its
        // ProgressDialog stays in the shown list.
        assertEquals(null, shadowOf(page).getDialogById(3));
        AlertDialog dialog = (AlertDialog) shadowOf(page).getDialogById(2);
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
    }

    private String newFile(String name) throws IOException {
        File file = new File(host.cache().getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(AUDIO);
        out.close();
        return file.getPath();
    }

    private void serve() throws IOException {
        // Port 0 lets the system pick a free port, and url reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                boolean found = exchange.getRequestURI().getPath().equals("/track.wav");
                exchange.getResponseHeaders().set("Content-Type", found ? "audio/wav" : "text/html");
                // Standard HttpServer rules apply: -1 means no response body for the 404, and
                // AUDIO.length is the exact length for the 200.
                exchange.sendResponseHeaders(found ? 200 : 404, found ? AUDIO.length : -1);
                OutputStream body = exchange.getResponseBody();
                if (found) {
                    body.write(AUDIO);
                }
                body.close();
            }
        });
        server.start();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}

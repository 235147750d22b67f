/*
 * Tests the six playlist manager services with one set of helpers that uses reflection: field m
 * picks the manager, and intents carry that manager's action prefix. run builds a fresh service,
 * invokes its protected onHandleIntent directly, then idles the main looper so that local
 * broadcasts reach receiver. receiver records each broadcast as a sorted "ACTION key=value" string
 * in got. The managers' static playlist and status are read and set through static methods found
 * by name part, return type and arity, because each manager names its getter differently.
 * Framework string arrays stand in as the expand inputs.
 */
package com.nordeto.vengaboysmusicalbum;

import static com.nordeto.vengaboysmusicalbum.PlaylistStatus.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * setUp goes through every manager, clearing its playlist and listening for its broadcasts,
     * whichever manager a test uses.
     */
    private static final Class<?>[] MANAGERS = {Audio471013_PlaylistManager.class,
            Audio472452_PlaylistManager.class, Audio472455_PlaylistManager.class,
            Audio472457_PlaylistManager.class, Audio472459_PlaylistManager.class,
            Audio472461_PlaylistManager.class};
    // Framework arrays: imProtocols and phoneTypes hold 8 entries, organizationTypes 3.
    private static final int FILES = android.R.array.imProtocols;
    /**
     * Used both as titles and as track types, so each track's title and trackType are equal, as in
     * "AIM,Home,AIM,Home," in roundTrip.
     */
    private static final int TITLES = android.R.array.phoneTypes;
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> got = new ArrayList<String>();
    /**
     * Cuts the action and each extra key after their last dot and sorts the keys, so that a saved
     * broadcast always reads "PLAYLIST_SAVED FILENAME=p.playlist". A broadcast with no extras is
     * recorded as the bare action.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            StringBuilder s = new StringBuilder(action.substring(action.lastIndexOf('.') + 1));
            Bundle extras = intent.getExtras();
            TreeMap<String, Object> sorted = new TreeMap<String, Object>();
            for (String key : extras == null ? new ArrayList<String>() : extras.keySet()) {
                sorted.put(key.substring(key.lastIndexOf('.') + 1), extras.get(key));
            }
            for (String key : sorted.keySet()) {
                s.append(' ').append(key).append('=').append(sorted.get(key));
            }
            got.add(s.toString());
        }
    };
    /**
     * The manager class that prefix, intent, call, handle and service all act on.
     */
    private Class<?> m;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (Class<?> cls : MANAGERS) {
            // Clears the static playlist each manager may hold from an earlier test, since that
            // state outlives a test.
            m = cls;
            set(null);
            for (String b : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
                // One filter takes the five broadcast actions of all six managers.
                filter.addAction(prefix() + "broadcast." + b);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void roundTrip471013() throws Exception {
        roundTrip(Audio471013_PlaylistManager.class);
    }

    @Test
    public void roundTrip472452() throws Exception {
        roundTrip(Audio472452_PlaylistManager.class);
    }

    @Test
    public void roundTrip472455() throws Exception {
        roundTrip(Audio472455_PlaylistManager.class);
    }

    @Test
    public void roundTrip472457() throws Exception {
        roundTrip(Audio472457_PlaylistManager.class);
    }

    @Test
    public void roundTrip472459() throws Exception {
        roundTrip(Audio472459_PlaylistManager.class);
    }

    @Test
    public void roundTrip472461() throws Exception {
        roundTrip(Audio472461_PlaylistManager.class);
    }

    private void roundTrip(Class<?> cls) throws Exception {
        m = cls;
        set(collapsed());
        // Expanding with save on gives two broadcasts in order, EXPANDED then SAVED, and leaves
        // status SAVED.
        assertEquals(asList("PLAYLIST_EXPANDED PLAYLIST_ID=p", "PLAYLIST_SAVED FILENAME=p.playlist"),
                run(expand(TITLES, true, "p.playlist")));
        assertStatus(SAVED);
        Playlist expanded = get();
        set(null);
        assertEquals(asList("PLAYLIST_LOADED FILENAME=p.playlist PLAYLIST_ID=p"), run(loadIntent("p.playlist")));
        assertStatus(FRESH);
        // Loading must build a new Playlist object whose fields and tracks equal the expanded
        // one's.
        assertNotSame(expanded, get());
        assertEquals(flat(expanded), flat(get()));
        // There are 8 tracks because the files and titles arrays both hold 8 entries.
        assertEquals(8, get().tracks.size());
        assertTrue(flat(get()).startsWith("p|Name|T|A|D|C|AIM,Home,AIM,Home,;Windows Live,Mobile,"));
    }

    @Test
    public void saveThenLoadFreshAndStaleUnderMaxAge() throws Exception {
        for (Class<?> cls : MANAGERS) {
            m = cls;
            Playlist saved = collapsed();
            // The extra track has a path of "/x", so the test checks that paths survive a save and
            // a load.
            AudioItem item = new AudioItem("f", "t", "d", "y");
            item.path = "/x";
            saved.tracks.add(item);
            set(saved);
            assertEquals(asList("PLAYLIST_SAVED FILENAME=s.playlist"), run(intent("SAVE", "FILENAME", "s.playlist")));
            assertStatus(SAVED);
            set(null);
            Intent load = intent("LOAD", "FILENAME", "s.playlist", "MAX_AGE_MILLISECS", DAY);
            assertEquals(asList("PLAYLIST_LOADED FILENAME=s.playlist PLAYLIST_ID=p"), run(load));
            assertStatus(FRESH);
            Playlist loaded = get();
            assertEquals(flat(saved), flat(loaded));
            // Moves the saved timestamp two days back, past the one-day MAX_AGE, so the same load
            // now reports STALE and leaves the in-memory playlist alone.
            write("s.playlist", new JSONObject(read("s.playlist"))
                    .put("timestamp", System.currentTimeMillis() - 2 * DAY).toString());
            assertEquals(asList("PLAYLIST_NOT_LOADED FILENAME=s.playlist STATUS=STALE"), run(load));
            assertStatus(STALE);
            assertSame(loaded, get());
        }
    }

    @Test
    public void loadMissingFileAndEmptyName() throws Exception {
        for (Class<?> cls : MANAGERS) {
            m = cls;
            // A missing file gives NOT_LOADED with NOT_FOUND. An empty name gives an ERROR
            // broadcast with ERROR_LOADING and an empty FILENAME.
            assertEquals(asList("PLAYLIST_NOT_LOADED FILENAME=none STATUS=NOT_FOUND"), run(loadIntent("none")));
            assertStatus(NOT_FOUND);
            assertEquals(asList("ERROR FILENAME= STATUS=ERROR_LOADING"), run(loadIntent("")));
            assertStatus(ERROR_LOADING);
            assertNull(get());
        }
    }

    @Test
    public void loadUnreadableFile() throws Exception {
        // Text that is not JSON. Both this file and the linked one end in NOT_LOADED with
        // ERROR_LOADING, and no playlist is set.
        write("g.playlist", "not a playlist");
        // Reading this process's memory from address 0 fails with an I/O error.
        Files.createSymbolicLink(app.getFileStreamPath("e.playlist").toPath(), Paths.get("/proc/self/mem"));
        for (Class<?> cls : MANAGERS) {
            m = cls;
            assertEquals(asList("PLAYLIST_NOT_LOADED FILENAME=g.playlist STATUS=ERROR_LOADING"), run(loadIntent("g.playlist")));
            assertStatus(ERROR_LOADING);
            assertEquals(asList("PLAYLIST_NOT_LOADED FILENAME=e.playlist STATUS=ERROR_LOADING"), run(loadIntent("e.playlist")));
            assertStatus(ERROR_LOADING);
            assertNull(get());
        }
    }

    @Test
    public void expandWithoutSaveWithoutPlaylistAndWithBadArrays() throws Exception {
        for (Class<?> cls : MANAGERS) {
            m = cls;
            set(null);
            // Without a playlist, expanding fails and the ERROR broadcast carries no PLAYLIST_ID.
            assertEquals(asList("ERROR STATUS=ERROR_EXPANDING"), run(expand(TITLES, false, "x.playlist")));
            assertStatus(ERROR_EXPANDING);
            Playlist collapsed = collapsed();
            set(collapsed);
            // The titles array here is shorter than the files array, so expanding fails and the
            // collapsed playlist is kept as it was.
            assertEquals(asList("ERROR PLAYLIST_ID=p STATUS=ERROR_EXPANDING"),
                    run(expand(android.R.array.organizationTypes, true, "x.playlist")));
            assertStatus(ERROR_EXPANDING);
            assertSame(collapsed, get());
            // With SAVE_AFTER_EXPANDING false, only EXPANDED is sent and no x.playlist file is
            // written.
            assertEquals(asList("PLAYLIST_EXPANDED PLAYLIST_ID=p"), run(expand(TITLES, false, "x.playlist")));
            assertStatus(EXPANDED);
            assertEquals(8, get().tracks.size());
            assertFalse(app.getFileStreamPath("x.playlist").exists());
        }
    }

    @Test
    public void saveWithoutPlaylistOrName() throws Exception {
        for (Class<?> cls : MANAGERS) {
            m = cls;
            set(null);
            // Saving with no playlist is an error that still names the file. Saving with no
            // FILENAME extra is an error without one, and neither writes s.playlist.
            assertEquals(asList("ERROR FILENAME=s.playlist STATUS=ERROR_SAVING"), run(intent("SAVE", "FILENAME", "s.playlist")));
            assertStatus(ERROR_SAVING);
            set(collapsed());
            assertEquals(asList("ERROR STATUS=ERROR_SAVING"), run(intent("SAVE")));
            assertStatus(ERROR_SAVING);
            assertFalse(app.getFileStreamPath("s.playlist").exists());
        }
    }

    @Test
    public void cancelDuringLoad() throws Exception {
        final File fifo = app.getFileStreamPath("c.playlist");
        // A named pipe makes the load block on reading until the test writes data, which leaves
        // time to cancel it.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        // Valid playlist content, written into the pipe after the cancel so that the read can
        // finish.
        new Playlist.PlaylistLoader(collapsed()).save(app, "v.playlist");
        for (Class<?> cls : MANAGERS) {
            m = cls;
            final IntentService service = service();
            final Intent load = loadIntent("c.playlist");
            Thread worker = new Thread() {
                @Override
                public void run() {
                    try {
                        handle(service, load);
                    } finally {
                        // Frees a writer still waiting for a reader, should the load not open the file.
                        try {
                            new RandomAccessFile(fifo, "rw").close();
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            };
            // got is cleared by hand because this test calls handle directly instead of run.
            got.clear();
            worker.start();
            // Opening the writing end waits until the load has opened the file and blocks in read.
            OutputStream out = new FileOutputStream(fifo);
            // While the worker is blocked in the read, status is LOADING, and LOADING also counts
            // as isLoading.
            assertStatus(LOADING);
            // CANCEL arrives through onStartCommand on this thread while the load runs on the
            // worker.
            service.onStartCommand(intent("CANCEL"), 0, 1);
            out.write(read("v.playlist").getBytes("UTF-8"));
            out.close();
            // The 10 s timeout keeps a hung load from blocking the suite; assertFalse then fails
            // the test instead.
            worker.join(10000);
            assertFalse(worker.isAlive());
            // Delivers the broadcast that the worker posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            // Even though the read finishes, the load reports CANCELLED_LOADING and sets no
            // playlist.
            assertEquals(asList("ERROR FILENAME=c.playlist STATUS=CANCELLED_LOADING"), got);
            assertStatus(CANCELLED_LOADING);
            assertNull(get());
        }
    }

    @Test
    public void expandAfterCancelReportsOneCancelledError() throws Exception {
        for (Class<?> cls : MANAGERS) {
            m = cls;
            IntentService service = service();
            // The cancel reaches the service before any work, and the expand handled next must
            // report exactly one CANCELLED_EXPANDING error.
            service.onStartCommand(intent("CANCEL"), 0, 1);
            set(collapsed());
            got.clear();
            handle(service, expand(TITLES, false, "x.playlist"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(asList("ERROR PLAYLIST_ID=p STATUS=CANCELLED_EXPANDING"), got);
            assertStatus(CANCELLED_EXPANDING);
        }
    }

    private String prefix() {
        // The first 11 characters of the class name, for example "Audio471013" from
        // "Audio471013_PlaylistManager", give base + ".Audio471013.PlaylistManager.".
        return base() + "." + m.getSimpleName().substring(0, 11) + ".PlaylistManager.";
    }

    private String base() {
        // One manager uses a different package base from the others.
        return (m == Audio472452_PlaylistManager.class ? "example.appmaker" : "com.nordeto") + ".vengaboysmusicalbum";
    }

    private Intent intent(String action, Object... extras) {
        Intent intent = new Intent(prefix() + "action." + action);
        Bundle bundle = new Bundle();
        for (int i = 0; i < extras.length; i += 2) {
            // Extra keys use only the base, with no page part, unlike the action names.
            String key = base() + ".PlaylistManager.extra." + extras[i];
            Object value = extras[i + 1];
            // Each value goes into the Bundle with the put method matching its boxed type. A null
            // value adds no extra at all.
            if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value != null) {
                bundle.putString(key, (String) value);
            }
        }
        return intent.putExtras(bundle);
    }

    private Intent expand(int titles, boolean save, String filename) {
        // FILES serves both as the files array and as the descriptions array, and TITLES serves as
        // the track types.
        return intent("EXPAND", "FILES_RES_ID", FILES, "TITLES_RES_ID", titles, "DESCRIPTIONS_RES_ID", FILES,
                "TRACK_TYPES_RES_ID", TITLES, "SAVE_AFTER_EXPANDING", save, "FILENAME", filename);
    }

    private Intent loadIntent(String filename) {
        // The manager's only static method that takes two arguments and returns an Intent builds
        // the load intent.
        return (Intent) call("", Intent.class, app, filename);
    }

    @SuppressWarnings("unchecked")
    private IntentService service() {
        return Robolectric.buildIntentService((Class<IntentService>) m, null).create().get();
    }

    private List<String> run(Intent intent) {
        got.clear();
        // Each run gets a new service, and got holds only the broadcasts from this intent.
        handle(service(), intent);
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<String>(got);
    }

    private void handle(IntentService service, Intent intent) {
        try {
            // onHandleIntent is protected, so it is looked up on m and made accessible.
            Method method = m.getDeclaredMethod("onHandleIntent", Intent.class);
            method.setAccessible(true);
            method.invoke(service, intent);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper, so a failure shows the manager's own exception.
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Calls the static method of the manager whose name holds part and that returns type.
     */
    private Object call(String part, Class<?> type, Object... args) {
        // Returns the first method that matches. getDeclaredMethods has no fixed order, so each
        // name part, return type and arity must match only one method.
        for (Method method : m.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getName().contains(part)
                    && method.getReturnType() == type && method.getParameterTypes().length == args.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(null, args);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // No match means the manager lacks the method, and the test fails with the part and type
        // that were searched for.
        throw new AssertionError(part + " " + type);
    }

    private void set(Playlist playlist) {
        // Finds the one-argument static void method with "set" in its name.
        call("set", void.class, playlist);
    }

    private Playlist get() {
        // Finds the no-argument getter that returns a Playlist, whatever it is called on each
        // manager, such as getCurrentPlaylist or getLastPlaylist.
        return (Playlist) call("get", Playlist.class);
    }

    private void assertStatus(PlaylistStatus status) {
        String name = m.getSimpleName() + " " + status;
        // EXPANDING counts as loading and as saving too. For SAVED, for example, the status is
        // SAVED and isExpanding, isLoading and isSaving are all false.
        assertEquals(name, status, call("", PlaylistStatus.class, app));
        assertEquals(name, status == EXPANDING, call("isExpanding", boolean.class, app));
        assertEquals(name, status == LOADING || status == EXPANDING, call("isLoading", boolean.class, app));
        assertEquals(name, status == SAVING || status == EXPANDING, call("isSaving", boolean.class, app));
    }

    private static Playlist collapsed() {
        // Every test playlist has id "p", which is why broadcasts read PLAYLIST_ID=p.
        Playlist playlist = new Playlist("p", "Name");
        playlist.title = "T";
        playlist.artist = "A";
        playlist.description = "D";
        playlist.coverArt = "C";
        return playlist;
    }

    /**
     * Joins the playlist fields with "|", then each track as
     * "fileName,title,description,trackType,path;", so that two playlists can be compared as
     * strings.
     */
    private static String flat(Playlist p) {
        StringBuilder s = new StringBuilder(p.id + "|" + p.name + "|" + p.title + "|" + p.artist + "|"
                + p.description + "|" + p.coverArt + "|");
        for (AudioItem t : p.tracks) {
            s.append(t.fileName).append(',').append(t.title).append(',').append(t.description).append(',')
                    .append(t.trackType).append(',').append(t.path).append(';');
        }
        return s.toString();
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(app.getFileStreamPath(name).toPath()), "UTF-8");
    }

    private void write(String name, String text) throws Exception {
        Files.write(app.getFileStreamPath(name).toPath(), text.getBytes("UTF-8"));
    }
}

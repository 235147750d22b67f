/*
 * Moves one playlist between two forms: a JSON object in an app-private file, handled by
 * PlaylistLoader, and parallel string arrays turned into tracks by PlaylistExpander. Both helpers
 * step through the same LoaderState values, from PENDING to RUNNING and then to DONE, FAILED or
 * CANCELLED. Their toPlaylist hands out the result only in DONE. The state is volatile and is
 * checked again between steps, so CANCELLED written from another thread stops the work at the next
 * check. String fields map to JSON null through toJson and fromJson, so a null title or path
 * survives a save and a load.
 */
package com.nordeto.vengaboysmusicalbum;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * A playlist: its id, name, metadata and tracks. PlaylistLoader reads and writes it as one JSON
 * object in an app-private file; PlaylistExpander builds it from the string arrays of a page.
 */
public class Playlist {
    /**
     * Reading and writing both use this charset explicitly, so the file's bytes do not depend on
     * the platform default encoding.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public String id;
    public String name;
    public String title;
    public String artist;
    public String description;
    public String coverArt;
    /**
     * Final and created empty: loaders and expanders only add to this list and never replace it.
     */
    public final ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * JSON has no null string, so a null field is written as JSON null and read back as null.
     */
    private static Object toJson(String value) {
        return value == null ? JSONObject.NULL : value;
    }

    /**
     * isNull is also true when the key is absent, so a file without an optional field such as
     * coverArt loads it as null instead of failing.
     */
    private static String fromJson(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getString(key);
    }

    /**
     * Reads a playlist file (load, then toPlaylist) or writes one (save). The managers read and
     * set state from other threads: CANCELLED set while load runs stops it.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Package-private so the managers can write CANCELLED directly; volatile so that write
         * reaches the checks inside a load running on another thread.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file was saved (System.currentTimeMillis), read back by load.
         */
        long timestamp;
        /**
         * Given by the constructor for save, or replaced by a load that reaches DONE.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException and a read error IOException. Content that is
         * not a playlist ends in FAILED without throwing. A CANCELLED state stops the read and is
         * left as it is.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before load never opens the file and keeps CANCELLED.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            // Opened before the try, so a missing file throws before there is a stream to close.
            InputStream in = context.openFileInput(filename);
            StringBuilder text = new StringBuilder();
            try {
                Reader reader = new InputStreamReader(in, UTF_8);
                char[] buffer = new char[4096];
                int count;
                // Cancellation is checked once per chunk of up to 4096 chars; returning here still
                // runs the finally that closes the stream.
                while ((count = reader.read(buffer)) != -1) {
                    if (state == LoaderState.CANCELLED) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            // Catches a cancel that arrived during the last chunk or the close, before any parsing
            // is done.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                Playlist result = new Playlist(fromJson(json, "id"), fromJson(json, "name"));
                result.title = fromJson(json, "title");
                result.artist = fromJson(json, "artist");
                result.description = fromJson(json, "description");
                result.coverArt = fromJson(json, "coverArt");
                // Unlike the string fields, tracks and timestamp are required: getJSONArray or
                // getLong throws JSONException when either is missing, and the load ends in
                // FAILED.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // The arguments go in the order fileName, title, description, trackType, the
                    // same keys save writes; path is not a constructor argument and is set
                    // afterwards.
                    AudioItem item = new AudioItem(fromJson(track, "fileName"), fromJson(track, "title"),
                            fromJson(track, "description"), fromJson(track, "trackType"));
                    item.path = fromJson(track, "path");
                    result.tracks.add(item);
                }
                timestamp = json.getLong("timestamp");
                // The result is published only after every field has parsed, so a partly read file
                // never becomes the playlist.
                playlist = result;
                state = LoaderState.DONE;
            } catch (JSONException e) {
                // Covers malformed text as well as a missing or mistyped required key; the
                // exception is absorbed and only the state reports it.
                state = LoaderState.FAILED;
            }
        }

        /**
         * The playlist that load read; null unless load ended in DONE.
         */
        public Playlist toPlaylist(Context context) {
            return state == LoaderState.DONE ? playlist : null;
        }

        /**
         * Writes the playlist with the current time as its timestamp, replacing the file.
         */
        public void save(Context context, String filename) throws IOException {
            // Save sets RUNNING whatever the state was before, including CANCELLED, so a save is
            // never skipped.
            state = LoaderState.RUNNING;
            try {
                // Kept in the field as well as written, so this loader's timestamp matches what a
                // later load of the file returns.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", toJson(playlist.id));
                json.put("name", toJson(playlist.name));
                json.put("title", toJson(playlist.title));
                json.put("artist", toJson(playlist.artist));
                json.put("description", toJson(playlist.description));
                json.put("coverArt", toJson(playlist.coverArt));
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    JSONObject track = new JSONObject();
                    track.put("fileName", toJson(item.fileName));
                    track.put("title", toJson(item.title));
                    track.put("description", toJson(item.description));
                    track.put("trackType", toJson(item.trackType));
                    track.put("path", toJson(item.path));
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                // MODE_PRIVATE truncates an existing file, so the old content is replaced rather
                // than appended to.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes(UTF_8));
                } finally {
                    out.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                // put throws only for a null key or a number that is not finite; none is written.
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                // Open, write and close failures end in FAILED and reach the caller unchanged.
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * Each query reads the volatile state once; another thread may change it right after.
         */
        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds the expanded playlist of (id, name): one track per entry of the files array, with the
     * entries at the same index of the other arrays, and the metadata fields set here.
     */
    public static class PlaylistExpander {
        /**
         * Set these before expand: they are copied into the new playlist at that point, so later
         * changes do not reach it.
         */
        public String title;
        public String artist;
        public String description;
        public String coverArt;
        private final String id;
        private final String name;
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private Playlist playlist;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Fails when there are no files or the arrays differ in length; stops when cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // An expander cancelled before expand builds nothing and keeps CANCELLED.
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            // Example: 3 files with 2 titles, or no files at all, ends in FAILED, and toPlaylist
            // then returns null.
            if (files.length == 0 || titles.length != files.length ||
                    descriptions.length != files.length || trackTypes.length != files.length) {
                state = PlaylistLoader.LoaderState.FAILED;
                return this;
            }
            Playlist result = new Playlist(id, name);
            result.title = title;
            result.artist = artist;
            result.description = description;
            result.coverArt = coverArt;
            for (int i = 0; i < files.length; i++) {
                // Checked before each track, so a cancel stops the build between two tracks.
                if (state == PlaylistLoader.LoaderState.CANCELLED) {
                    return this;
                }
                result.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            playlist = result;
            // Only RUNNING moves to DONE. A cancel that arrives after the loop's last check leaves
            // CANCELLED, and toPlaylist then returns null even though playlist is set.
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            // Returns itself so a caller can chain expand(...).toPlaylist().
            return this;
        }

        /**
         * The expanded playlist; null when expanding failed, was cancelled or has not run.
         */
        public Playlist toPlaylist() {
            return state == PlaylistLoader.LoaderState.DONE ? playlist : null;
        }

        public void cancel() {
            // Takes effect at the next check of a running expand; called after DONE, it also makes
            // toPlaylist return null.
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}

/*
 * Holds the per-track entries of one cache file and stores them as JSON in app-private storage.
 * Setters create an entry on first use through putItem. Getters read an absent key as a fresh
 * default item without adding it. Only setStatus notifies statusListener, and only on a real
 * change. createPath picks a download path that no file on disk and no recorded entry already
 * uses. mergeFrom folds a second map in and removes the duplicate downloads it finds, reporting
 * each through deleteCallback.
 */
package com.nordeto.vengaboysmusicalbum;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.nordeto.vengaboysmusicalbum.CacheItem.CacheStatus;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one cache file by key (the track URL). The loader, saver and updater services
 * read and write it on their worker threads while the service changes it on the main thread, so
 * the entries are kept in a ConcurrentHashMap.
 */
public class AudioCacheMap {

    /**
     * Told of each file that mergeFrom deletes, with the result of the deletion.
     */
    public interface DeleteCallback {
        void onDelete(String key, String path, boolean delete_result);
    }

    /**
     * A shared instance with no delete callback; it is an ordinary map, so anything set on it is
     * seen by every holder of EMPTY.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Read once into a local in setStatus, so a change to null from another thread between the
     * check and the call cannot lead to a call on null.
     */
    AudioCacheControl.StatusListener statusListener;
    DeleteCallback deleteCallback;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * An absent key gives an empty item that is not added to the map.
     */
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // For unknown keys callers always get READY, an empty path, not cached and progress 0,
        // never null.
        return (item != null ? item : CacheItem.empty());
    }

    public CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheStatus status) {
        CacheItem item = putItem(key);
        // Setting the same status twice notifies once, e.g. DOWNLOADING followed by DOWNLOADING
        // reports only the first.
        if (item.status != status) {
            item.status = status;
            AudioCacheControl.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    /**
     * Progress, cached and path change silently; only status changes reach the listener.
     */
    public void setProgress(String key, int progress) {
        putItem(key).progress = progress;
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public void setCached(String key, boolean cached) {
        putItem(key).cached = cached;
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    public void setPath(String key, String path) {
        putItem(key).path = path;
    }

    /**
     * Every setter goes through here, so after any set the key is in the map and contains reports
     * true.
     */
    private CacheItem putItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * The download folder on external storage.
     */
    public String getDirectory() {
        // Worked out anew on each call from the external storage root; the folder itself is not
        // created here.
        return new File(Environment.getExternalStorageDirectory(), "MusicalAlbum").getAbsolutePath();
    }

    /**
     * A new path in the download folder named from the last segment of the URL. A name taken by
     * a file or by another entry gets a number before its extension, e.g. "track-1.wav".
     */
    public String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        String base = name;
        String extension = "";
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot as part of the base, so ".hidden" becomes ".hidden-1", just
        // as a name without a dot gets the number at its end.
        if (dot > 0) {
            base = name.substring(0, dot);
            extension = name.substring(dot);
        }
        File file = new File(getDirectory(), name);
        // Numbers count up from 1 until neither the disk nor any entry's path holds the candidate;
        // with track.wav and track-1.wav taken the result is track-2.wav.
        for (int i = 1; file.exists() || isPathTaken(file.getAbsolutePath()); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    private boolean isPathTaken(String path) {
        // A linear scan over all entries, comparing absolute path strings exactly.
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the entries of other that this map lacks. Where both hold a key, a cached entry wins.
     * Where both are cached under different files, this map keeps its own and the other file is
     * deleted and reported through deleteCallback.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(key);
            // Their entry is copied field by field, so later changes through either map leave the
            // other alone; a cached entry of ours, or any entry of ours when theirs is not cached,
            // is kept as it is.
            if (mine == null || (theirs.cached && !mine.cached)) {
                CacheItem item = new CacheItem();
                item.status = theirs.status;
                item.path = theirs.path;
                item.cached = theirs.cached;
                item.progress = theirs.progress;
                items.put(key, item);
            } else if (theirs.cached && mine.cached && !mine.path.equals(theirs.path)) {
                // File.delete returns false instead of throwing when the file cannot be removed,
                // and the callback receives that false.
                boolean result = new File(theirs.path).delete();
                if (deleteCallback != null) {
                    deleteCallback.onDelete(key, theirs.path, result);
                }
            }
        }
    }

    /**
     * Reads the app-private file written by save. A missing file throws FileNotFoundException.
     */
    public static AudioCacheMap load(Context context, String filename)
            throws IOException, JSONException {
        // A missing file throws FileNotFoundException, a subclass of IOException, which
        // AudioCacheLoader catches first so it can report it apart.
        InputStream in = context.openFileInput(filename);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // The whole file is read before parsing; malformed JSON or a missing field throws
        // JSONException, and a status name not in CacheStatus throws IllegalArgumentException from
        // valueOf.
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        // The loaded map starts with no status listener and no delete callback.
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.status = CacheStatus.valueOf(entry.getString("status"));
            item.path = entry.getString("path");
            item.cached = entry.getBoolean("cached");
            item.progress = entry.getInt("progress");
            map.items.put(key, item);
        }
        return map;
    }

    /**
     * Writes the entries to an app-private file as one JSON object by key, e.g.
     * {"http://host/a.wav": {"status": "DOWNLOADED", "path": "/sdcard/MusicalAlbum/a.wav",
     * "cached": true, "progress": 100}}.
     */
    public void save(Context context, String filename) throws IOException, JSONException {
        // Iterating the ConcurrentHashMap never throws on a concurrent change, so an entry set by
        // another thread during the save may or may not be written.
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            // The status is stored by its constant name and read back with valueOf, so renaming a
            // constant makes files saved earlier fail to load.
            object.put("status", item.status.name());
            object.put("path", item.path);
            object.put("cached", item.cached);
            object.put("progress", item.progress);
            json.put(entry.getKey(), object);
        }
        // MODE_PRIVATE truncates the file and replaces its earlier content.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}

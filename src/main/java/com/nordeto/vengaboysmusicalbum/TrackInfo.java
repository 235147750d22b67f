/*
 * Reads the artist, album, genre and year tags of a track's local file with MediaMetadataRetriever
 * and builds the dialogs that show them. request first checks that the file exists, then runs
 * ReadTask, an AsyncTask whose doInBackground reads the tags off the UI thread. Its onPostExecute
 * then calls the listener or the error callback on the UI thread. The failed flag carries that
 * choice between the two threads, and a null result means a readable file with none of the four
 * tags. progressDialog and infoDialog only build dialogs; the caller shows them.
 */
package com.nordeto.vengaboysmusicalbum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

/**
 * The tags of a track's local file. A tag the file does not have stays null.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String genre;
    public String year;

    /**
     * Without a local file, noInfo runs on the UI thread. Otherwise the tags are read on a worker
     * thread and handed to the listener on the UI thread, as null when the file has none of them;
     * a file that cannot be read runs error instead.
     */
    static void request(Activity activity, AudioItem item, TrackInfoListener listener,
                        Runnable noInfo, Runnable error) {
        String path = item.path;
        // A null, empty or missing path never starts a task; runOnUiThread runs noInfo at once
        // when already on the UI thread and posts it otherwise.
        if (path == null || path.length() <= 0 || !new File(path).exists()) {
            activity.runOnUiThread(noInfo);
            return;
        }
        // A new task is made for every request, since an AsyncTask instance can be executed only
        // once.
        new ReadTask(listener, error).execute(path);
    }

    /**
     * A page's dialog 3, shown while the track info is read.
     */
    static Dialog progressDialog(Activity activity) {
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage(activity.getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        return progress;
    }

    /**
     * A page's dialog 2: the track's title, and a "label: value" line for each of its info fields.
     */
    static Dialog infoDialog(Activity activity, String title, int[] labels, String[] values) {
        StringBuilder message = new StringBuilder();
        // Labels and values pair by index, so values needs at least as many entries. Example: two
        // labels with values "X" and "Y" give "<label 1>: X" and "<label 2>: Y" on two lines with
        // no trailing newline; a null value prints as "null".
        for (int i = 0; i < labels.length; i++) {
            if (i > 0) {
                message.append('\n');
            }
            message.append(activity.getString(labels[i])).append(": ").append(values[i]);
        }
        // The OK button has no listener, so it only dismisses the dialog.
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    private static class ReadTask extends AsyncTask<String, Void, TrackInfo> {
        private final TrackInfoListener listener;
        private final Runnable error;
        // Set on the worker thread; AsyncTask makes it visible to onPostExecute.
        private boolean failed;

        ReadTask(TrackInfoListener listener, Runnable error) {
            this.listener = listener;
            this.error = error;
        }

        @Override
        protected TrackInfo doInBackground(String... paths) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(paths[0]);
                TrackInfo info = new TrackInfo();
                info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                // Separates a readable file without tags (null result, listener called) from an
                // unreadable one (failed set, error called).
                if (info.artist == null && info.album == null &&
                        info.genre == null && info.year == null) {
                    return null;
                }
                return info;
            } catch (RuntimeException e) {
                // setDataSource throws IllegalArgumentException for a file it cannot read.
                failed = true;
                return null;
            } finally {
                try {
                    // Runs on both paths so the retriever is always released; an IOException from
                    // release is ignored.
                    retriever.release();
                } catch (IOException e) {}
            }
        }

        @Override
        protected void onPostExecute(TrackInfo info) {
            // failed takes precedence: when it is set, the listener is not called at all.
            if (failed) {
                error.run();
            } else {
                listener.onTrackInfo(info);
            }
        }
    }
}

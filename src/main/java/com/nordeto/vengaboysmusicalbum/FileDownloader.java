/*
 * Runs HTTP downloads for the audio cache one at a time through the IntentService queue and
 * reports each step by local broadcast. A download that starts sends DOWNLOADING, then PROGRESS
 * while bytes arrive, then one of DOWNLOADED, CANCELLED or ERROR. The cancelled set is shared
 * between two threads: onStartCommand on the main thread adds a URI at once, and the worker checks
 * it before connecting and after every read. Later, when the CANCEL intent's own turn comes, it
 * removes the URI, so a request for the same URI queued after the cancel downloads normally.
 */
package com.nordeto.vengaboysmusicalbum;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one intent at a time on the worker thread. A CANCEL
 * intent is seen in onStartCommand on the main thread, so the running download stops at its
 * next read. A download that does not finish leaves no file behind.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.nordeto.vengaboysmusicalbum.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.nordeto.vengaboysmusicalbum.FileDownloader.broadcast.";
    private static final String EXTRA = "com.nordeto.vengaboysmusicalbum.extra.";

    /**
     * URIs cancelled while queued or running. The CANCEL intent itself is queued behind the
     * downloads it may stop, and removes its URI when its turn comes.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(
            new ConcurrentHashMap<String, Boolean>());
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before super.onStartCommand queues the intent, which is how a cancel reaches a
        // download already running on the worker; a CANCEL without FROM_URI marks nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                cancelled.add(uri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (uri != null) {
                cancelled.remove(uri);
            }
            return;
        }
        // TO_PATH must be present, since File(String) throws NullPointerException for null.
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        Intent outcome = null;
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            // A URI cancelled while its request waited in the queue ends as CANCELLED with no
            // connection and no DOWNLOADING broadcast.
            if (cancelled.contains(uri)) {
                outcome = broadcastIntent(intent, "CANCELLED");
            } else {
                broadcastManager.sendBroadcast(broadcastIntent(intent, "DOWNLOADING"));
                // A malformed FROM_URI throws MalformedURLException, an IOException, so the
                // request ends as ERROR.
                connection = (HttpURLConnection) new URL(uri).openConnection();
                String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // Any status but 200 counts as an error, other 2xx codes included; e.g. a 404
                // gives ERROR_MESSAGE "java.io.IOException: HTTP 404 Not Found".
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                // The type is compared without its parameters, e.g. "text/html; charset=utf-8".
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                        EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (type != null && unacceptable != null) {
                    int semicolon = type.indexOf(';');
                    if (semicolon >= 0) {
                        type = type.substring(0, semicolon);
                    }
                    // The list is compared as given, so its entries must be lower case with no
                    // parameters; e.g. "Text/HTML; charset=utf-8" is checked as "text/html".
                    if (unacceptable.contains(type.trim().toLowerCase(Locale.US))) {
                        throw new IOException("Unacceptable type " + type);
                    }
                }
                // getContentLength returns -1 when the length is unknown, and TOTAL_BYTES then
                // carries -1.
                long total_bytes = connection.getContentLength();
                in = connection.getInputStream();
                // FileOutputStream replaces any file already at TO_PATH; a missing folder makes it
                // throw FileNotFoundException, which ends the request as ERROR.
                out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                long progress_bytes = 0;
                long last_progress_time = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before the write, so the block in hand when the cancel is seen is
                    // dropped.
                    if (cancelled.contains(uri)) {
                        outcome = broadcastIntent(intent, "CANCELLED");
                        break;
                    }
                    out.write(buffer, 0, count);
                    progress_bytes += count;
                    // Progress goes out at most four times a second, and always for the first
                    // block.
                    long now = System.currentTimeMillis();
                    // For blocks read at t, t+100 and t+260 ms, PROGRESS goes out for the first
                    // and the third only, since 100 < 250 and 260 >= 250.
                    if (now - last_progress_time >= 250) {
                        last_progress_time = now;
                        sendProgress(intent, progress_bytes, total_bytes);
                    }
                }
                // outcome is still null only when the loop ended at end of stream rather than at a
                // cancel.
                if (outcome == null) {
                    // The stream is closed before DOWNLOADED is built, so a failing close still
                    // becomes ERROR and removes the file; setting it to null keeps finally from
                    // closing it again.
                    out.close();
                    out = null;
                    // A last PROGRESS with the full count is always sent, because the throttle may
                    // have skipped the final blocks.
                    sendProgress(intent, progress_bytes, total_bytes);
                    outcome = broadcastIntent(intent, "DOWNLOADED");
                    outcome.putExtra(EXTRA + "AUTOPLAY",
                            intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
                    PendingIntent pending_intent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
                    if (pending_intent != null) {
                        outcome.putExtra(EXTRA + "AUTOPLAY_INTENT", pending_intent);
                    }
                }
            }
        } catch (IOException e) {
            outcome = broadcastIntent(intent, "ERROR");
            outcome.putExtra(EXTRA + "ERROR_MESSAGE", e.toString());
        } finally {
            // Streams are closed and the connection released for every outcome, before the file is
            // deleted below.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        // The file of a download that did not finish is gone before its outcome is told.
        if (!outcome.getAction().equals(BROADCAST + "DOWNLOADED")) {
            file.delete();
        }
        broadcastManager.sendBroadcast(outcome);
    }

    /**
     * The counts are long extras, so receivers must read them with getLongExtra.
     */
    private void sendProgress(Intent request, long progress_bytes, long total_bytes) {
        Intent progress = broadcastIntent(request, "PROGRESS");
        progress.putExtra(EXTRA + "PROGRESS_BYTES", progress_bytes);
        progress.putExtra(EXTRA + "TOTAL_BYTES", total_bytes);
        broadcastManager.sendBroadcast(progress);
    }

    /**
     * Every broadcast carries FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME of its request.
     */
    private Intent broadcastIntent(Intent request, String name) {
        // Receivers can match any broadcast to its request through these extras; an extra missing
        // from the request is copied as null.
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME",
                request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }
}

package com.nordeto.vengaboysmusicalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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

@RunWith(RobolectricTestRunner.class)
public class AudioPages2Test {

    private ServiceHost host;
    private ActivityController<? extends Activity> controller;
    private String name;

    @Before
    public void setUp() {
        host = new ServiceHost();
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    @After
    public void tearDown() {
        controller.destroy();
        host.finish();
        AudioCacheService.putCacheMap(name + ".cache", null);
    }

    @Test
    public void page472455ShowsItsTracksAndRunsItsHelpers() throws IOException {
        open(Audio472455.class, "audio472455");
        AudioItem item = Audio472455_PlaylistManager.getLastPlaylist().tracks.get(0);
        tapCached(item, 0);
        assertInfoDialog(1, "Track two", "Artist: \nAlbum: \nYear: \nComment: \n"
                + "Description: Second track of album 472455");
    }

    @Test
    public void page472459ShowsItsTracksAndRunsItsHelpers() throws IOException {
        open(Audio472459.class, "audio472459");
        AudioItem item = Audio472459_PlaylistManager.getLastPlaylist().tracks.get(1);
        String path = tapCached(item, 1);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
        assertInfoDialog(1, "Track two", "Artist: \nAlbum: \nGenre: Pop\nComment: \nPath: " + path);
    }

    @Test
    public void page472461ShowsItsTracksAndRunsItsHelpers() throws IOException {
        open(Audio472461.class, "audio472461");
        AudioItem item = Audio472461_PlaylistManager.getCurrentPlaylist().tracks.get(0);
        tapCached(item, 0);
        assertInfoDialog(1, "Track two", "Artist: \nAlbum: \nYear: \nComment: \n"
                + "Description: Second track of album 472461");
    }

    /**
     * Opens the page as on a first launch: the playlist is expanded from the arrays and saved.
     */
    private void open(Class<? extends Activity> type, String name) {
        this.name = name;
        controller = Robolectric.buildActivity(type).setup();
        host.runStarted();
        ListAdapter adapter = tracks().getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals("Track one", adapter.getItem(0));
        assertEquals("Track two", adapter.getItem(1));
        assertTrue(controller.get().getFileStreamPath(name + ".playlist").exists());
    }

    private ListView tracks() {
        return (ListView) controller.get().findViewById(R.id.tracks);
    }

    /**
     * Taps a track whose file the cache holds; the page's lookup callback gives the item its path.
     */
    private String tapCached(AudioItem item, int position) throws IOException {
        File file = new File(host.cache().getFilesDir(), name + ".wav");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[] {'R', 'I', 'F', 'F'});
        out.close();
        AudioCacheMap map = AudioCacheService.getCacheMap(name + ".cache");
        map.setPath(item.fileName, file.getPath());
        map.setCached(item.fileName, true);
        tracks().performItemClick(null, position, position);
        host.runStarted();
        assertEquals(file.getPath(), item.path);
        return item.path;
    }

    /**
     * Long-presses the track: dialog 3 first, then dialog 2 with the title and the info lines.
     */
    private void assertInfoDialog(int position, String title, String message) {
        ListView list = tracks();
        int before = ShadowDialog.getShownDialogs().size();
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's removeDialog forgets a dialog without dismissing it.
        assertTrue(ShadowDialog.getShownDialogs().get(before) instanceof ProgressDialog);
        assertEquals(null, shadowOf(controller.get()).getDialogById(3));
        AlertDialog dialog = (AlertDialog) shadowOf(controller.get()).getDialogById(2);
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
    }
}

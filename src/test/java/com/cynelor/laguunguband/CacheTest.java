/*
 * Robolectric tests of the audio cache as a user drives it. Each test starts the MediaHost server
 * on port 8765, launches the app through AppHost and records the cache and downloader broadcasts.
 * Most steps pick an entry from a row's context menu, idle the app, then compare the recorded
 * statuses, the progress notification and the files on disk. A second launch() ends the previous
 * process, which is how a reload from the saved index is checked.
 */
package com.cynelor.laguunguband;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import mediahost.MediaHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class CacheTest {
    /**
     * These paths are served by MediaHost; the live and html paths are built inside the tests.
     */
    private static final String HOST = "http://localhost:8765/", RIDGE = HOST + "audio/ridge.wav", HARBOUR = HOST + "audio/harbour.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    /**
     * Statuses in arrival order. A STATUS extra is stored as is; a broadcast without one gets "="
     * plus its action's last word, so "DOWNLOADED" and "=DOWNLOADED" are two separate events.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The last progress snapshot, as "text progress/max" from the download notification, e.g.
     * "ridge.wav 12044/12044".
     */
    private String progress;
    private AppHost host;
    private AudioCacheService acs;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            String a = i.getAction(), status = i.getStringExtra("com.cynelor.laguunguband.extra.STATUS");
            // Keeps only what follows the last dot, e.g. "...AudioCache.broadcast.DELETED" gives
            // "DELETED".
            a = a.substring(a.lastIndexOf('.') + 1);
            if (a.equals("PROGRESS")) {
                // PROGRESS is not recorded as an event; instead the notification is read as it
                // stands at that moment.
                Notification n = notifications.getNotification(R.id.audio_download_notification);
                progress = n.extras.getString(Notification.EXTRA_TEXT) + " " + n.extras.getInt(Notification.EXTRA_PROGRESS)
                        + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            } else {
                events.add(status != null ? status : "=" + a);
            }
        }
    };

    private void launch() {
        MediaHost.start(8765);
        host = AppHost.launch();
        // Events from startup are dropped. acs is taken after the launch has idled, so it is the
        // instance of the current process.
        events.clear();
        acs = host.service(AudioCacheService.class);
        // Unregistered first, so a second launch() in one test keeps a single registration and
        // each broadcast is recorded once.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        IntentFilter filter = new IntentFilter("com.cynelor.laguunguband.FileDownloader.broadcast.PROGRESS");
        for (String a : asList("STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR")) {
            filter.addAction("com.cynelor.laguunguband.AudioCache.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /**
     * Builds the row's context menu as a long press would and returns the first item in the group.
     * With pick, the activity must handle that item. Returns null when the group is absent, which
     * pick=false uses to check that an entry is not offered.
     */
    private MenuItem menu(int row, int group, boolean pick) {
        RecyclerView list = host.activity().findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(host.activity());
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                if (pick) {
                    assertTrue(host.activity().onContextItemSelected(item));
                }
                return item;
            }
        }
        assertFalse(pick);
        return null;
    }

    @Test // Download a remote track from its row menu; a second request answers ALREADY_IN_CACHE
    public void downloadsFromRowMenu() throws Exception {
        launch();
        menu(2, 12, true);
        // restart() idles first, so the download runs to its end; the service survives the
        // restart.
        host.restart();
        File file = new File(acs.getItemPath(RIDGE));
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED", "=DOWNLOADED"), events);
        // The last progress notice shows the full 12044 bytes.
        assertEquals("ridge.wav 12044/12044", progress);
        assertEquals(new File(acs.cacheMap.getDirectory()), file.getParentFile());
        assertArrayEquals(Files.readAllBytes(new File("stubs/media/ridge.wav").toPath()), Files.readAllBytes(file.toPath()));
        // Once RIDGE is cached, row 2 no longer offers group 12.
        assertNull(menu(2, 12, false));
        events.clear();
        acs.downloadItem(RIDGE);
        host.idle();
        // A second request answers READY and ALREADY_IN_CACHE and posts no download notification.
        assertEquals(asList("READY", "=ALREADY_IN_CACHE"), events);
        assertNull(notifications.getNotification(R.id.audio_download_notification));
        // An empty URI is refused at once, again with no notification.
        assertFalse(acs.downloadItem(""));
        assertNull(notifications.getNotification(R.id.audio_download_notification));
    }

    @Test // Download and play; the index is loaded again in a new process; delete the cached copy
    public void downloadsAndPlaysThenReloadsAndDeletes() {
        launch();
        menu(3, 11, true);
        host.idle();
        AudioService player = host.service(AudioService.class);
        // isStreaming is false: the track plays from the downloaded copy.
        assertEquals(AudioService.State.Playing, player.getPlayerState());
        assertEquals(3, player.getPlaylist().getCurrentIndex());
        assertFalse(player.isStreaming());
        String path = acs.getItemPath(HARBOUR);
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        // The second launch ends the first process and clears the static cache maps, so the checks
        // below rely on audio_cache.dat.
        launch();
        assertTrue(acs.isItemCached(HARBOUR));
        assertEquals(path, acs.getItemPath(HARBOUR));
        menu(3, 19, true);
        host.idle();
        // Group 19 on row 3 removes the cached file and sends DELETED.
        assertEquals(asList("READY", "=DELETED"), events);
        assertFalse(new File(path).exists());
    }

    @Test // Cancel downloads: one under way (the endless live stream), one queued behind it from its row menu
    public void cancelsDownloads() {
        launch();
        String live = HOST + "live";
        // The live stream never ends, so this download stops only by cancellation. RIDGE is queued
        // behind it and cancelled while still waiting.
        acs.downloadItem(live);
        menu(2, 12, true);
        menu(2, 13, true);
        File part = new File(acs.getItemPath(live) + ".part");
        // Runs beside idle(), which blocks the test thread. Once the .part file holds data and 200
        // ms more have passed, it cancels the live download through FileDownloader.onStartCommand;
        // 5 s later it stops the server unless interrupted first.
        Thread canceller = new Thread(() -> {
            try {
                while (part.length() == 0) {
                    Thread.sleep(10);
                }
                Thread.sleep(200);
                host.service(FileDownloader.class).onStartCommand(new Intent("com.cynelor.laguunguband.FileDownloader.action.CANCEL")
                        .putExtra("com.cynelor.laguunguband.extra.FROM_URI", live), 0, 0);
                Thread.sleep(5000);
                MediaHost.stop();
            } catch (InterruptedException done) {
            }
        });
        canceller.start();
        host.idle();
        canceller.interrupt();
        // Two items queued, one started, both cancelled; neither is downloaded.
        assertEquals(asList("QUEUED", "QUEUED", "DOWNLOADING", "CANCELLED", "CANCELLED"), events);
        for (String uri : asList(live, RIDGE)) {
            assertEquals(CacheItem.Status.CANCELLED, acs.cacheMap.getStatus(uri));
            assertFalse(new File(acs.getItemPath(uri)).exists() || new File(acs.getItemPath(uri) + ".part").exists());
        }
        // A cancelled item offers the group 12 entry again.
        assertNotNull(menu(2, 12, false));
    }

    @Test // A failed download (404, an HTML answer) is an error and the item ends in ERROR
    public void failedDownloadsEndInError() {
        launch();
        // A 404 and an HTML page must fail the same way, each checked from a cleared event list.
        for (String uri : asList(HOST + "audio/missing.wav", HOST + "html")) {
            events.clear();
            acs.downloadItem(uri);
            host.idle();
            assertEquals(asList("QUEUED", "DOWNLOADING", "ERROR", "=ERROR"), events);
            assertEquals(CacheItem.Status.ERROR, acs.cacheMap.getStatus(uri));
            assertFalse(new File(acs.getItemPath(uri)).exists());
        }
    }

    @Test // An old Audio556714_cache.dat is merged into the index and deleted
    public void mergesOldIndex() throws Exception {
        String[] uris = {RIDGE, HARBOUR}, files = {"audio_cache.dat", "Audio556714_cache.dat"};
        // Writes two indexes, each with one cached entry whose file exists: RIDGE in
        // audio_cache.dat, HARBOUR in Audio556714_cache.dat.
        for (int i = 0; i < 2; i++) {
            AudioCacheMap map = new AudioCacheMap(null);
            map.setPath(uris[i], new File(app.getFilesDir(), i + ".wav").getPath());
            assertTrue(new File(map.getPath(uris[i])).createNewFile());
            map.setCached(uris[i], true);
            AudioCacheSaver.save(app, files[i], map);
        }
        launch();
        assertFalse(app.getFileStreamPath(files[1]).exists());
        // After a restart, both entries still resolve, and reading audio_cache.dat directly shows
        // both were written to it.
        acs = host.restart().service(AudioCacheService.class);
        AudioCacheMap index = AudioCacheLoader.load(app, files[0]);
        for (int i = 0; i < 2; i++) {
            assertEquals(new File(app.getFilesDir(), i + ".wav").getPath(), acs.getItemPath(uris[i]));
            assertTrue(acs.isItemCached(uris[i]) && index.isCached(uris[i]));
        }
    }

    @Test // The list's sync keeps a kept copy whose file exists and drops one whose file is gone; reset progress
    public void syncsAndResetsRowRecords() throws Exception {
        launch();
        File kept = new File(app.getFilesDir(), "kept.wav");
        assertTrue(kept.createNewFile());
        // RIDGE's path names a real file; HARBOUR's names one never created. Both are marked kept,
        // and RIDGE gets progress 40 for the reset to clear.
        acs.cacheMap.setPath(RIDGE, kept.getPath());
        acs.cacheMap.setPath(HARBOUR, new File(app.getFilesDir(), "gone.wav").getPath());
        acs.setItemKeep(RIDGE, true);
        acs.setItemKeep(HARBOUR, true);
        acs.setItemProgress(RIDGE, 40);
        // Group 18 on row 2 sets RIDGE's progress back to 0.
        menu(2, 18, true);
        assertEquals(0, acs.getItem(RIDGE).progress);
        // After the restart, RIDGE stays cached and HARBOUR, whose file is missing, does not.
        acs = host.restart().service(AudioCacheService.class);
        assertTrue(acs.isItemCached(RIDGE));
        assertFalse(acs.isItemCached(HARBOUR));
    }
}

/*
 * Tests for the playlist manager service and the Playlist model. A recorder on
 * LocalBroadcastManager logs each manager broadcast as its name, followed by any status after a
 * colon. Most tests compare that ordered log after a launch, a restart or intents sent straight to
 * the service. launch resets the broadcast manager singleton before registering, so each start
 * acts as a new process with a single recorder. The last test drives Playlist's shuffle and repeat
 * navigation directly, without the service.
 */
package com.cynelor.laguunguband;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class PlaylistTest {
    /**
     * Action prefix of the manager; its broadcasts are named PM + "broadcast." + name.
     */
    private static final String PM = "com.cynelor.laguunguband.Audio556714.PlaylistManager.";
    private static final String EXTRA = "com.cynelor.laguunguband.PlaylistManager.extra.";
    private static final String FILE = "Audio556714_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Ordered log shared by all launches in a test; tests clear it before the step they check.
     */
    private final List<String> seen = new ArrayList<>();

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Skips PM and the 10 characters of "broadcast.". So
            // "...broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND is logged as
            // "PLAYLIST_NOT_LOADED:NOT_FOUND".
            seen.add(intent.getAction().substring(PM.length() + 10) + (status == null ? "" : ":" + status));
        }
    };

    /** A new process: a fresh LocalBroadcastManager with the recorder on it, then the launcher start. */
    private AppHost launch() {
        // Dropping the instance discards receivers registered by an earlier launch, so the
        // recorder is registered once and each broadcast is logged once.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + a);
        }
        // The filter carries the default category so that broadcasts sent with that category still
        // match it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        return AppHost.launch();
    }

    /**
     * Builds an explicit intent to the manager service with the given action. A null filename
     * still puts the extra, with no value.
     */
    private Intent managerIntent(String action, String filename) {
        return new Intent(PM + "action." + action, null, app, Audio556714_PlaylistManager.class).putExtra(EXTRA + "FILENAME", filename);
    }

    // first start: no file, the screen expands the shipped list and saves it
    @Test
    public void firstStartExpandsAndSaves() {
        AppHost host = launch();
        // No file gives NOT_FOUND, after which the screen expands the shipped list and saves it.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
        assertEquals(PlaylistStatus.SAVED, Audio556714_PlaylistManager.getStatus(app));
        assertTrue(new File(app.getFilesDir(), FILE).exists());
        assertTrue(host.screenText().contains("Tuning Up"));
        assertTrue(host.screenText().contains("Harbour Lights"));
    }

    // a later start loads the saved list with its current track, shuffle order and modes
    @Test
    public void laterStartLoadsSavedList() {
        AppHost host = launch();
        shadowOf(host.activity()).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(host.activity()).clickMenuItem(R.id.repeat_mode_all);
        RecyclerView list = host.activity().findViewById(R.id.recycler);
        list.getChildAt(1).performClick();
        host.idle();
        Playlist before = Audio556714_PlaylistManager.getCurrentPlaylist();
        // Copied so the comparison keeps the order as it was before the restart.
        List<Integer> order = new ArrayList<>(before.shuffleOrder);
        seen.clear();
        // Leaving saves the list, and coming back loads it and then saves again. assertNotSame
        // shows the loaded list is a new object.
        host.restart();
        Playlist after = Audio556714_PlaylistManager.getCurrentPlaylist();
        assertNotSame(before, after);
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), seen);
        // Row 1 stays activated because the loaded list keeps current index 1.
        assertTrue(((RecyclerView) host.activity().findViewById(R.id.recycler)).getChildAt(1).isActivated());
        assertEquals(order, after.shuffleOrder);
        assertEquals(1, after.currentIndex);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, after.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, after.repeatMode);
    }

    // a saved file older than a day is STALE, an unreadable one is not loaded: both are expanded again
    @Test
    public void staleOrBadFileIsExpandedAgain() throws Exception {
        launch();
        File file = new File(app.getFilesDir(), FILE);
        long now = System.currentTimeMillis();
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // 90000000 ms is 25 hours, more than a day, so the first file is STALE. A file with a
        // timestamp but nothing else fails as ERROR_LOADING, and text that is not JSON is reported
        // as LOADING.
        String[][] cases = {{saved.put("savedAtMillis", now - 90000000L).toString(), "STALE"},
                {"{\"savedAtMillis\":" + now + "}", "ERROR_LOADING"}, {"not a playlist", "LOADING"}};
        for (String[] c : cases) {
            Files.write(file.toPath(), c[0].getBytes("UTF-8"));
            seen.clear();
            launch();
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:" + c[1], "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
            assertEquals(PlaylistStatus.SAVED, Audio556714_PlaylistManager.getStatus(app));
            // Each expansion rewrites the file with a fresh savedAtMillis, no earlier than now.
            assertTrue(new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")).getLong("savedAtMillis") >= now);
        }
    }

    // the refresh item expands again and shows progress until the list is expanded
    @Test
    public void refreshShowsProgressUntilExpanded() {
        AppHost host = launch();
        // The private refresh item, read by reflection so its action view can be checked.
        MenuItem refresh = ReflectionHelpers.getField(host.activity(), "refreshMenuItem");
        seen.clear();
        shadowOf(host.activity()).clickMenuItem(R.id.refresh);
        // The progress view is expanded at once on click, before the looper runs the expand, and
        // is collapsed once the expand is done.
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        host.idle();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
    }

    // a cancel while loading or expanding ends in CANCELLED_*
    @Test
    public void cancelWhileLoadingOrExpanding() {
        AppHost host = launch();
        // A binding with no callbacks keeps the service alive between starts, so its worker looper
        // can be read and paused.
        ServiceConnection keep = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) { }
            public void onServiceDisconnected(ComponentName name) { }
        };
        for (String action : new String[]{"LOAD", "EXPAND"}) {
            app.bindService(new Intent(app, Audio556714_PlaylistManager.class), keep, Context.BIND_AUTO_CREATE);
            host.idle();
            Looper worker = ReflectionHelpers.getField(host.service(Audio556714_PlaylistManager.class), "mServiceLooper");
            // With the worker paused, the LOAD or EXPAND stays queued while CANCEL is delivered,
            // so the cancel meets that work before it runs.
            shadowOf(worker).pause();
            seen.clear();
            app.startService(managerIntent(action, FILE));
            app.startService(managerIntent("CANCEL", null));
            host.idle();
            // LOAD maps to CANCELLED_LOADING and EXPAND to CANCELLED_EXPANDING; the only broadcast
            // is the ERROR carrying that status.
            assertEquals(PlaylistStatus.valueOf("CANCELLED_" + action + "ING"), Audio556714_PlaylistManager.getStatus(app));
            assertEquals(Arrays.asList("ERROR:CANCELLED_" + action + "ING"), seen);
            // Unbinds before the next round, which binds again and reads the worker looper afresh.
            app.unbindService(keep);
            host.idle();
        }
    }

    // a save with no playlist or no file name ends in ERROR_SAVING
    @Test
    public void saveWithoutPlaylistOrNameFails() {
        AppHost host = launch();
        seen.clear();
        // A SAVE without a file name fails, and so does a SAVE with a name but no current
        // playlist.
        app.startService(managerIntent("SAVE", null));
        host.idle();
        Audio556714_PlaylistManager.setCurrentPlaylist(null);
        app.startService(managerIntent("SAVE", FILE));
        host.idle();
        assertEquals(Arrays.asList("ERROR:ERROR_SAVING", "ERROR:ERROR_SAVING"), seen);
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio556714_PlaylistManager.getStatus(app));
    }

    /**
     * Builds a five-track playlist using the letters for each of the three string arrays, with two
     * asset, two remote and one stream source.
     */
    private static Playlist playlist(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "n");
        String[] five = {"a", "b", "c", "d", "e"};
        return expander.addTracks(five, five, five, new String[]{"asset", "asset", "remote", "remote", "stream"}).build();
    }

    // shuffle order over all items, next/previous follow it; repeat at the end of a track and of the list
    @Test
    public void shuffleAndRepeatRules() {
        // The shuffle order is a permutation of 0 to 4.
        Playlist p = playlist("p");
        List<Integer> sorted = new ArrayList<>(p.shuffleOrder);
        java.util.Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), sorted);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.currentIndex = p.shuffleOrder.get(0);
        // In shuffle mode each manual next moves to the following entry of shuffleOrder.
        for (int i = 1; i < 5; i++) {
            assertTrue(p.next(Playlist.AdvanceType.MANUAL));
            assertEquals(p.shuffleOrder.get(i).intValue(), p.currentIndex);
        }
        // At the last entry with repeat off, an automatic next returns false and keeps the track;
        // previous then steps back one entry.
        assertFalse(p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(p.shuffleOrder.get(4).intValue(), p.currentIndex);
        assertTrue(p.previous());
        assertEquals(p.shuffleOrder.get(3).intValue(), p.currentIndex);
        // With repeat all, the end of the order wraps to its first entry.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.currentIndex = p.shuffleOrder.get(4);
        assertTrue(p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(p.shuffleOrder.get(0).intValue(), p.currentIndex);
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // In sequential mode with one-track repeat, an automatic next at index 4 replays it and a
        // manual next at the last index returns false. From index 2, a manual next moves to 3.
        p.currentIndex = 4;
        assertTrue(p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(4, p.currentIndex);
        assertFalse(p.next(Playlist.AdvanceType.MANUAL));
        p.currentIndex = 2;
        assertTrue(p.next(Playlist.AdvanceType.MANUAL));
        assertEquals(3, p.currentIndex);
    }
}

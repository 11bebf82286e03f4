/*
 * Robolectric tests drive the player screen end to end. Each test starts the app with
 * AppHost.launch, taps list rows or control views, and advances the main looper so the shadow
 * MediaPlayer's clock moves. It then checks AudioService's state together with what the screen
 * shows. The helpers tap and text both read the host field, so a test must assign it before
 * calling them. Two tests serve remote tracks from a local MediaHost on port 8765, and one swaps
 * the shadow's media info so that sources fail.
 */
package com.cynelor.laguunguband;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.lang.reflect.Proxy;
import mediahost.MediaHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class PlaybackTest {
    /**
     * Row count of the list. tap and text treat any int below it as an adapter position and any
     * other int as a view id, which relies on no R id being smaller than 5.
     */
    private static final int ROWS = 5;
    /**
     * Prefix of AudioService's intent extra keys, joined with names such as TRACK_INDEX and
     * PLAYLIST_ID in the autoplay test.
     */
    private static final String X = "com.cynelor.laguunguband.extra.";
    /**
     * Remote URL of the Harbour Lights track as MediaHost serves it; the cache map is looked up by
     * this exact string.
     */
    private static final String HARBOUR = "http://localhost:8765/audio/harbour.wav";
    private AppHost host;

    /**
     * Clicks a row or a view, then idles so that the posted work the click starts has run before
     * the caller asserts anything.
     */
    private void tap(int id, boolean longPress) {
        RecyclerView list = host.activity().findViewById(R.id.recycler);
        if (id < ROWS) {
            // findViewHolderForAdapterPosition only returns a holder for a row that has been laid
            // out, so the row is scrolled to and the looper idled for the layout pass first.
            list.scrollToPosition(id);
            host.idle();
        }
        View view = id < ROWS ? list.findViewHolderForAdapterPosition(id).itemView : host.activity().findViewById(id);
        if (longPress) {
            view.performLongClick();
        } else {
            view.performClick();
        }
        host.idle();
    }

    /**
     * Reads a row's marker or a view as text. It gives an empty string when the view is not
     * visible, the text of a TextView, and "shown" for any other visible view. For a row, a
     * non-empty result means its current-track marker is showing.
     */
    private String text(int id) {
        View view = id < ROWS ? ((RecyclerView) host.activity().findViewById(R.id.recycler))
                .findViewHolderForAdapterPosition(id).itemView.findViewById(R.id.track_row_marker)
                : host.activity().findViewById(id);
        return view.getVisibility() != View.VISIBLE ? "" : view instanceof TextView ? ((TextView) view).getText().toString() : "shown";
    }

    // A tapped track plays, the controls follow it, and a drag on the seek bar seeks.
    @Test
    public void tapPlaysAndSeekBarFollows() {
        host = AppHost.launch();
        tap(0, false);
        AudioService s = host.service(AudioService.class);
        assertEquals(AudioService.State.Playing, s.getPlayerState());
        assertEquals("Tuning Up", text(R.id.track_title));
        assertEquals("", text(R.id.play));
        assertEquals("shown", text(R.id.pause));
        SeekBar bar = host.activity().findViewById(R.id.seekbar);
        // The seek bar's maximum is the track length in milliseconds, so 30000 shows as 0:30.
        assertEquals(30000, bar.getMax());
        assertEquals("0:30", text(R.id.time_total));
        // Advancing the clock 5 s lets playback and the periodic progress updates run, so the bar
        // must be past 3 s.
        idleMainLooper(5, SECONDS);
        assertTrue(bar.getProgress() > 3000);
        assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));
        // A press and release at half the bar's width maps to half of 30000, so the service seeks
        // to 15000 ms, shown as 0:15.
        float x = bar.getWidth() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
        host.idle();
        assertEquals(15000, s.getCurrentPosition());
        assertEquals("0:15", text(R.id.time_current));
    }

    // Pause and resume keep the position; stop from the options menu.
    @Test
    public void pauseResumeAndStop() {
        host = AppHost.launch();
        tap(1, false);
        idleMainLooper(4, SECONDS);
        tap(R.id.pause, false);
        AudioService s = host.service(AudioService.class);
        // Position captured after 4 s of play; three more idle seconds while paused must leave it
        // unchanged.
        int at = s.getCurrentPosition();
        idleMainLooper(3, SECONDS);
        assertEquals(AudioService.State.Paused, s.getPlayerState());
        assertEquals("shown", text(R.id.play));
        assertEquals(at, s.getCurrentPosition());
        tap(R.id.play, false);
        assertEquals(AudioService.State.Playing, s.getPlayerState());
        assertTrue(at >= 4000);
        // Resuming may move the position slightly, hence the 100 ms tolerance.
        assertEquals(at, s.getCurrentPosition(), 100);
        assertEquals("Open String", text(R.id.track_title));
        // Stop resets the time to 0:00 and replaces the title with "No track".
        shadowOf(host.activity()).clickMenuItem(R.id.stop);
        host.idle();
        assertEquals(AudioService.State.Stopped, s.getPlayerState());
        assertEquals("shown", text(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("No track", text(R.id.track_title));
    }

    // Next and previous play the neighbour while playing, and only move the row while stopped.
    @Test
    public void nextAndPrevious() {
        host = AppHost.launch();
        tap(0, false);
        AudioService s = host.service(AudioService.class);
        tap(R.id.next, false);
        assertEquals(AudioService.State.Playing, s.getPlayerState());
        assertEquals("Open String", text(R.id.track_title));
        tap(R.id.prev, false);
        assertEquals(AudioService.State.Playing, s.getPlayerState());
        assertEquals("Tuning Up", text(R.id.track_title));
        // Once stopped, next and previous only move the row marker: row 1 gains it, then row 0
        // takes it back, and nothing plays.
        shadowOf(host.activity()).clickMenuItem(R.id.stop);
        tap(R.id.next, false);
        assertEquals(AudioService.State.Stopped, s.getPlayerState());
        assertEquals("", text(0));
        assertFalse(text(1).isEmpty());
        tap(R.id.prev, false);
        assertEquals(AudioService.State.Stopped, s.getPlayerState());
        assertFalse(text(0).isEmpty());
        assertEquals("", text(1));
    }

    // A track that ends goes on as the repeat and shuffle modes say; the end of the list stops.
    @Test
    public void trackEndFollowsModes() {
        host = AppHost.launch();
        AudioService s = host.service(AudioService.class);
        tap(0, false);
        // 30 s is the whole length of a track, so track 0 ends and, in the default repeat mode,
        // playback moves on to row 1.
        idleMainLooper(30, SECONDS);
        assertEquals("Open String", text(R.id.track_title));
        // With single repeat the ended track starts again, so the title stays the same.
        shadowOf(host.activity()).clickMenuItem(R.id.repeat_mode_single);
        idleMainLooper(30, SECONDS);
        assertEquals("Open String", text(R.id.track_title));
        assertEquals(AudioService.State.Playing, s.getPlayerState());
        // With repeat all, the end of the last row (4) wraps around to row 0.
        shadowOf(host.activity()).clickMenuItem(R.id.repeat_mode_all);
        tap(4, false);
        idleMainLooper(30, SECONDS);
        assertEquals("Tuning Up", text(R.id.track_title));
        tap(R.id.indicator_shuffle, false);
        // The test expects the track that follows the current one under shuffle to be the second
        // entry of shuffleOrder.
        int next = s.getPlaylist().shuffleOrder.get(1);
        idleMainLooper(30, SECONDS);
        assertEquals(next, s.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, s.getPlayerState());
        tap(R.id.indicator_shuffle, false);
        // With shuffle and repeat both off, the end of the last row stops playback.
        shadowOf(host.activity()).clickMenuItem(R.id.repeat_mode_off);
        tap(4, false);
        idleMainLooper(30, SECONDS);
        assertEquals(AudioService.State.Stopped, s.getPlayerState());
        assertEquals("shown", text(R.id.play));
    }

    // After leaving and re-entering the screen it shows the track still playing.
    @Test
    public void reenteredScreenShowsPlayingTrack() {
        host = AppHost.launch();
        tap(3, false);
        // restart leaves and re-enters the screen while the service keeps playing row 3.
        host.restart();
        assertEquals(AudioService.State.Playing, host.service(AudioService.class).getPlayerState());
        assertEquals("Harbour Lights", text(R.id.track_title));
        assertEquals("shown", text(R.id.pause));
        assertEquals("", text(R.id.play));
    }

    // A remote track streams; download and play (row menu) plays the cached file, a lost file streams again.
    @Test
    public void remoteStreamsAndCachedCopyPlaysFromFile() {
        // Serves the remote tracks, including HARBOUR, on the port their URLs name.
        MediaHost.start(8765);
        host = AppHost.launch();
        tap(2, false);
        AudioService s = host.service(AudioService.class);
        // Row 2 is remote, so it plays as a stream.
        assertTrue(s.isStreaming());
        assertEquals(AudioService.State.Playing, s.getPlayerState());
        // A long press opens the row menu. Its entries are searched by label, so the test does not
        // depend on where the entry sits.
        tap(3, true);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        int i = 0;
        while (!"Download and play".equals(menu.getListView().getItemAtPosition(i).toString())) {
            i++;
        }
        shadowOf(menu).clickOnItem(i);
        host.idle();
        assertEquals("Harbour Lights", text(R.id.track_title));
        assertEquals(AudioService.State.Playing, s.getPlayerState());
        assertFalse(s.isStreaming());
        // Deletes the cached copy at the path the cache map holds for HARBOUR; assertTrue proves
        // the file existed. Playing row 3 again must then fall back to streaming.
        assertTrue(new File(AudioCacheService.getMap("audio_cache.dat").getPath(HARBOUR)).delete());
        tap(2, false);
        tap(3, false);
        assertTrue(s.isStreaming());
    }

    // A source that fails to play or to open is an error shown as the title, and stops.
    @Test
    public void failingSourceShowsError() {
        // One-element array so the lambda can store the shadow of each MediaPlayer as it is
        // created; player[0] ends up holding the latest one.
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = shadow);
        host = AppHost.launch();
        // Returning null for the Ridge URL makes opening that source fail. Every other source gets
        // a 30000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> ds.equals(DataSource.toDataSource("http://localhost:8765/audio/ridge.wav"))
                ? null : new ShadowMediaPlayer.MediaInfo(30000, 0));
        AudioService s = host.service(AudioService.class);
        tap(0, false);
        // Raises an error on the running player, which the service reports as "Cannot play" plus
        // the title before it stops.
        player[0].invokeErrorListener(1, 0);
        host.idle();
        assertEquals("Cannot play Tuning Up", text(R.id.track_title));
        assertEquals(AudioService.State.Stopped, s.getPlayerState());
        // Row 2 resolves to the Ridge URL, so it fails to open with "Cannot open Ridge".
        tap(2, false);
        assertEquals("Cannot open Ridge", text(R.id.track_title));
        assertEquals(AudioService.State.Stopped, s.getPlayerState());
        assertEquals("shown", text(R.id.play));
    }

    // Download and play reaching a new process's fresh service, before the screen hands it the playlist: it
    // loads the saved playlist and plays; with no saved file, the screen's expand hands it over and it plays.
    @Test
    public void autoplayLoadsMissingPlaylist() {
        Application app = RuntimeEnvironment.getApplication();
        PendingIntent[] autoplay = new PendingIntent[1];
        // A dynamic proxy implements all the lifecycle callbacks but reacts only to
        // onActivityCreated. When an intent is armed, it sends it once and clears it, so the play
        // request reaches the service while the screen is being created, before the screen hands
        // over the playlist. Every callback returns void, so null is returned throughout.
        app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {Application.ActivityLifecycleCallbacks.class}, (p, m, args) -> {
                    if (m.getName().equals("onActivityCreated") && autoplay[0] != null) {
                        autoplay[0].send();
                        autoplay[0] = null;
                    }
                    return null;
                }));
        // Runs the scenario twice: first with a saved playlist file and a load intent, then with
        // the file deleted.
        for (boolean saved : new boolean[] {true, false}) {
            host = AppHost.launch();
            Intent play = new Intent(host.service(AudioService.class).getPlayAction(), null, app, AudioService.class)
                    .putExtra(X + "TRACK_INDEX", 3).putExtra(X + "TITLE", "Harbour Lights")
                    .putExtra(X + "PLAYLIST_ID", host.service(AudioService.class).getPlaylist().id);
            if (saved) {
                // Gives the service a PendingIntent that loads the saved file through the playlist
                // manager.
                play.putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio556714_PlaylistManager.createLoadIntent(app, "Audio556714_playlist.json"), 0));
            } else {
                // Without the file, the service must wait for the screen's expand to hand over the
                // playlist.
                assertTrue(app.getFileStreamPath("Audio556714_playlist.json").delete());
            }
            // Distinct request codes keep the two PendingIntents apart. Intents that differ only
            // in extras would otherwise match, and with flags 0 the first one's extras would be
            // reused.
            autoplay[0] = PendingIntent.getService(app, saved ? 2 : 3, play, 0);
            // This launch creates the activity, which fires the armed play intent.
            host = AppHost.launch();
            AudioService s = host.service(AudioService.class);
            assertEquals(AudioService.State.Playing, s.getPlayerState());
            assertEquals(3, s.getPlaylist().getCurrentIndex());
            assertEquals("Harbour Lights", text(R.id.track_title));
            // Row 3 shows the current-track marker.
            assertFalse(text(3).isEmpty());
        }
    }
}

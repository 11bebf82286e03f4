/*
 * Drives one MediaPlayer over the held Playlist and broadcasts every State change together with
 * the player type. PLAY plays an index of the held playlist. For another playlist id, it fires
 * that playlist's load intent and waits until the playlist manager hands it over through the
 * static callbacks. PAUSE, STOP, PREVIOUS and NEXT act on the held player and playlist. Tracks
 * open from assets, from a cached copy in the current audio cache map, or from the network, and
 * are always prepared asynchronously.
 */
package com.cynelor.laguunguband;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist it is handed with the platform MediaPlayer. Clients bind it for the queries
 * and start it with the action intents; every change of state goes out as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Paused can also hold a track that is still preparing; onPrepared starts a track only in
     * Preparing.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.cynelor.laguunguband.audio.action.";
    private static final String EXTRA = "com.cynelor.laguunguband.extra.";
    private static final String BROADCAST = "com.cynelor.laguunguband.broadcast.";

    /** The live instance, for the playlist manager's static callbacks. Main thread only. */
    private static AudioService instance;

    /**
     * Taken from each start intent, or kept when the intent has none, and echoed in every
     * STATE_CHANGED broadcast.
     */
    public int playerType;
    private boolean useExternalPlayer;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True from onPrepared until the next release; position, duration, seeking and resuming all
     * depend on it.
     */
    private boolean prepared;
    /**
     * True only when the data source is the remote uri itself rather than an asset or a cached
     * file.
     */
    private boolean streaming;
    /** The track the player holds; null while stopped. */
    private AudioItem item;
    private State state = State.Stopped;
    /** A download-and-play request waiting for its playlist to be loaded. */
    private String pendingPlaylistId;
    /**
     * TRACK_INDEX of the pending request, kept until handOver plays it.
     */
    private int pendingIndex = -1;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Lets the static handOver reach the running service.
        instance = this;
    }

    @Override
    public void onDestroy() {
        release();
        // Cleared only when it still points at this service, so a newer instance is not lost.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action does nothing, and every path returns START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (action.equals(getPlayAction())) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Download and play for a playlist this service does not hold: have the manager
                // load it, and play once onPlaylistLoaded/onPlaylistExpanded hands it over.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent drops the request, so a later handover of that
                        // playlist does not start playback.
                        pendingPlaylistId = null;
                    }
                }
            } else if (playlist != null) {
                // A negative index plays the current track, and fromStart false lets play resume a
                // paused track instead of reopening it.
                play(index >= 0 ? index : playlist.getCurrentIndex(), false);
            }
        } else if (action.equals(getPauseAction())) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            } else if (state == State.Preparing) {
                // onPrepared leaves a paused track unstarted.
                setState(State.Paused);
            }
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getPreviousAction()) || action.equals(getNextAction())) {
            if (playlist == null) {
                return START_NOT_STICKY;
            }
            // Nothing changes unless the playlist reports that its index moved.
            boolean moved = action.equals(getNextAction())
                    ? playlist.next(Playlist.AdvanceType.MANUAL) : playlist.previous();
            if (moved) {
                if (state == State.Stopped) {
                    // Only the index moves; the state broadcast makes the list show it.
                    setState(State.Stopped);
                } else {
                    // A playing, preparing or paused player reopens on the new track and starts
                    // it, so a paused player starts playing.
                    play(playlist.getCurrentIndex(), true);
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Unless fromStart, resumes when paused on the same track and keeps playing when already on
     * it. Otherwise opens the index's item: a bundled asset, a cached copy, or the network.
     */
    private void play(int index, boolean fromStart) {
        // A null item leaves the current player untouched.
        AudioItem next = playlist.getItem(index);
        if (next == null) {
            return;
        }
        // Example: paused on index 2, a PLAY for index 2 resumes; while playing index 2 the same
        // request returns with no change.
        if (!fromStart && item != null && index == playlist.getCurrentIndex() && AudioItem.isSameItem(next, item)) {
            if (state == State.Paused) {
                if (prepared) {
                    player.start();
                    setState(State.Playing);
                } else {
                    // The track was paused before onPrepared, so setting Preparing again lets
                    // onPrepared start it.
                    setState(State.Preparing);
                }
            }
            return;
        }
        // The old player is freed before the index moves, so only one MediaPlayer exists at a
        // time.
        release();
        playlist.setCurrentIndex(index);
        item = next;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The platform lets the caller close the descriptor as soon as setDataSource
                    // returns.
                    fd.close();
                }
                streaming = false;
            } else {
                // A cached copy takes precedence, and streaming is true only when the network uri
                // is used.
                String path = getCachedPath(item.uri);
                streaming = path == null;
                player.setDataSource(streaming ? item.uri : path);
            }
        } catch (IOException | IllegalArgumentException e) {
            // The open failure stops playback and broadcasts ERROR with the track title.
            fail(getString(R.string.playback_error_open, item.title));
            return;
        }
        // Preparing is set before prepareAsync, so a PAUSE arriving meanwhile can switch to Paused
        // and onPrepared will not start the track.
        setState(State.Preparing);
        broadcastManager.sendBroadcast(event("TRACK_CHANGED"));
        broadcastManager.sendBroadcast(event("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        player.prepareAsync();
    }

    /** The file of a remote item's cached copy, or null when there is none. */
    static String getCachedPath(String uri) {
        // Only the map registered as "audio_cache.dat" is consulted. A record whose file no longer
        // exists counts as not cached, and the track streams.
        AudioCacheMap map = AudioCacheService.getMap("audio_cache.dat");
        if (map != null && map.isCached(uri) && new File(map.getPath(uri)).exists()) {
            return map.getPath(uri);
        }
        return null;
    }

    private void stop() {
        release();
        // Stopped and an empty now-playing text go out together, so listeners clear the title.
        setState(State.Stopped);
        broadcastManager.sendBroadcast(event("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", ""));
    }

    private void fail(String message) {
        stop();
        broadcastManager.sendBroadcast(event("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    /**
     * Clearing item makes getCurrentItem fall back to the playlist's current item.
     */
    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
        item = null;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist mirrors the player state for any holder of it.
            playlist.playerState = newState;
        }
        broadcastManager.sendBroadcast(event("STATE_CHANGED")
                .putExtra(EXTRA + "STATE", newState.name()).putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private static Intent event(String name) {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A track paused while preparing is left prepared but unstarted, and a later PLAY starts
        // it through play's resume path.
        if (state == State.Preparing) {
            mp.start();
            setState(State.Playing);
        }
    }

    /** Moves on as the playlist's repeat and shuffle modes say; stops at the end of the list. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC lets the playlist apply its repeat and shuffle modes; false means the list has
        // ended, and the service stops.
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            play(playlist.getCurrentIndex(), true);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        fail(getString(R.string.playback_error_play, item != null ? item.title : ""));
        return true;
    }

    /**
     * Both manager callbacks lead to the same handover.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /** Called on the manager's worker thread; the pending play runs on the main thread. */
    private static void handOver(final Playlist loaded) {
        // Posting to the main looper keeps all service state on one thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Plays only when the loaded id matches the pending id and the pending index is
                // valid; otherwise the request stays pending.
                if (service != null && loaded != null && loaded.id != null
                        && loaded.id.equals(service.pendingPlaylistId) && loaded.isValidIndex(service.pendingIndex)) {
                    service.pendingPlaylistId = null;
                    // The held playlist is kept when it is the same one, so its current index and
                    // modes survive.
                    if (!loaded.isSamePlaylist(service.playlist)) {
                        service.setPlaylist(loaded);
                    }
                    service.play(service.pendingIndex, false);
                }
            }
        });
    }

    public void setUseExternalPlayer(boolean useExternalPlayer) {
        this.useExternalPlayer = useExternalPlayer;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Another copy of the held playlist (a screen's own load) keeps the loaded track current.
        if (item != null && playlist != null && playlist != this.playlist && playlist.isSamePlaylist(this.playlist)
                && playlist.items.indexOf(item) >= 0) {
            // Example: the service is playing item X at index 4 and a screen loads its own copy;
            // the copy's current index becomes 4, so next and previous continue from X. The lookup
            // uses AudioItem.equals.
            playlist.setCurrentIndex(playlist.items.indexOf(item));
        }
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist takes over the player's current state.
            playlist.playerState = state;
        }
    }

    public State getPlayerState() {
        return state;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // A missing playlist or mode reads as OFF, and setRepeatMode with no playlist is ignored.
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public int getCurrentPosition() {
        // Returns -1 until the track is prepared, and the same for duration.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            // Broadcasts the requested position, not a value read back from the player.
            broadcastManager.sendBroadcast(event("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
        }
    }

    /** Preparing counts as playing: the track is on its way and pause applies to it. */
    public boolean isPlaying() {
        return state == State.Playing || state == State.Preparing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isTrackLoaded() {
        return prepared;
    }

    public String getNowPlayingText() {
        return item != null && item.title != null ? item.title : "";
    }

    /** The loaded track, or while stopped the playlist's current one. */
    public AudioItem getCurrentItem() {
        if (item != null) {
            return item;
        }
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /**
     * These action strings are the ones onStartCommand compares against; clients use them to build
     * start intents.
     */
    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }
}

/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a LocalBroadcastManager broadcast. The playlist that was loaded or
 * expanded is kept in a static field, so other code and later requests such as SAVE act on it, and
 * AudioService is notified of newly loaded or expanded playlists. Progress is recorded as a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so static helpers can
 * query it from any ContextWrapper. A CANCEL intent skips the queue in onStartCommand and marks
 * the live loader and expander cancelled; the worker checks those marks around loading and
 * expanding.
 */
package com.cynelor.laguunguband;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The class that manages saving, loading, expanding, cancelling, and
 * keeping track of an audio player's playlist. Loading, expanding and saving
 * are done by the IntentService, which queues up calls and processes them in
 * a worker thread; a cancel request is handled as soon as it arrives. Status
 * about an IntentService call is then broadcast to an activity, using an
 * Intent passed to the support library's LocalBroadcastManager.
 */

public class Audio556714_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by other classes through getCurrentPlaylist and
     * setCurrentPlaylist; EXPAND and SAVE read it, and a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * These are volatile because the worker thread writes them while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    /**
     * Set in onCreate; every broadcast goes through it, so none can be sent before then.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio556714_PlaylistManager() {
        // IntentService gives this name to its worker thread.
        super("Audio556714_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, which turns off the staleness check in
     * loadPlaylist, so a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.cynelor.laguunguband.Audio556714.PlaylistManager.action.LOAD", null, context, Audio556714_PlaylistManager.class);
        intent.putExtra("com.cynelor.laguunguband.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.cynelor.laguunguband.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Runs on the worker thread. Returns the playlist only when the file loads, is not cancelled
     * and is fresh enough. Otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING, or with the status left unchanged when the loader was cancelled or ended
     * FAILED.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus playlistStatus;
        // Stored in the field before loading, so a CANCEL arriving on the main thread can mark
        // this loader.
        this.playlistLoader = new Playlist.PlaylistLoader();
        try {
            // Taken before the load, so time spent reading the file does not count toward the age.
            long currentTimeMillis = System.currentTimeMillis();
            this.playlistLoader.load(this, filename);
            if (this.playlistLoader.isCancelled() || this.playlistLoader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
                return playlist;
            }
            long savedAtMillis = this.playlistLoader.savedAtMillis;
            long age = currentTimeMillis - savedAtMillis;
            // A negative age, where the saved time is ahead of the clock, also counts as stale.
            // Example: with the one-day default of 86400000 ms, a file saved 25 hours ago has an
            // age of 90000000 and is rejected.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = new Playlist(this.playlistLoader, this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told here, before onHandleIntent checks for cancellation, sets
            // currentPlaylist and broadcasts.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            playlistStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            playlistStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(playlistStatus);
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any component without a reference to the
     * service, and gives UNKNOWN when nothing was stored. valueOf accepts only constant names, and
     * only setStatus writes this key, always with name().
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.cynelor.laguunguband.Audio556714.PlaylistManager", Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Action and broadcast strings begin with this prefix; the extra keys use a different prefix
     * that lacks Audio556714.
     */
    public static String getActionPrefix() {
        return "com.cynelor.laguunguband.Audio556714.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to private app storage under filename, then broadcasts PLAYLIST_SAVED
     * with that filename. A null playlist, a null or empty filename, or an IOException while
     * opening, writing, flushing or closing ends in ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null) {
            if (!"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // Kept in the field during the save; onDestroy skips cancelling it while the
                // status is SAVING.
                this.playlistLoader = new Playlist.PlaylistLoader(playlist);
                if (this.playlistLoader != null) {
                    try {
                        Playlist.PlaylistLoader loader = this.playlistLoader;
                        loader.state = Playlist.PlaylistLoader.LoaderState.RUNNING;
                        DataOutputStream dataOutputStream = null;
                        try {
                            // If openFileOutput throws, dataOutputStream stays null and the
                            // finally block has nothing to close.
                            dataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                            loader.write(dataOutputStream);
                            loader.state = Playlist.PlaylistLoader.LoaderState.COMPLETED;
                        } catch (IOException e) {
                            loader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
                            // Rethrown to the outer catch, so the loader is left FAILED and the
                            // method falls through to ERROR_SAVING.
                            throw e;
                        } finally {
                            if (dataOutputStream != null) {
                                try {
                                    // The nested finally closes the stream even when flush throws;
                                    // an exception from either one still reaches the outer catch.
                                    dataOutputStream.flush();
                                } finally {
                                    dataOutputStream.close();
                                }
                            }
                        }
                        setStatus(PlaylistStatus.SAVED);
                        Intent intent = new Intent();
                        intent.setAction("com.cynelor.laguunguband.Audio556714.PlaylistManager.broadcast.PLAYLIST_SAVED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.cynelor.laguunguband.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(intent);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    return;
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status and persists its name with commit, which writes synchronously,
     * so a getStatus call right after this sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.cynelor.laguunguband.Audio556714.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * The STATUS extra copies the current status, so callers set the error status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.cynelor.laguunguband.Audio556714.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelor.laguunguband.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.cynelor.laguunguband.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.cynelor.laguunguband.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This helper and the two after it compare the persisted status, so they reflect the last step
     * any instance recorded.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus current = getStatus(contextWrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus current = getStatus(contextWrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled only while it is PENDING or RUNNING and no save is in
        // progress, so a finished load or an ongoing save keeps its state.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.state == Playlist.PlaylistLoader.LoaderState.PENDING || this.playlistLoader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled only while it is PENDING or RUNNING.
        if (!(this.playlistExpander == null || (this.playlistExpander.state != Playlist.PlaylistExpander.ExpanderState.PENDING && this.playlistExpander.state != Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.cynelor.laguunguband.Audio556714.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is recorded first; a missing or empty filename then replaces it with
                // ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.cynelor.laguunguband.PlaylistManager.extra.FILENAME");
                // If the extra is missing, the default is 86400000 ms, one day; createLoadIntent
                // always passes 0.
                long maxAgeMillis = intent.getLongExtra("com.cynelor.laguunguband.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled request reports
                    // CANCELLED_LOADING even when loadPlaylist returned a playlist.
                    if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.cynelor.laguunguband.Audio556714.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = loadedPlaylist;
                        loadedIntent.putExtra("com.cynelor.laguunguband.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.cynelor.laguunguband.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.cynelor.laguunguband.Audio556714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers learn the reason from the STATUS extra, for example STALE or
                        // NOT_FOUND.
                        notLoadedIntent.putExtra("com.cynelor.laguunguband.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.cynelor.laguunguband.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if ("com.cynelor.laguunguband.Audio556714.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND needs a current playlist from an earlier LOAD or from setCurrentPlaylist;
                // without one it ends in ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Each of the four ids must name a string-array resource; the default of 0 names
                // none.
                int filesResId = intent.getIntExtra("com.cynelor.laguunguband.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.cynelor.laguunguband.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.cynelor.laguunguband.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.cynelor.laguunguband.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.cynelor.laguunguband.PlaylistManager.extra.FILENAME");
                // A null filename passes this test, but savePlaylist then reports ERROR_SAVING; an
                // empty filename turns saving off.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.cynelor.laguunguband.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before tracks are added, so CANCEL or onDestroy can
                        // call cancel on it.
                        this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander expander = this.playlistExpander;
                            // carry the current playlist's settings over to the expanded one
                            expander.path = playlist.folder;
                            expander.currentIndex = playlist.currentIndex;
                            expander.shuffle = playlist.shuffle;
                            expander.repeat = playlist.repeat;
                            expander.position = playlist.position;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }
                // A cancel that reached the expander takes priority over a built result.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before currentPlaylist is replaced and the broadcast
                    // goes out. The save, when requested, comes last, so PLAYLIST_EXPANDED is sent
                    // before any PLAYLIST_SAVED.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.cynelor.laguunguband.Audio556714.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra("com.cynelor.laguunguband.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.cynelor.laguunguband.Audio556714.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.cynelor.laguunguband.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any intent other than CANCEL goes to the IntentService queue as usual.
        if (intent == null || !"com.cynelor.laguunguband.Audio556714.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            return super.onStartCommand(intent, flags, startId);
        }
        // CANCEL is handled here on the main thread rather than queued, because the worker runs
        // one request at a time and may be busy with the very request being cancelled.
        // onHandleIntent reads this flag after loading and before expanding.
        this.cancelled = true;
        if (this.playlistLoader != null) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null) {
            this.playlistExpander.cancel();
        }
        stopSelf();
        // The CANCEL intent is still passed on; onHandleIntent has no branch for it and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}

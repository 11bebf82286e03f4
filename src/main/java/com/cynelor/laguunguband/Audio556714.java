package com.cynelor.laguunguband;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for every transport and mode button wired in onCreate, and
 * updateAdapter passes this same object to TrackListAdapter as its item-click and context-menu
 * listener, so row taps arrive in onTrackSelected and menu building in onPopulateContextMenu.
 */
public class Audio556714
        extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * Static, so one reachability helper is shared by every instance; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    /**
     * Holds the last toolbar swatch color other than -1; onToolbarSwatchReady also paints it onto
     * the music controls bar.
     */
    private int toolbarColor;

    /**
     * Index of this class in the activity_000_classes array, found once in onCreate;
     * ActivityNames.getTitle uses it for the fallback share text, and it stays -1 when no array
     * entry matches.
     */
    int activityIndex = -1;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync task is kept here: startCacheSync cancels the previous one before starting
     * another, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Text last given to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string to decide whether a new now-playing
     * text may replace it.
     */
    private String statusText;

    /**
     * The three sound request codes double as action codes: ensureStoragePermission stores one in
     * pendingPermissionAction and passes it to requestPermissions, so onRequestPermissionsResult
     * can switch on the same values to know which sound type to set.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; the three
     * codes above arrive through onRequestPermissionsResult instead.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Action and track position waiting on a permission dialog or the settings screen; -1 means
     * nothing is pending. Every outcome path (grant, denial, cancel, settings result) resets both,
     * and onActivityResult resumes only when both are set, so position 0 stays usable.
     */
    private int pendingPermissionAction = -1;
    private int pendingPermissionArg = -1;

    /**
     * Reread from PodcastPreferences on every onStart, so a change made while the screen was
     * stopped takes effect.
     */
    private StreamType streamType = StreamType.STREAM;

    /**
     * One Toast object reused by showToast, so rapid shuffle or repeat taps replace the text of
     * the toast already shown instead of queueing new ones.
     */
    private Toast toast = null;

    /**
     * Starting tint for icons and time labels; applyColorTheme overwrites both, and the shuffle
     * and repeat indicators switch between them to show whether a mode is on.
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;

    /**
     * serviceBound turns true only in onServiceConnected; serviceBindPending is set as soon as
     * bindService is called, so onStart does not bind twice while a connection is still on its
     * way, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; most uses check for null
     * because the bind completes asynchronously after onStart.
     */
    private AudioService audioService;

    /**
     * Gate the context-menu entries built in onPopulateContextMenu and acted on in
     * onContextItemSelected; shareActionEnabled decides whether the share item sits on the toolbar
     * or is removed from the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Toggled by the blinker runnable on each tick; its value says whether the next tick shows or
     * hides the current-time label.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it from track-info
     * loader callbacks run on the UI thread, where dialogs and fields may be touched.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * The playlist this screen shows. It starts from resources or from the playlist manager, and
     * onServiceConnected replaces it with the service's own instance when both describe the same
     * playlist, so current index and shuffle order are then shared with playback.
     */
    private Playlist playlist;
    /**
     * Toolbar refresh item, kept only when needRefreshAction is true; its action view is expanded
     * to show progress while the playlist expands and collapsed by stopRefreshAnimation.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu honours it once refreshMenuItem is found. It is saved across recreation,
     * so the progress survives rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; set for expandable playlists, whose tracks come from
     * the playlist manager rather than straight from resources.
     */
    private boolean needRefreshAction;
    /**
     * When true the playlist lives in Audio556714_playlist.json: onStop saves it, onRestart
     * reloads or re-expands it, and PLAYLIST_LOADED handling writes it back.
     */
    private boolean playlistExpandable;
    /**
     * While true, the track-info dialog (id 2) is on screen; its OK and cancel handlers clear it,
     * and onSaveInstanceState stores it so onCreate knows the dialog is coming back.
     */
    boolean showingTrackInfo;
    /**
     * Field values shown in the track-info dialog. showTrackInfo fills them, onPrepareDialog hides
     * each section whose value is null or empty, and all of them round-trip through the saved
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view, captured on save and reapplied by a post in
     * onPrepareDialog; showTrackInfo resets it to 0 for new content.
     */
    int trackInfoScrollY;
    /**
     * Content view inflated by onCreateDialog(2); it is null until that dialog has been created,
     * and onPrepareDialog and onSaveInstanceState look up child views in it.
     */
    private View trackInfoView;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up; onPrepareDialog
     * reads it to start the loader, showTrackInfo and cancellation clear it, and a non-null value
     * restored in onCreate marks a fetch to restart.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info loader, kept so the progress dialog's cancel handler and onDestroy can stop it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * A stream URL for which the station page is not fetched again; isNewHtml compares against it.
     * Being volatile, a write from another thread is seen by the UI thread, and the value survives
     * recreation under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. Whichever runs first with both
     * a service and a playlist, onServiceConnected or updateAdapter, plays it and resets it to -1,
     * so it plays only once.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start track 0 once both playlist and service are ready; consumed the same way as
     * autoPlayTrack, which takes precedence over it.
     */
    private boolean startPlaybackPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Runs when the bindService from onStart or playTrack completes; this is where the screen
     * first learns the service's state and reconciles its playlist with the one the service
     * already holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlist exchange below, so it first reflects
            // whatever the service already plays for this playlist.
            refreshPlaybackUi();

            // A service paused on this playlist shows the blinking time at once, without waiting
            // for a STATE_CHANGED broadcast.
            if (audioService != null && isPlayingPlaylist()) {
                AudioService.State playerState = audioService.getPlayerState();
                if (playerState == AudioService.State.Paused) {
                    startBlinking();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: the service holds a non-empty playlist matching ours, and this
                // screen adopts the service's instance; it holds a non-empty different playlist,
                // and both are left alone so its playback continues; or it holds none or an empty
                // one, and it receives ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // After this assignment the activity and the service share one object, so
                        // index changes made by either side are seen by the other; the adapter is
                        // pointed at it too.
                        playlist = servicePlaylist;
                        // Every path that hands a playlist to the service also sets player type 0
                        // and turns off the external player, matching the PLAYER_TYPE 0 extra sent
                        // with the bind intent.
                        audioService.playerType = 0;
                        audioService.setUseExternalPlayer(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setUseExternalPlayer(false);
                }
                // Pending autoplay is served here only when a playlist already exists; otherwise
                // updateAdapter serves it after the playlist arrives. Both flags are cleared so a
                // later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // Indicators are repainted after connecting because getShuffleMode and getRepeatMode
            // can fall back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private AudioCacheControl cacheLoader;
    private AudioCacheService audioCacheService;

    /**
     * Runs after onStart binds the cache service; it points the service at the shared cache file,
     * merges the legacy per-activity file and then starts a cache sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // cacheFilename is the shared cache index; legacyCacheFilename is the older
            // per-activity file merged into it below.
            final String cacheFilename = "audio_cache.dat";
            final String legacyCacheFilename = "Audio556714_cache.dat";
            if (cacheFilename.length() > 0) {
                // If the service already has a map loaded for another file, that map is registered
                // and saved under its own name before switching, so its entries are kept; with no
                // current filename the switch passes true, and with no map at all it passes false.
                if (audioCacheService.cacheMap != null) {
                    if (!cacheFilename.equals(audioCacheService.currentFilename)) {
                        if (audioCacheService.currentFilename != null && audioCacheService.currentFilename.length() > 0) {
                            AudioCacheService.registerMap(audioCacheService.currentFilename, audioCacheService.cacheMap);
                            audioCacheService.saveCache(audioCacheService.currentFilename);
                            audioCacheService.setCurrentFile(cacheFilename, false);
                        } else {
                            audioCacheService.setCurrentFile(cacheFilename, true);
                        }
                    }
                } else {
                    audioCacheService.setCurrentFile(cacheFilename, false);
                }
            }
            // Merge the activity's own cache index into the shared one.
            if (legacyCacheFilename.length() > 0) {
                // The merge runs only when the legacy file is not flagged as missing and is not
                // itself the current file, so a file is never merged into itself; AudioCacheLoader
                // receives the MERGE_AND_DELETE flag with it.
                if (!AudioCacheService.isNotFound(audioCacheService, legacyCacheFilename)) {
                    if (!legacyCacheFilename.equals(audioCacheService.currentFilename)) {
                        Intent loadIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                        loadIntent.putExtra("com.cynelor.laguunguband.extra.FILENAME", legacyCacheFilename);
                        loadIntent.putExtra("com.cynelor.laguunguband.extra.MERGE_AND_DELETE", true);
                        audioCacheService.startService(loadIntent);
                    }
                }
            }
            // Sync starts only after the cache file is chosen, so CacheSyncTask reads records from
            // the right map.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag and cacheLoader are cleared here; audioCacheService keeps its last
            // reference.
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /**
     * The three receivers are non-null only while registered: onStart creates and registers each
     * one that is null, and onStop unregisters and nulls them.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Each tick flips the current-time label between visible and invisible to mark paused
     * playback; startBlinking schedules the runnable on the blinker's handler after its interval,
     * and stopBlinking removes it and leaves the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and moves the seek bar and time label. It reposts itself after
     * 1000 ms only while the service is playing and the seek bar exists, so pausing, stopping or
     * onStop nulling seekBar ends the loop; refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int seekPosition;
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                seekPosition = audioService.getCurrentPosition();
                // A position of -1 means the service has none to report, and the label shows 0:00
                // instead of formatting it.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Posting through the seek bar keeps every update on the UI thread.
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String[] activityClassNames;
        String activityClassName;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio556714_activity_title);

        // The music controls are inflated from a ViewStub; setInflatedId(View.NO_ID) leaves the
        // inflated root with the id from its own layout, and onToolbarSwatchReady later looks the
        // bar up as R.id.music_controls.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons flips their visibility
        // on every state change; the other buttons are only wired to onClick.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout manager is also kept in a field: savePlaybackState reads the first fully
        // visible row from it, and updateAdapter scrolls back to the saved row.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // If the activity index hasn't been initialized yet, initialize it.
        if (activityIndex == -1) {
            // Entries are class names relative to the package; for example "Audio556714" matches
            // "com.cynelor.laguunguband.Audio556714". activityIndex stays -1 when no entry
            // matches.
            activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
            activityClassName = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0, max = activityClassNames.length; i < max; i++) {
                if (activityClassName.equals(packagePrefix + activityClassNames[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        // fromStart turns true when the saved state holds an open track-info dialog or a pending
        // info fetch; the expandable-playlist load below then passes a maximum age of 0 instead of
        // a day.
        boolean fromStart = false;

        if (savedInstanceState != null) {
            // Bundle keys read here must match those written in onSaveInstanceState character for
            // character, including the LastBad7Html key.
            fromStart = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A null result means no info fetch was in flight when the state was saved, since
            // onSaveInstanceState writes this key only for a pending item.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                fromStart = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown right away, before the service connects; refreshPlaybackUi
            // later replaces it only if it is the no_track text or the title view has been reset.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restore the action bar progress indicator state.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The default -1 means no track starts on its own.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        startPlaybackPending = false;
        // While the playlist manager is busy loading or expanding, nothing is requested here; its
        // broadcast later delivers the playlist to PlaylistManagerReceiver.
        if (!Audio556714_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            // A non-expandable playlist is built synchronously from the four track string arrays
            // and shown at once; the expander's path must stay equal to the one in expandPlaylist.
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio556714/playlist_999586_636870_556714";
                expander.state = Playlist.PlaylistExpander.ExpanderState.FROM_RESOURCES;
                Resources resources = getResources();
                String[] trackFiles = resources.getStringArray(R.array.Audio556714_track_files);
                String[] trackTitles = resources.getStringArray(R.array.Audio556714_track_titles);
                String[] trackDescriptions = resources.getStringArray(R.array.Audio556714_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audio556714_track_types);
                expander.setTracks(trackFiles, trackTitles, trackDescriptions, trackTypes);
                // Current shuffle and repeat preferences are copied into the new playlist, so it
                // starts in the modes the indicators show.
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                updateAdapter();
            } else {
                // An expandable playlist is read from Audio556714_playlist.json by the manager,
                // with an age limit in the MAX_AGE_MILLISECS extra. On a normal start 86400000 ms,
                // that is 24 hours, is passed; when restoring into track info or a pending fetch
                // the limit is 0.
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !fromStart ? 86400000L : 0L);
            }
        } else {
            // On a fresh start both flags are computed now; on recreation the values read from the
            // bundle above are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            // The options menu usually does not exist yet at this point, so updateRefreshMenu only
            // sets startProgressWhenReady, and onCreateOptionsMenu shows the progress later.
            if (Audio556714_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad loads the banner into the same container again.
        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives icon colors from the toolbar theme; onToolbarSwatchReady may repaint them
        // with a swatch color later.
        applyColorTheme(-1);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio556714_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getStreamType(this);

        // The guard keeps onStart from stacking a second bind while one is connected or still
        // pending; the bind intent carries the START action and player type 0, and
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.cynelor.laguunguband.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cynelor.laguunguband.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started too, so downloads it runs outlive this screen. onStop
        // always releases this bind, so every start binds it again.
        Intent cacheIntent = new Intent("com.cynelor.laguunguband.AudioCache.action.START", null, this, AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Local broadcasts stay inside this process. Adding CATEGORY_DEFAULT does not exclude
        // intents sent without categories, because a filter matches when all of the intent's
        // categories are present in it.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cynelor.laguunguband.broadcast.STATE_CHANGED");
            filter.addAction("com.cynelor.laguunguband.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cynelor.laguunguband.broadcast.POSITION_CHANGED");
            filter.addAction("com.cynelor.laguunguband.broadcast.TRACK_CHANGED");
            filter.addAction("com.cynelor.laguunguband.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Ringtone results from SetRingtoneService arrive here; registration follows the same
        // create-once, remove-in-onStop pattern.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cynelor.laguunguband.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cynelor.laguunguband.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager results drive most playlist changes: loaded, not loaded, saved,
        // expanded and error broadcasts are all handled in PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cynelor.laguunguband.Audio556714.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cynelor.laguunguband.Audio556714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cynelor.laguunguband.Audio556714.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cynelor.laguunguband.Audio556714.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cynelor.laguunguband.Audio556714.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // If the service has not connected yet, this shows the idle state (no track, disabled seek
        // bar); onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    /**
     * -1 means the swatch supplied no color; the theme is still applied from backgroundColorTheme,
     * which applyColorTheme uses as the icon color unless it too is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int rgbColor, int backgroundColorTheme) {
        if (rgbColor != -1) {
            toolbarColor = rgbColor;
            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(backgroundColorTheme);
    }

    /**
     * requestCode is one of the action codes passed by ensureStoragePermission. A sound is set
     * only when the first result is granted; an empty grantResults array, as an interrupted
     * request produces, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Pending state is cleared for every request code, including ones forwarded to the base
        // class.
        pendingPermissionAction = -1;
        pendingPermissionArg = -1;
    }

    /**
     * From API 23 writing system settings is a special permission granted on a settings screen and
     * checked with Settings.System.canWrite; older versions grant it with the manifest, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and outside touches, which reach neither button.
     */
    private void showPermissionDialog(String messageText, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder confirmDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(messageText).setPositiveButton(android.R.string.ok, clickListener);
        confirmDialogBuilder.setNegativeButton(android.R.string.cancel, clickListener);
        confirmDialogBuilder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the action and position first, because the rationale dialog callback and
     * onRequestPermissionsResult read them later. It then shows a rationale before asking, asks
     * directly, or, when storage access is already granted, sets the sound at once.
     */
    private void ensureStoragePermission(final int action, final int arg) {
        pendingPermissionAction = action;
        pendingPermissionArg = arg;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionAction is passed as the request code,
                                        // so the result comes back keyed by the sound type.
                                        ActivityCompat.requestPermissions(Audio556714.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionAction);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionAction = -1;
                                        pendingPermissionArg = -1;
                                        break;
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionAction = -1;
                                pendingPermissionArg = -1;
                            }
                        });
            } else {
                // Request the permission directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        } else {
            // Permission has been granted, so the sound can be set right away.
            switch (action) {
                // Example: a long press on row 4 choosing the alarm entry arrives as action 3 with
                // arg 4 and ends in setRingtone(4, RingtoneManager.TYPE_ALARM).
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setRingtone(arg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtone(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM_SOUND:
                    setRingtone(arg, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionAction = -1;
            pendingPermissionArg = -1;
        }
    }

    /**
     * Checks run in order, and each failure shows a long toast and returns: external storage must
     * be mounted, a playlist must exist, the position must be a valid index, the track must not be
     * a live stream, and a ringtone needs a cellular radio. Only then is SetRingtoneService
     * started with the item, the playlist folder and the type; its outcome comes back as a local
     * broadcast.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.cynelor.laguunguband.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.cynelor.laguunguband.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.cynelor.laguunguband.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws
     * IllegalArgumentException, and this class passes only the three types handled.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResId);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays. The
     * expander here carries only path, modes and owner class, without tracks, and is handed over
     * through the manager's static current playlist; the manager reads the tracks by resource id,
     * saves to Audio556714_playlist.json afterwards and answers with PLAYLIST_EXPANDED or an ERROR
     * broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.cynelor.laguunguband.Audio556714.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio556714_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio556714/playlist_999586_636870_556714";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio556714_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.cynelor.laguunguband.PlaylistManager.extra.FILES_RES_ID", R.array.Audio556714_track_files);
        intent.putExtra("com.cynelor.laguunguband.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio556714_track_titles);
        intent.putExtra("com.cynelor.laguunguband.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio556714_track_descriptions);
        intent.putExtra("com.cynelor.laguunguband.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio556714_track_types);
        intent.putExtra("com.cynelor.laguunguband.PlaylistManager.extra.FILENAME", "Audio556714_playlist.json");
        intent.putExtra("com.cynelor.laguunguband.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the refresh progress now, or marks it for when the menu exists; PLAYLIST_EXPANDED
        // and ERROR_EXPANDING stop it.
        updateRefreshMenu();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written back on every stop, unless the manager is already
        // saving or expanding, so two writes of the same file do not overlap.
        if (playlistExpandable) {
            if (!Audio556714_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The sync task is cancelled before the cache bind goes away, since it reads
        // audioCacheService from a background thread.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind that has not connected yet, which is why serviceBindPending
        // is checked too.
        if (serviceBound || serviceBindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        // onStart always binds the cache service, so its bind is released here whether or not it
        // has connected yet.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        // Receivers are unregistered and nulled, so the next onStart registers fresh ones.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the view fields forces fresh lookups after restart; a null seekBar also makes
        // progressUpdater stop reposting on its next run.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Rebuilds the seek bar, time labels, title and buttons from the service. Only when the
     * service plays this playlist is the bar enabled and filled; otherwise everything is reset to
     * the idle state and the list redrawn, so no row stays marked as playing.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // With no track loaded the bar is enabled but left at 0 and no duration is set.
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was reset, no status exists yet or
                    // the status is the no_track text, so an error message or restored status
                    // otherwise stays on screen.
                    if (trackTitleView == null || statusText == null || statusText.equals(this.getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00; otherwise max and total time come from the same
                    // getDuration value, so progress and labels share its unit.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // progressUpdater takes over from here and keeps moving the bar while
                        // playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags seek, because progress set by code also calls
                                // this listener. The label follows the drag even if the service
                                // has switched to another playlist, while the seek itself is sent
                                // only for this playlist.
                                if (fromUser && audioService != null) {
                                    if (isPlayingPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(this.getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The check every UI path uses before trusting service state: both must exist and the
     * service's playlist must satisfy isSamePlaylist with this screen's playlist.
     */
    private boolean isPlayingPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }
        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A service playing some other playlist still shows the play button here, so tapping it
        // starts this playlist instead of pausing the other.
        playing = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is stored even when the title view cannot be found, so the text is saved and can
     * be shown once the view exists.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The running flag stops a second post while blinking is already scheduled; the first toggle
     * happens after blinker.interval.
     */
    private void startBlinking() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Removing the callbacks and forcing the label visible keeps a stopped blink from leaving the
     * time hidden.
     */
    private void stopBlinking() {
        if (blinker == null || currentTimeView == null) {
            return;
        }
        blinker.handler.removeCallbacks(blinker.runnable);
        blinker.running = false;
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Defaults to true when no TelephonyManager is available; PHONE_TYPE_NONE, reported by devices
     * without a cellular radio, makes it false. The ringtone menu entry and setRingtone both
     * depend on it.
     */
    private boolean hasCellularRadio() {
        boolean cellRadio = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            cellRadio = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return cellRadio;
    }

    /**
     * Builds the share line for an item: the title, then artist, album and year in parentheses
     * with only the parts present, then the URI for URL items. Example: title Song, artist Band,
     * album Live, no year, not a URL gives Song (Band, Live). With no title the URI stands alone,
     * and a null item leaves the text empty before it goes into the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // A URL item adds its address after one space, so the shared text points to the
                // stream.
                if (item.isUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                title = "";
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * colorTheme -1 derives the active color as the foreground color for the toolbar theme's
     * color; any other value is used directly. The inactive color comes from the theme color and
     * the active color, or equals the active color when the theme attribute is 0. Transport icons
     * and time labels get the active color; shuffle and repeat start with the inactive one until
     * their indicator methods repaint them.
     */
    private void applyColorTheme(int colorTheme) {
        if (colorTheme == -1) {
            int backgroundColorTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (backgroundColorTheme != 0) {
                int primaryColor = ThemeUtils.getThemeColor(this, backgroundColorTheme);
                activeIconColor = ThemeUtils.getForegroundColor(primaryColor);
            }
        } else {
            activeIconColor = colorTheme;
        }
        inactiveIconColor = activeIconColor;
        int backgroundColorTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (backgroundColorTheme != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemeColor(this, backgroundColorTheme),
                    activeIconColor);
        }

        ImageView playButtonIcon = findViewById(R.id.play);
        if (playButtonIcon != null) {
            // SRC_IN keeps the icon's shape and replaces its pixels with the given color.
            playButtonIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButtonIcon = findViewById(R.id.pause);
        if (pauseButtonIcon != null) {
            pauseButtonIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(activeIconColor);
        }

        TextView positionTextView = findViewById(R.id.time_current);
        if (positionTextView != null) {
            positionTextView.setTextColor(activeIconColor);
        }

        ImageView previousButtonIcon = findViewById(R.id.prev);
        if (previousButtonIcon != null) {
            previousButtonIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButtonIcon = findViewById(R.id.next);
        if (nextButtonIcon != null) {
            nextButtonIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButtonIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleButtonIcon != null) {
            shuffleButtonIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButtonIcon = findViewById(R.id.indicator_repeat);
        if (repeatButtonIcon != null) {
            repeatButtonIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView durationTextView = findViewById(R.id.time_total);
        if (durationTextView != null) {
            durationTextView.setTextColor(activeIconColor);
        }
    }

    /**
     * Sources in order: the REPEAT_MODE preference (OFF when unset), then the playlist, then the
     * service, then OFF. valueOf throws IllegalArgumentException if the stored text names no
     * constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getModePreferences();
        if (null != preferences) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getModePreferences();
        if (null != preferences) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Pushes one mode to the service, the local playlist, the indicator and the preferences file;
     * commit writes synchronously, so getRepeatMode reads the new value at once. A null or empty
     * text shows no toast, as the menu items rely on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The final setColorFilter after the switch sets the tint in every case, using the active
     * color for ONE_TRACK and ALL_TRACKS and the inactive one for OFF; ONE_TRACK is the only mode
     * with its own icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int repeatIconResId = 0;
        int repeatColor = inactiveIconColor;

        ImageView button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIconResId = R.drawable.ic_repeat_one_black_24dp;
                    repeatColor = activeIconColor;
                    break;
                case ALL_TRACKS:
                    repeatIconResId = R.drawable.ic_repeat_black_24dp;
                    button.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatColor = activeIconColor;
                    break;
                case OFF:
                default:
                    repeatIconResId = R.drawable.ic_repeat_black_24dp;
                    repeatColor = inactiveIconColor;
                    break;
            }
            button.setImageDrawable(getResources().getDrawable(repeatIconResId));
            button.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffle state is shown by color alone: SHUFFLE gets the active tint and keeps the drawable
     * already set, while SEQUENTIAL sets the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int shuffleColor = inactiveIconColor;

        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleColor = activeIconColor;
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = inactiveIconColor;
                    break;
            }
            button.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A named file rather than getPreferences, so the stored modes do not depend on this class
     * name, unlike the per-activity state written by savePlaybackState.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.cynelor.laguunguband.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Switching to SHUFFLE reshuffles the local playlist first. The service playlist then copies
     * the local shuffle order when its size matches the service's track count, or the service has
     * no tracks, so both list the same order; otherwise it shuffles on its own. Example: a local
     * order of 12 against 12 service tracks is copied, against 10 it is not.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean oldShuffleOrderRestored = false;
                if (playlist != null) {
                    Playlist oldPlaylist = playlist;
                    if (oldPlaylist != null && oldPlaylist.shuffleOrder != null) {
                        int nTracks = servicePlaylist.items == null ? 0 : servicePlaylist.items.size();
                        if (nTracks == 0 || oldPlaylist.shuffleOrder.size() == nTracks) {
                            servicePlaylist.shuffleOrder = new ArrayList<>(oldPlaylist.shuffleOrder);
                            oldShuffleOrderRestored = true;
                        }
                    }
                }
                if (!oldShuffleOrderRestored) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the one stored toast gets the new text with
     * setText and is shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Routes each button by view id to a service action sent with startService; the action strings
     * come from the service object, so play, pause and stop do nothing until it is bound.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this screen's playlist to the service and starts at the
                // playlist's current index, or 0 with no playlist, so it also switches the service
                // away from another playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.cynelor.laguunguband.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.cynelor.laguunguband.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause and stop carry no extras; the service acts on its current track.
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist the service moves; otherwise only the local
            // cursor moves and the rows are redrawn, without starting playback.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
            // back to OFF, each step with its own toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Keys written here must match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Track info data.
        if (pendingTrackInfoItem != null) {
            // Only a pending item is stored, so onCreate treats a non-null parcelable as a fetch
            // to restart.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is up; otherwise no offset is
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Action bar progress indicator.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Id 2 is the track-info dialog and id 3 the progress dialog shown while info loads; both go
     * through the managed showDialog, removeDialog and onPrepareDialog calls.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is replaced each time this dialog is created, and onPrepareDialog
                // fills it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo, so the dialog is not
                                // brought back after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the loader and removes the dialog, so the next
                        // showDialog(3) creates a fresh one and onPrepareDialog starts a new
                        // fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progress;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Runs on each showDialog. For id 2 it copies the stored fields into the view; for id 3 it
     * starts the loader for pendingTrackInfoItem, so opening the progress dialog is what triggers
     * the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Track info dialog is being shown.
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = null;

                // Set the title.
                text = trackInfoView.findViewById(R.id.title_text);
                // An empty title falls back to the track_has_no_title string; the sections below
                // instead hide their heading, separator line and text when their value is null or
                // empty.
                if (text != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    text.setText(title);
                }

                // Set the performing artist if there is one.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                text = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                // Set the album title if there is one.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                // Set the year if there is one.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                // Set the shoutcast info if there is any.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                // Set the description if there is one.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description has been laid out
                        // and the content has its height.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Getting track info as a separate thread.
            final AudioItem item = pendingTrackInfoItem;
            // Three sources: live streams use ShoutcastInfoLoader, assets open a file descriptor
            // for AssetTrackInfoLoader, and anything else uses RemoteTrackInfoLoader on the URI.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Record is an internet radio station, not an ordinary track.
                    String path = item.uri;
                    // A stream whose URL equals lastBadHtml, or a null URL, skips the fetch and
                    // shows the item's own data at once.
                    if (isNewHtml(path)) {
                        pendingTrackInfoItem = item;
                        TrackInfoLoader.TrackInfoLoaderListener listener = new TrackInfoLoader.TrackInfoLoaderListener() {

                            @Override
                            public void trackInfoLoaded(final TrackInfo info) {
                                // Loader callbacks post to the handler, so showTrackInfo is
                                // entered on the UI thread; a failure is shown as empty info,
                                // which still opens the dialog with the item's title and
                                // description.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, info);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void trackInfoLoadFailed(int errorType) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, TrackInfo.empty());
                                        }
                                    });
                                }
                            }
                        };

                        ShoutcastInfoLoader shoutcastLoader = new ShoutcastInfoLoader(listener);
                        trackInfoTask = shoutcastLoader;
                        shoutcastLoader.execute(new String[]{path});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;

                    TrackInfoLoader.TrackInfoLoaderListener listener = new TrackInfoLoader.TrackInfoLoaderListener() {

                        @Override
                        public void trackInfoLoaded(final TrackInfo info) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, info);
                                    }
                                });
                            }
                        }

                        @Override
                        public void trackInfoLoadFailed(int errorType) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, TrackInfo.empty());
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset()) {
                        // Track is a local asset file.
                        AssetTrackInfoLoader assetLoader = new AssetTrackInfoLoader(listener);
                        trackInfoTask = assetLoader;
                        try {
                            String path = item.uri;
                            String assetFilePath = playlist.folder;
                            // Asset paths are prefixed with the playlist folder when it is
                            // non-empty: folder music and URI a.mp3 open music/a.mp3.
                            if (assetFilePath != null && !"".equals(assetFilePath)) {
                                path = assetFilePath + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetLoader.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened the loader never runs; state is
                            // cleared and the dialog shows empty info.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, TrackInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Track is a remote audio file.
                        RemoteTrackInfoLoader remoteLoader = new RemoteTrackInfoLoader(listener);
                        trackInfoTask = remoteLoader;
                        String path = item.uri;
                        remoteLoader.execute(new String[]{path});
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed on the next loop rather
                // than left spinning.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    private boolean isNewHtml(String path) {
        return (path != null && !path.equals(lastBadHtml));
    }

    /**
     * Clears the fetch state, then on the UI thread closes the progress dialog, fills the dialog
     * fields and opens dialog 2. Info that is null or the TrackInfo.empty() instance, compared by
     * reference, keeps only the item title; otherwise the station's song title is added below a
     * blank line and status, listener counts and bitrate become the shoutcast text. Artist, album
     * and year are cleared, so those sections hide.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    if (info != null && info != TrackInfo.empty()) {
                        String newline = System.getProperty("line.separator");

                        // Append the song title reported by the station, if any.
                        if (info.getSongTitle().length() > 0) {
                            // Example: item title Station with song title Song becomes Station, a
                            // blank line, then Song.
                            trackInfoTitle = item.title + newline
                                    + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // info.online other than 0 picks the online string; each later line is
                        // joined with the system line separator.
                        shoutcast = getString(info.online != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline + getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners)
                                + newline + getString(R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + newline + getString(R.string.metadata_max_listeners,
                                info.maxListeners)
                                + newline + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description always comes from the playlist item, not from the loaded
                    // info.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * The refresh item is kept only when needRefreshAction is set; if progress was requested
     * before the menu existed, it is shown now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu items that match the modes from the preferences each time the menu opens,
     * so they agree with any change made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                int menuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = 0;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = submenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items. The shuffle items set handled to false after changing the
     * mode, so the base class still receives them; repeat items do the same only when no playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share: {
                String title = "";
                // Share text prefers what the service has loaded, whichever playlist it belongs
                // to, then this playlist's current item through describeTrack, then the screen
                // title found through activityIndex.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(this.getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        title = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                break;
            }
            case R.id.refresh:
                // The scroll row and current track are saved before the playlist is rebuilt.
                savePlaybackState();
                expandPlaylist();
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Context items carry the track position as item id and the action as group id, as added in
     * onPopulateContextMenu; an id of -1 goes to the base class. Groups 1 to 3 set sounds, 4
     * shares, 6 shows info, 11 downloads then plays, 12 downloads, 13 cancels a download, 14 and
     * 15 play, 16 pauses, 17 stops, 18 resets progress and 19 deletes a download.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int group = menuItem.getGroupId();
        Intent intent;
        switch (group) {
            case 1: {
                // Setting a sound needs two permissions in turn: write-settings first through the
                // settings screen, then storage through ensureStoragePermission, which sets the
                // sound. onActivityResult continues the chain after the settings screen.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                    }
                }
                return true;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                }
                return true;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(PERMISSION_REQUEST_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, position);
                    }
                }
                return true;
            }
            case 4: {
                if (shareMenuEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String listeningText = describeTrack(item);
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
            case 12:
                if (playlist == null) {
                    return true;
                }

                AudioItem item = playlist.getItem(position);
                if (item == null || !item.isCacheable() || item.type.isLiveStream()) {
                    return true;
                }

                // A bound cache service downloads directly; otherwise a DOWNLOAD intent with
                // AUTOPLAY false starts the service, creating it if needed.
                if (audioCacheService != null) {
                    audioCacheService.downloadItem(item.uri);
                    return true;
                } else {
                    intent = new Intent("com.cynelor.laguunguband.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.cynelor.laguunguband.extra.FROM_URI", item.uri);
                    intent.putExtra("com.cynelor.laguunguband.extra.AUTOPLAY", false);

                    startService(intent);
                    return true;
                }
            case 13:
                // Cancelling needs the bound service because its cache map gives the status; only
                // QUEUED or DOWNLOADING items are cancelled, through FileDownloader with a
                // timestamp and the current cache filename.
                if (playlist == null || audioCacheService == null) {
                    return true;
                }

                AudioItem downloadItem = playlist.getItem(position);
                if (downloadItem == null) {
                    return true;
                }
                AudioCacheService cache = audioCacheService;
                String audioUri = downloadItem.uri;
                if (cache.cacheMap == null || audioUri == null || audioUri.length() == 0) {
                    return true;
                }
                CacheItem.Status status = cache.cacheMap.getStatus(audioUri);
                if (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING) {
                    return true;
                }
                Intent cancelIntent = new Intent("com.cynelor.laguunguband.FileDownloader.action.CANCEL",
                        null, cache.getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.cynelor.laguunguband.extra.FROM_URI", audioUri);
                cancelIntent.putExtra("com.cynelor.laguunguband.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.cynelor.laguunguband.extra.AUDIO_CACHE_FILENAME", cache.currentFilename);
                cache.startService(cancelIntent);
                return true;
            case 16:
                if (audioService == null || playlist == null) {
                    return true;
                }

                // Pause and stop act only when the position is the service's current track on this
                // playlist; any other row is ignored.
                boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                if (isCurrent) {
                    audioService.playerType = 0;
                    audioService.setUseExternalPlayer(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                if (audioService == null || playlist == null) {
                    return true;
                }

                boolean stopCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                if (stopCurrent) {
                    audioService.playerType = 0;
                    audioService.setUseExternalPlayer(false);
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 18:
                if (audioService == null || playlist == null) {
                    return true;
                }
                boolean needRefresh = false;

                // For the current track the service seeks to 0 and stored progress is cleared; for
                // any other track only stored progress is cleared, which needs the cache service.
                // The rows are redrawn after a change.
                boolean resetCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                if (resetCurrent) {
                    audioService.playerType = 0;
                    audioService.setUseExternalPlayer(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                    }
                    needRefresh = true;
                } else {
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        needRefresh = true;
                    }
                }
                if (needRefresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;
            case 19:
                if (playlist == null) {
                    return true;
                }

                AudioItem deleteItem = playlist.getItem(position);
                if (deleteItem == null) {
                    return true;
                }

                if (audioCacheService != null) {
                    audioCacheService.deleteItem(deleteItem.uri);
                    return true;
                }

                intent = new Intent("com.cynelor.laguunguband.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.cynelor.laguunguband.extra.FROM_URI", deleteItem.uri);
                startService(intent);
                return true;
            case 14:
            case 15:
                // Play and resume both go through playTrack, which sends a play intent for that
                // index.
                playTrack(position);
                break;
            case 11:
                if (playlist == null) {
                    return true;
                }

                AudioItem playItem = playlist.getItem(position);
                // Only cacheable, non-stream items can download before playing; others fall
                // through to return true with nothing done.
                if (playItem != null && playItem.isCacheable() && !playItem.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from IdGenerator.next():
                    // PendingIntents that differ only in extras count as the same, and with flags
                    // 0 an existing one would be reused with its old extras.
                    int serviceRequestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String trackTitle = playItem.title;
                    Intent autoplayIntent = new Intent("com.cynelor.laguunguband.audio.action.PLAY", null,
                            this, AudioService.class);
                    autoplayIntent.putExtra("com.cynelor.laguunguband.extra.TRACK_INDEX", position);
                    autoplayIntent.putExtra("com.cynelor.laguunguband.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        autoplayIntent.putExtra("com.cynelor.laguunguband.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    autoplayIntent.putExtra("com.cynelor.laguunguband.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio556714_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        autoplayIntent.putExtra("com.cynelor.laguunguband.extra.TITLE", trackTitle);
                    }
                    // The play intent carries a second PendingIntent that loads the playlist file,
                    // so whoever fires the autoplay intent later can reload this playlist by
                    // itself.
                    Intent playlistLoadIntent = Audio556714_PlaylistManager.createLoadIntent(
                            this,
                            "Audio556714_playlist.json");
                    int requestCode = IdGenerator.next();
                    PendingIntent pendingPlaylistLoadIntent = PendingIntent.getService(
                            this, requestCode, playlistLoadIntent, 0);
                    autoplayIntent.putExtra(
                            "com.cynelor.laguunguband.extra.PLAYLIST_LOAD_INTENT",
                            pendingPlaylistLoadIntent);
                    PendingIntent autoplayPendingIntent = PendingIntent.getService(
                            this,
                            serviceRequestCode,
                            autoplayIntent,
                            0);
                    // The autoplay intent is handed to the download; without a bound cache service
                    // the same request goes as a DOWNLOAD intent with AUTOPLAY set.
                    if (autoplayPendingIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.download(
                                    playItem.uri,
                                    false,
                                    true,
                                    autoplayPendingIntent);
                        } else {
                            intent = new Intent("com.cynelor.laguunguband.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cynelor.laguunguband.extra.FROM_URI", playItem.uri);
                            intent.putExtra("com.cynelor.laguunguband.extra.AUTOPLAY", true);
                            intent.putExtra("com.cynelor.laguunguband.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    break;
                }
                return true;
            case 6:
                if (playlist != null) {
                    AudioItem trackInfoItem = playlist.getItem(position);
                    if (trackInfoItem != null) {
                        // The item is stored first because onPrepareDialog(3) reads it to start
                        // the fetch.
                        pendingTrackInfoItem = trackInfoItem;
                        showDialog(3);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Only expandable playlists are refreshed on return: an EXPANDED status expands again and a
     * SAVED one reloads the file with the 24-hour age limit; other statuses leave the playlist as
     * it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio556714_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll row and current track are saved on every pause, so a refresh or a return finds
        // them.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        // The loader is cancelled and its pending item dropped as the activity is destroyed;
        // audioService is cleared as well.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the first fully visible row, or 0 when none is (for example an empty list), together
     * with the playlist's player state by enum name and its current index.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        // These are the per-activity preferences, not the shared file from getModePreferences.
        // updateAdapter reads listIndex back from here.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Opens the system screen where the user grants write-settings to this package; the answer
     * arrives in onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int action, final int arg) {
        pendingPermissionAction = action;
        pendingPermissionArg = arg;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent requestIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings entry for this app rather
                                // than the general list.
                                requestIntent.setData(Uri.parse("package:com.cynelor.laguunguband"));
                                startActivityForResult(requestIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionAction = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionAction = -1;
                        pendingPermissionArg = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The permission is read again with canWriteSettings rather than from resultCode. If
        // granted and an action is pending, the storage step follows; otherwise pending state is
        // cleared.
        if (requestCode == REQUEST_WRITE_SETTINGS) {

            if (canWriteSettings()) {
                if (pendingPermissionAction != -1 && pendingPermissionArg != -1) {
                    ensureStoragePermission(pendingPermissionAction, pendingPermissionArg);
                }
            } else {
                pendingPermissionAction = -1;
                pendingPermissionArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Collapses the refresh item's action view and drops any waiting progress request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Shows refresh progress by expanding the item's action view, or remembers the request in
     * startProgressWhenReady when the menu has not been created.
     */
    private void updateRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    /**
     * Builds the long-press menu for one row, using the row position as item id and the action
     * code as group id so onContextItemSelected can tell them apart. Entries depend on the cache
     * status and on whether the row is the service's current track.
     */
    @Override
    public final void onPopulateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasCellularRadio()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // Groups 11 to 19 are offered where onContextItemSelected acts on them.
        CacheItem.Status status = audioCacheService != null && audioCacheService.cacheMap != null
                ? audioCacheService.cacheMap.getStatus(item.uri) : CacheItem.Status.NONE;
        // Example: a cacheable item neither cached nor queued gets download-and-play and download;
        // a queued or downloading one gets only cancel.
        boolean downloading = status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
        boolean cached = audioCacheService != null && audioCacheService.isItemCached(item.uri);
        if (item.isCacheable() && !cached && !downloading) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // The current playing row offers pause and stop; the current paused row offers resume and
        // stop; any other row gets play.
        boolean current = isPlayingPlaylist() && playlist.isCurrentIndex(position);
        boolean playing = current && audioService.isPlaying();
        boolean paused = current && audioService.isPaused();
        if (paused) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        } else if (!playing) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (playing || paused) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        if (audioService != null) {
            // Reset progress is offered whenever the service is bound, for any row.
            menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
        }
        if (cached) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Runs CacheSyncTask over the current playlist, once the cache service is connected and again
     * whenever a loaded or expanded playlist arrives.
     */
    private void startCacheSync() {
        // The previous task is cancelled first, so only one sync writes cache records at a time;
        // doInBackground checks isCancelled between items.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The activity must be set before execute because doInBackground reads every field through
        // it.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Shows the current playlist in the list: starts a cache sync when the cache is bound, creates
     * the adapter once and afterwards only swaps its playlist, then scrolls to the row saved by
     * savePlaybackState.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (audioCacheService != null) {
            startCacheSync();
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Pending autoplay waits here until both playlist and service exist.
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Autoplay starts only when the service is stopped, or paused on another playlist, so
            // a track already playing, or paused on this playlist, is not interrupted.
            // autoPlayTrack is cleared either way; startPlaybackPending is cleared after any
            // attempt.
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (startPlaybackPending) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        startPlaybackPending = false;
    }

    /**
     * Moves the local cursor first, so the row highlight changes even without a service. The item
     * is read from the adapter's playlist, which updateAdapter keeps equal to playlist; without it
     * or a service nothing is sent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null && adapter.playlist != null) {
            item = adapter.playlist.getItem(position);
        }
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
        audioService.setUseExternalPlayer(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.cynelor.laguunguband.extra.TRACK_INDEX", position);
        startService(intent);
        // Nulling the title view lets refreshPlaybackUi replace the title with the service's
        // now-playing text.
        trackTitleView = null;
        // When not yet bound, the play intent is also used to bind, and onServiceConnected
        // refreshes the UI; otherwise the refresh happens now.
        if (!serviceBound) {
            serviceBindPending = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Asks the manager to read Audio556714_playlist.json with the given age limit; it answers with
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist from
     * resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.cynelor.laguunguband.Audio556714.PlaylistManager.action.LOAD",
                null,
                this,
                Audio556714_PlaylistManager.class);
        intent.putExtra("com.cynelor.laguunguband.PlaylistManager.extra.FILENAME", "Audio556714_playlist.json");
        intent.putExtra("com.cynelor.laguunguband.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist object is handed over through the manager's static current playlist, and only
     * the filename goes in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.cynelor.laguunguband.Audio556714.PlaylistManager.action.SAVE",
                null,
                this,
                Audio556714_PlaylistManager.class);
        intent.putExtra("com.cynelor.laguunguband.PlaylistManager.extra.FILENAME", "Audio556714_playlist.json");
        Audio556714_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies playlist manager results. Loaded and expanded playlists replace the field, take the
     * modes from the preferences rather than those stored in the file, are synced with the service
     * and shown; a missing file triggers an expansion, and only an expansion error stops the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isSyncedPlaying = false;
            // isSyncedPlaying is decided against the old playlist, before it is replaced: true
            // when the service has no playlist or plays one matching it.
            if ("com.cynelor.laguunguband.Audio556714.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isSyncedPlaying = true;
                }

                // Playlist was loaded successfully from a file.
                Playlist.RepeatMode expectedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode expectedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio556714_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = expectedRepeatMode;
                    playlist.shuffleMode = expectedShuffleMode;
                    syncPlaylistWithService();
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back so the preference modes just applied are
                    // stored with it.
                    savePlaylist();
                    if (isSyncedPlaying) {
                        // The service gets the new object only when it held no playlist or the
                        // matching one, so playback of another playlist continues untouched.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.State playerState = audioService.getPlayerState();
                        if (playerState == AudioService.State.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.cynelor.laguunguband.Audio556714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable file, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.cynelor.laguunguband.Audio556714.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isSyncedPlaying = true;
                }
                Playlist.RepeatMode expectedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode expectedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio556714_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = expectedRepeatMode;
                    playlist.shuffleMode = expectedShuffleMode;
                    // No save follows here, since expandPlaylist asked the manager to save after
                    // expanding.
                    syncPlaylistWithService();
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isSyncedPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Progress stops even when the manager delivered no playlist.
                stopRefreshAnimation();
            } else if ("com.cynelor.laguunguband.Audio556714.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.cynelor.laguunguband.Audio556714.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.cynelor.laguunguband.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws IllegalArgumentException if the status extra names no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                        default:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Carries the service's playback position into the newly loaded playlist and then hands it to
     * the service. Two playlists count as identical when they are the same object or when their
     * metadata, items and shuffle order all compare equal; then no index search is needed.
     */
    private void syncPlaylistWithService() {
        if (audioService == null || playlist == null) {
            return;
        }
        Playlist loadedPlaylist = playlist;
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.beginSync();
            boolean sameOrder = loadedPlaylist == servicePlaylist;
            if (!sameOrder) {
                if (ObjectUtils.equal(servicePlaylist.name, loadedPlaylist.name)
                        && ObjectUtils.equal(servicePlaylist.id, loadedPlaylist.id)
                        && ObjectUtils.equal(servicePlaylist.label, loadedPlaylist.label)
                        && ObjectUtils.equal(servicePlaylist.folder, loadedPlaylist.folder)
                        && ObjectUtils.equal(servicePlaylist.shuffleMode, loadedPlaylist.shuffleMode)
                        && ObjectUtils.equal(servicePlaylist.origin, loadedPlaylist.origin)
                        && ObjectUtils.equal(servicePlaylist.repeatMode, loadedPlaylist.repeatMode)
                        && ObjectUtils.equal(servicePlaylist.ownerClass, loadedPlaylist.ownerClass)) {
                    if (ObjectUtils.equal(servicePlaylist.items, loadedPlaylist.items)) {
                        if (ObjectUtils.equal(servicePlaylist.shuffleOrder, loadedPlaylist.shuffleOrder)) {
                            sameOrder = true;
                        }
                    }
                }
            }
            if (!sameOrder) {
                // A playlist that is not the same one is kept out of the service entirely; this
                // return also skips the setPlaylist at the end.
                if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                    return;
                }
                // Find the service's current track in the loaded playlist.
                int trackIndex = servicePlaylist.getCurrentIndex();
                // The service's own index is kept when it still points at the item being played;
                // otherwise the item is searched in the loaded playlist, first by equals, then by
                // URI ignoring case. Example: service index 3 whose playing item is found at 5 in
                // the loaded list sets index 5.
                if (trackIndex == -1
                        || !AudioItem.isSameItem(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        trackIndex = findTrackIndex(audioItem, loadedPlaylist);
                        if (trackIndex == -1) {
                            trackIndex = findTrackIndexByPath(audioItem, loadedPlaylist);
                        }
                    } else {
                        trackIndex = -1;
                    }
                }
                // An index that is -1 or out of range leaves the loaded playlist's current index
                // unchanged.
                if (loadedPlaylist.isValidIndex(trackIndex)) {
                    loadedPlaylist.setCurrentIndex(trackIndex);
                }
            }
            // The player state is copied, so the loaded playlist reports the same state as the
            // service.
            loadedPlaylist.playerState = audioService.getPlayerState();
        }
        audioService.setPlaylist(loadedPlaylist);
        audioService.playerType = 0;
    }

    /**
     * Linear search by AudioItem.equals; -1 when nothing matches or the list or item is null.
     */
    private int findTrackIndex(AudioItem audioItem, Playlist list) {
        if (list != null && audioItem != null && list.items != null) {
            int count = list.items.size();
            for (int i = 0; i < count; i++) {
                if (audioItem.equals(list.items.get(i))) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Fallback search by URI ignoring case; the caller passes a non-null item, since the URI is
     * read before any null check.
     */
    private int findTrackIndexByPath(AudioItem audioItem, Playlist list) {
        String path = audioItem.uri;
        if (list != null && path != null && list.items != null) {
            int count = list.items.size();
            for (int i = 0; i < count; i++) {
                if (path.equalsIgnoreCase(list.items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cynelor.laguunguband.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.cynelor.laguunguband.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Every playback broadcast is ignored unless the service plays this screen's playlist, so
     * another playlist's events never change this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.cynelor.laguunguband.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.cynelor.laguunguband.extra.STATE");
                // valueOf throws if the state extra names no constant. Each state sets buttons,
                // blinking, bar and title, and the rows are redrawn afterwards so the playing row
                // is marked.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is cleared unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // The pause button appears while preparing, before playback starts.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // A full refresh here also sets the duration and restarts progressUpdater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cynelor.laguunguband.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.cynelor.laguunguband.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.cynelor.laguunguband.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.cynelor.laguunguband.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track; while stopped, an existing status
                // other than no_track stays.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.State.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Don't replace the current status text while playback is stopped.
                    nowPlayingText = statusText;
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.cynelor.laguunguband.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.cynelor.laguunguband.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.cynelor.laguunguband.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache records for the playlist with files on storage and with current playback.
     * It runs off the UI thread, reads all state through activity and returns whether any record
     * changed; onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio556714 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] stack) {
            boolean modified = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // Read-only media still counts as mounted, since only file existence is checked.
                boolean isMounted = Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                // Queued items are sent to download below only while CellularState reports a
                // connection.
                boolean isOnCellularDataNetwork = CellularState.isConnected();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item, so no row matches as current.
                    AudioItem playingPlaylistItem = (isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = false;
                            if (playingPlaylistItem != null && item.uri != null && playingPlaylistItem.uri != null) {
                                // Both URIs are normalized before a case-insensitive compare, so
                                // URIs that differ only in letter case or in what normalizeUri
                                // changes still match.
                                isCurrent = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(playingPlaylistItem.uri));
                            }
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Kept records lose the keep flag when their file is gone or
                                // storage is unmounted.
                                if (cacheItem.keep) {
                                    // Keepers should keep the file.
                                    boolean deleteFile = true;
                                    if (isMounted) {
                                        boolean fileExists = false;
                                        if (activity.audioCacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = activity.audioCacheService.getItemPath(uri);
                                            File file = new File(filePath);
                                            fileExists = file.exists();
                                        }
                                        deleteFile = !fileExists;
                                    }
                                    if (deleteFile) {
                                        // Couldn't find the local file. Clear the keeper flag.
                                        activity.audioCacheService.setItemKeep(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // Found a downloaded "non-keeper".
                                    if (isMounted) {
                                        // If the file exists, turn the non-keeper into a keeper.
                                        boolean fileExists = false;
                                        // Downloaded records become kept when their file exists;
                                        // when it is gone, or storage is unmounted, the record
                                        // drops to NONE. Either way the list is marked modified.
                                        if (activity.audioCacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = activity.audioCacheService.getItemPath(uri);
                                            File file = new File(filePath);
                                            fileExists = file.exists();
                                        }
                                        if (fileExists) {
                                            activity.audioCacheService.setItemKeep(uri, true);
                                        } else {
                                            // If the file doesn't exist, clear the cache record of the "non-keeper".
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                        }
                                    } else {
                                        // The storage isn't mounted, so the file can't be reached.
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    modified = true;
                                }
                                // The status is read from the record fetched before the changes
                                // above.
                                CacheItem.Status status = cacheItem.status;
                                if (isOnCellularDataNetwork && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.downloadItem(item.uri);
                                        }
                                    }
                                } else if (status == CacheItem.Status.PLAYING
                                        || status == CacheItem.Status.STREAMING) {
                                    // A record left as PLAYING or STREAMING for a track that is
                                    // not current is set to STOPPED.
                                    if (!isPlayingPlaylist || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            if (isPlayingPlaylist && isCurrent) {
                                // Sync the currently playing item's status with the playback state.
                                if (activity.audioService.isPlaying()) {
                                    // The current item's record mirrors the service: STREAMING or
                                    // PLAYING while playing, PAUSED while paused; a stopped
                                    // service leaves it unchanged.
                                    activity.audioCacheService.setItemStatus(uri,
                                            activity.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run, since current-track and
                    // status handling need the service.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.keep) {
                                    // Keepers should keep the file.
                                    boolean deleteFile = true;
                                    if (isMounted) {
                                        boolean fileExists = false;
                                        if (activity.audioCacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = activity.audioCacheService.getItemPath(uri);
                                            File file = new File(filePath);
                                            fileExists = file.exists();
                                        }
                                        deleteFile = !fileExists;
                                    }
                                    if (deleteFile) {
                                        // Couldn't find the local file. Clear the keeper flag.
                                        activity.audioCacheService.setItemKeep(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // Found a downloaded "non-keeper".
                                    if (isMounted) {
                                        // If the file exists, turn the non-keeper into a keeper.
                                        boolean fileExists = false;
                                        if (activity.audioCacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = activity.audioCacheService.getItemPath(uri);
                                            File file = new File(filePath);
                                            fileExists = file.exists();
                                        }
                                        if (fileExists) {
                                            activity.audioCacheService.setItemKeep(uri, true);
                                        } else {
                                            // If the file doesn't exist, clear the cache record of the "non-keeper".
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                        }
                                    } else {
                                        // The storage isn't mounted, so the file can't be reached.
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(modified);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            // Rows are redrawn only for a task that was not cancelled and changed something.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

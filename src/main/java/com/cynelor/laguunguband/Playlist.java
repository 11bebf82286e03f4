package com.cynelor.laguunguband;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of one screen with the play cursor and the shuffle and repeat modes. Built from the
 * resource arrays by PlaylistExpander, kept as JSON text by PlaylistLoader.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC }

    /** AUTOMATIC is the advance at the end of a track, MANUAL a user's next. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /** Held while a save reads a playlist's fields on the manager's worker thread. */
    private static final Object SYNC_LOCK = new Object();
    private static final Random RANDOM = new Random();

    public String id;
    public String name;
    public String label;
    public String folder;
    public String origin;
    public String ownerClass;
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;
    public int currentIndex = -1;
    public boolean shuffle;
    public boolean repeat;
    /** Playback position in ms. */
    public int position;

    private Playlist() {
    }

    /** Builds the playlist from the file the loader read. */
    Playlist(PlaylistLoader loader, Context context) throws IOException {
        JSONObject json = loader.json;
        try {
            id = string(json, "id");
            name = string(json, "name");
            label = string(json, "label");
            folder = string(json, "folder");
            origin = string(json, "origin");
            ownerClass = string(json, "ownerClass");
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"),
                        AudioItem.Type.valueOf(o.getString("type")));
                item.artist = string(o, "artist");
                item.album = string(o, "album");
                item.year = string(o, "year");
                items.add(item);
            }
            JSONArray order = json.getJSONArray("shuffleOrder");
            for (int i = 0; i < order.length(); i++) {
                shuffleOrder.add(order.getInt(i));
            }
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            currentIndex = json.getInt("currentIndex");
            position = json.getInt("position");
            shuffle = json.getBoolean("shuffle");
            repeat = json.getBoolean("repeat");
        } catch (JSONException e) {
            throw new IOException("Bad playlist file", e);
        }
    }

    private static String string(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    private JSONObject toJson(long savedAtMillis) throws JSONException {
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("type", item.type.name())
                    .put("artist", item.artist).put("album", item.album).put("year", item.year));
        }
        return new JSONObject().put("savedAtMillis", savedAtMillis).put("id", id).put("name", name)
                .put("label", label).put("folder", folder).put("origin", origin).put("ownerClass", ownerClass)
                .put("items", array).put("shuffleOrder", new JSONArray(shuffleOrder))
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("currentIndex", currentIndex).put("position", position)
                .put("shuffle", shuffle).put("repeat", repeat);
    }

    /**
     * The shipped list is expandable (loaded, saved and refreshed through
     * Audio556714_PlaylistManager) when any track is not bundled: remote files and streams may
     * change. An all-asset list is built straight from the resource arrays.
     */
    public static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio556714_track_types)) {
            if (parseType(type) != AudioItem.Type.ASSET) {
                return true;
            }
        }
        return false;
    }

    /** Waits for a save that is reading a playlist, so the sync that follows sees whole fields. */
    public static void beginSync() {
        synchronized (SYNC_LOCK) {
        }
    }

    private static AudioItem.Type parseType(String type) {
        return AudioItem.Type.valueOf(type.trim().toUpperCase(Locale.US));
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return currentIndex == index;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /**
     * A new random order over all items. The current track goes first, so a pass from it plays
     * every track before the order wraps.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, RANDOM);
        if (order.remove(Integer.valueOf(currentIndex))) {
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /**
     * ONE_TRACK keeps the track at the end of it (AUTOMATIC) only; a MANUAL next moves on. At the
     * end of the list ALL_TRACKS wraps, otherwise false is returned and the index is unchanged.
     */
    public boolean next(AdvanceType type) {
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        return step(1);
    }

    public boolean previous() {
        return step(-1);
    }

    /** Moves along the play order: shuffleOrder in SHUFFLE mode, else the item order. */
    private boolean step(int delta) {
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        int count = items.size();
        if (count == 0) {
            return false;
        }
        int at = shuffled ? shuffleOrder.indexOf(currentIndex) : (isValidIndex(currentIndex) ? currentIndex : -1);
        int to = at < 0 ? 0 : at + delta;
        if (to < 0 || to >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            to = (to + count) % count;
        }
        currentIndex = shuffled ? shuffleOrder.get(to) : to;
        return true;
    }

    /** Reads and writes the saved playlist file (JSON text in the app's files dir). */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, COMPLETED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        public long savedAtMillis;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** A file that is not a saved playlist leaves the loader FAILED. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[4096];
                int n;
                while (!isCancelled() && (n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                savedAtMillis = json.getLong("savedAtMillis");
                state = LoaderState.COMPLETED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            }
        }

        public void write(DataOutputStream out) throws IOException {
            savedAtMillis = System.currentTimeMillis();
            String text;
            synchronized (SYNC_LOCK) {
                try {
                    text = playlist.toJson(savedAtMillis).toString();
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
            out.write(text.getBytes("UTF-8"));
        }
    }

    /** Builds a playlist from the track arrays (file, title, description, type per track). */
    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, FROM_RESOURCES, COMPLETED, CANCELLED }

        /** The asset folder of the playlist; bundled tracks are read at path + "/" + file. */
        public String path;
        public volatile ExpanderState state = ExpanderState.PENDING;
        public LoadMode loadMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String activityClassName;
        public int currentIndex;
        public boolean shuffle;
        public boolean repeat;
        public int position;
        private String id;
        private String name;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(Context context) {
            name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        /** Re-expands an existing playlist, keeping its id. */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            addTracks(files, titles, descriptions, types);
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], parseType(types[i])));
            }
            return this;
        }

        /**
         * Without a given id, the id comes from the screen class and folder, so the same playlist
         * keeps its id across screen restarts. Unset modes follow the shuffle and repeat flags.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id != null ? id : activityClassName + ":" + path;
            playlist.name = name;
            playlist.label = name;
            playlist.folder = path;
            playlist.origin = state == ExpanderState.FROM_RESOURCES ? "resources" : "expanded";
            playlist.ownerClass = activityClassName;
            playlist.items.addAll(items);
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : (shuffle ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL);
            playlist.repeatMode = repeatMode != null ? repeatMode : (repeat ? RepeatMode.ALL_TRACKS : RepeatMode.OFF);
            playlist.shuffle = playlist.shuffleMode == ShuffleMode.SHUFFLE;
            playlist.repeat = playlist.repeatMode != RepeatMode.OFF;
            playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex : (items.isEmpty() ? -1 : 0);
            playlist.position = position;
            playlist.shuffle();
            if (state != ExpanderState.CANCELLED) {
                state = ExpanderState.COMPLETED;
            }
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}

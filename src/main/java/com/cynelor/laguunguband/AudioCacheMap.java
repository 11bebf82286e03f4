/*
 * Holds one CacheItem per remote uri in a concurrent map and serialises the whole map to and from
 * a data stream. Setters create a record on first use, while getters fall back to empty, "" or
 * NONE values and never add one. A status change is reported to the StatusListener. The static
 * context must be set before generatePath or getDirectory is called.
 */
package com.cynelor.laguunguband;

import android.content.Context;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Cache records keyed by the remote uri.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean status);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The app context, for the cache directory and CellularState. Set by AudioCacheService.onCreate.
     */
    static Context context;

    StatusListener statusListener;
    DeleteListener deleteListener;
    /**
     * ConcurrentHashMap rejects null keys, so find returns null for a null key, while the setters
     * need a non-null key.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    static void init(Context c) {
        context = c.getApplicationContext();
    }

    private CacheItem find(String key) {
        return key == null ? null : items.get(key);
    }

    /**
     * Every setter goes through this get-or-create step, so setting any field of an unknown key
     * adds a default record.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item = obtain(key);
        // Only a real change is reported, so setting the same status twice fires the listener
        // once.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    /**
     * Takes in the other map's records; the other map is the newer one (the map in use), so its
     * record wins for a key both hold.
     */
    public void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }

    public boolean isCached(String key) {
        CacheItem item = find(key);
        // The keep flag, not the status, decides whether a key counts as cached.
        return item != null && item.keep;
    }

    public void setCached(String key, boolean cached) {
        obtain(key).keep = cached;
    }

    public String getPath(String key) {
        CacheItem item = find(key);
        return item == null || item.fileName == null ? "" : item.fileName;
    }

    public void setPath(String key, String path) {
        obtain(key).fileName = path;
    }

    /**
     * A path in the cache directory named after the uri's last segment, numbered so that no
     * existing file is overwritten.
     */
    public String generatePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that only starts with a dot whole, with no extension.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        String directory = getDirectory();
        File f = new File(directory, name);
        for (int n = 1; f.exists(); n++) {
            f = new File(directory, base + "-" + n + ext);
        }
        return f.getAbsolutePath();
    }

    public String getDirectory() {
        // Falls back to internal files when external app storage is not available.
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, "audio_cache").getAbsolutePath();
    }

    public boolean contains(String key) {
        return find(key) != null;
    }

    public CacheItem getItem(String key) {
        CacheItem item = find(key);
        // An unknown key gets a fresh empty item that is not stored in the map.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        CacheItem item = find(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    void write(DataOutputStream out) throws IOException {
        // A snapshot keeps the count written equal to the number of records written, even if
        // another thread changes the map meanwhile.
        Map<String, CacheItem> copy = new HashMap<>(items);
        out.writeInt(copy.size());
        for (Map.Entry<String, CacheItem> e : copy.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeBoolean(item.keep);
            // A null file name is written as "", so after a read getPath returns "" in both cases.
            out.writeUTF(item.fileName == null ? "" : item.fileName);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    void read(DataInputStream in) throws IOException {
        // Each record is key, keep, file name, status name and progress, in the order write uses.
        // Records are added to those already held, and a duplicate key replaces the older record.
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            item.keep = in.readBoolean();
            item.fileName = in.readUTF();
            // valueOf throws IllegalArgumentException for an unknown name; AudioCacheLoader
            // reports that as ERROR.
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.progress = in.readInt();
            items.put(key, item);
        }
    }
}

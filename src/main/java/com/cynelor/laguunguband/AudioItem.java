/*
 * Describes one playlist entry and carries it between components as a Parcelable. Its type decides
 * how AudioService opens it, and the helpers tell URLs, assets and cacheable items apart. There
 * are two kinds of sameness: equals compares uri, title, description and type exactly, while
 * isSameItem compares only normalised uris.
 */
package com.cynelor.laguunguband;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a bundled asset (uri relative to the playlist folder), a remote file
 * or a live stream (uri is a URL).
 */
public class AudioItem implements Parcelable {
    public enum Type {
        ASSET, REMOTE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String title;
    public String description;
    public String uri;
    /**
     * The constructor does not set artist, album or year, and they take no part in equals or
     * hashCode, but they are parcelled.
     */
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.ASSET);
    }

    public boolean isUrl() {
        String lower = uri == null ? "" : uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isCacheable() {
        // A live stream is never cached even when its uri is a URL, and a non-URL uri never is.
        return isUrl() && !type.isLiveStream();
    }

    /** Same track source: the uris match once normalized, ignoring case. */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // Two nulls count as the same item, but a null and an item do not.
            return a == b;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /** Trimmed and percent-decoded, so "a%20b.wav" and "a b.wav " compare equal; null gives "". */
    public static String normalizeUri(String uri) {
        return uri == null ? "" : Uri.decode(uri.trim());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields as equals, so equal items hash alike.
        return java.util.Arrays.hashCode(new Object[]{uri, title, description, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type travels by name and is restored with valueOf, and CREATOR reads the fields in
        // the same order they are written here.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            AudioItem item = new AudioItem(uri, title, description, Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

package com.torvalin.Sholawatmuhammadhadiassegaf;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset (a path in the playlist's asset folder), a local file,
 * or a remote address.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track, as named in the track types resource array.
     */
    public enum Type {
        /**
         * Parcels carry the constant's name and read it back with valueOf, where an unknown name
         * throws IllegalArgumentException.
         */
        FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * empty() returns this one shared instance. Its fields are public and mutable, so writing to
     * it changes every caller's empty item.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String title;
    public String description;
    public String uri;
    public String artist = "";
    public String album = "";
    public String year = "";
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null type becomes FILE.
        this.type = type != null ? type : Type.FILE;
    }

    protected AudioItem(Parcel in) {
        // The read order must match writeToParcel: uri, title, description, type, then artist,
        // album, year.
        this(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
        artist = in.readString();
        album = in.readString();
        year = in.readString();
    }

    /**
     * An asset's address is a path relative to the playlist folder, with no scheme.
     */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.startsWith("/") && !uri.contains(":");
    }

    public boolean hasRemoteUri() {
        String lower = uri != null ? uri.toLowerCase() : "";
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Only remote files can be downloaded into the cache.
     */
    public boolean canCache() {
        return hasRemoteUri();
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        return ObjectUtils.areEqual(a, b);
    }

    /**
     * Trim an address and drop a trailing slash, so that spellings of one address compare equal.
     */
    public static String normalizeUri(String uri) {
        String result = uri.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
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
        return ObjectUtils.areEqual(uri, other.uri) && ObjectUtils.areEqual(title, other.title)
            && ObjectUtils.areEqual(description, other.description) && type == other.type
            && ObjectUtils.areEqual(artist, other.artist) && ObjectUtils.areEqual(album, other.album)
            && ObjectUtils.areEqual(year, other.year);
    }

    @Override
    public int hashCode() {
        // The hash uses only uri. Equal items have equal uris, so this agrees with equals.
        return uri != null ? uri.hashCode() : 0;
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
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

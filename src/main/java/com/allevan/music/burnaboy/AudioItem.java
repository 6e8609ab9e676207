package com.allevan.music.burnaboy;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a bundled asset's name relative to the playlist's asset
 * folder, an absolute file path, or an http(s) URL.
 */
public class AudioItem implements Parcelable {

    /** The words of the track types array. */
    public enum Type {
        AUDIO, STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** "audio", "stream" or "podcast"; anything else is a plain audio file. */
        static Type fromName(String name) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name != null ? name.trim() : "")) {
                    return type;
                }
            }
            return AUDIO;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.AUDIO);
    }

    public boolean isRemote() {
        String lower = uri != null ? uri.trim().toLowerCase(java.util.Locale.US) : "";
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean hasWebUri() {
        return isRemote();
    }

    /** A relative name: neither a URL nor an absolute path. */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.startsWith("/") && !uri.contains("://");
    }

    /** The uri trimmed, without a trailing slash; "" for null. */
    public static String normalizeUri(String uri) {
        String normalized = uri != null ? uri.trim() : "";
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /** The same track: both null, or uris equal after normalizeUri, ignoring case. */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return normalizeUri(uri).equals(normalizeUri(other.uri)) && type == other.type
                && ObjectUtils.equal(title, other.title) && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        return normalizeUri(uri).hashCode();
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
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

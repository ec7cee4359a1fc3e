package com.ixlerel.dev573084.app761210;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset file (a name relative to the playlist's asset folder),
 * a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    /**
     * Kind of track, from the playlist's track type strings "file" and "stream".
     */
    public enum Type {
        FILE,
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * "stream" is a live stream; any other type string is a file.
         */
        static Type fromName(String name) {
            // Case-insensitive; null and unknown names give FILE.
            return "stream".equalsIgnoreCase(name) ? STREAM : FILE;
        }
    }

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public Type type = Type.FILE;

    AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /**
     * @return an item with no title, description or uri, which matches no track.
     */
    public static AudioItem empty() {
        // Neither remote nor asset, since its uri is empty.
        return new AudioItem("", "", "", Type.FILE);
    }

    /**
     * @return true for an http or https uri.
     */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * @return true for a relative name, which is a file in the playlist's asset folder.
     */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains(":") && !uri.startsWith("/");
    }

    /**
     * @return true when the uri is a link a browser can open, so it can be shared.
     */
    public boolean isWebLink() {
        return isRemote();
    }

    /**
     * @return true when the other item is the same track: same uri, title and type.
     */
    public boolean matches(AudioItem other) {
        // Description, album, artist and year are ignored.
        return other != null && equal(uri, other.uri) && equal(title, other.title) && type == other.type;
    }

    /**
     * @return true when both are null or they match.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // One null and one not gives false.
        return a == b || (a != null && a.matches(b));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match createFromParcel.
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the first three strings go to title,
            // description and uri; the type is a placeholder set below.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.FILE);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            // Throws for a name that is not a Type constant.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

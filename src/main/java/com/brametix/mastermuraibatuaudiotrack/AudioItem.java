/*
 * A Parcelable record of one track. source decides how the track is opened and whether it can be
 * downloaded or shared. isSameTrack compares source, uri and title only. Parcel writing and
 * reading must keep the same field order.
 */
package com.brametix.mastermuraibatuaudiotrack;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. uri is an asset path relative to the playlist folder, or the URL of a
 * remote file or live stream.
 */
public class AudioItem implements Parcelable {
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /**
     * ASSET means uri is opened from the app's assets; URL marks the only downloadable kind.
     */
    public AudioSource source;

    public AudioItem(String uri, String title, String description, AudioSource source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * A stand-in that is the same track as no playlist item.
     */
    public static AudioItem empty() {
        // Its uri is "", and isSameTrack returns false for an empty uri, so the result matches no
        // track, not even another empty().
        return new AudioItem("", "", "", AudioSource.ASSET);
    }

    public boolean isAsset() {
        return source == AudioSource.ASSET;
    }

    public boolean isDownloadable() {
        return source == AudioSource.URL;
    }

    public boolean hasShareableUri() {
        // Any source other than ASSET counts as shareable.
        return source != AudioSource.ASSET;
    }

    public boolean isSameTrack(AudioItem other) {
        // TextUtils.equals treats two null titles as equal. Artist, album, year and description
        // are ignored, so two items differing only there are the same track.
        return source == other.source && uri.length() > 0 && uri.equals(other.uri)
                && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same; a null and an item are not.
        return a == b || a != null && b != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Strings are written in the order createFromParcel reads them.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // source is filled in last, in step with the write order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = AudioSource.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

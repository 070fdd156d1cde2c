/*
 * Holds one track's title, artist, album, position, duration and photo URL, and moves them between
 * the service and apps as a Parcelable. writeToParcel and the Parcel constructor must handle
 * fields in the same order, because a Parcel stores values without names and reads them back by
 * position. Android rebuilds instances through CREATOR. Every field has a setter, so one instance
 * shared by several receivers shows changes made by any of them.
 */
package com.weltano.btproxy.music;

import android.os.Parcel;
import android.os.Parcelable;

public class BTMusicSongInfo implements Parcelable {
    private String mTitle;
    private String mArtist;
    private String mAlbum;
    /**
     * Both constructors overwrite these defaults, so a null photoUrl argument or parcel value
     * replaces the empty string.
     */
    private long mPosition = 0;
    private long mDuration = 0;
    private String mPhotoUrl = "";

    public BTMusicSongInfo(String title, String artist, String album, long position, long duration, String photoUrl) {
        this.mTitle = title;
        this.mArtist = artist;
        this.mAlbum = album;
        this.mPosition = position;
        this.mDuration = duration;
        this.mPhotoUrl = photoUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getArtist() {
        return mArtist;
    }

    public void setArtist(String artist) {
        this.mArtist = artist;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public void setAlbum(String album) {
        this.mAlbum = album;
    }

    public long getPosition() {
        return mPosition;
    }

    public void setPosition(long position) {
        this.mPosition = position;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        this.mDuration = duration;
    }

    public String getPhotoUrl() {
        return mPhotoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.mPhotoUrl = photoUrl;
    }

    @Override
    public int describeContents() {
        // Zero means none of the written fields carries a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings may be null; writeString records that and readString gives null back, so a
        // missing title survives the round trip.
        dest.writeString(this.mTitle);
        dest.writeString(this.mArtist);
        dest.writeString(this.mAlbum);
        dest.writeLong(this.mPosition);
        dest.writeLong(this.mDuration);
        dest.writeString(this.mPhotoUrl);
    }

    /**
     * Called from CREATOR.createFromParcel; it reads values in exactly the order writeToParcel
     * writes them.
     */
    protected BTMusicSongInfo(Parcel in) {
        this.mTitle = in.readString();
        this.mArtist = in.readString();
        this.mAlbum = in.readString();
        this.mPosition = in.readLong();
        this.mDuration = in.readLong();
        this.mPhotoUrl = in.readString();
    }

    @Override
    public String toString() {
        // BTMusicClient's track callback uses this in its log line; unset strings print as null.
        return "BTMusicSongInfo{" +
                "mTitle='" + mTitle + '\'' +
                ", mArtist='" + mArtist + '\'' +
                ", mAlbum='" + mAlbum + '\'' +
                ", mPosition=" + mPosition +
                ", mDuration=" + mDuration +
                ", mPhotoUrl='" + mPhotoUrl + '\'' +
                '}';
    }

    public static final Parcelable.Creator<BTMusicSongInfo> CREATOR = new Parcelable.Creator<BTMusicSongInfo>() {
        @Override
        public BTMusicSongInfo createFromParcel(Parcel source) {
            return new BTMusicSongInfo(source);
        }

        @Override
        public BTMusicSongInfo[] newArray(int size) {
            // Lets Android build typed arrays of this class when a Parcel holds several of them.
            return new BTMusicSongInfo[size];
        }
    };
}

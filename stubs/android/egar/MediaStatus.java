// Stand-in for the car framework's android.egar.MediaStatus (the media source shown by the car).
package android.egar;

/**
 * mMediaType 4 is Bluetooth music; mMediaStatus 0 none, 1 playing, 2 paused.
 */
public class MediaStatus {

    public int mMediaType;
    public int mMediaStatus;
}

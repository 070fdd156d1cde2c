// Stand-in for the car framework's android.egar.EventProxyClient (phone and media status to the car).
package android.egar;

/**
 * Keeps the last phone and media status given; the getters tell what the car was told (null
 * before the first status).
 */
public class EventProxyClient {

    private PhoneStatus mPhoneStatus;
    private MediaStatus mMediaStatus;

    public void setPhoneStatus(PhoneStatus status) {
        mPhoneStatus = status;
    }

    public void setMediaStatus(MediaStatus status) {
        mMediaStatus = status;
    }

    public PhoneStatus getPhoneStatus() {
        return mPhoneStatus;
    }

    public MediaStatus getMediaStatus() {
        return mMediaStatus;
    }
}

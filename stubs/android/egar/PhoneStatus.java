// Stand-in for the car framework's android.egar.PhoneStatus (the call shown by the car).
package android.egar;

/**
 * mCallType 1 is a normal call; mCallStatus 0 none, 1 dialing, 2 alerting, 3 incoming, 4 in call.
 */
public class PhoneStatus {

    public int mCallId;
    public String mCallName;
    public String mCallNum;
    public int mCallType;
    public int mCallStatus;
}

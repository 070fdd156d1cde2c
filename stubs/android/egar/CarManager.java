// Stand-in for the car framework's android.egar.CarManager (the head unit's car service entry).
package android.egar;

import android.content.Context;

/**
 * Gives the car's event proxy. There is one proxy per process, as the car service has one, so a
 * run or a test reads what the car was told from any CarManager.
 */
public class CarManager {

    private static final EventProxyClient sEventProxy = new EventProxyClient();

    public CarManager(Context context) {
    }

    public EventProxyClient getEventProxy(Context context) {
        return sEventProxy;
    }
}

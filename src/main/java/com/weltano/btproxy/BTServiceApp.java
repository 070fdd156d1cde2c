/*
 * Application class whose onCreate publishes the application context through a static getter,
 * installs AppCrashHandler as the default handler for every thread, and starts BTDeviceService.
 * With DBG on, the constructor and finalizer keep a live-instance count under the class lock.
 */
package com.weltano.btproxy;

import android.app.Application;
import android.content.Context;

import com.weltano.btproxy.common.BTLog;

public class BTServiceApp extends Application {

    private static final boolean DBG = true;

    private static int sRefCount = 0;

    private static Context sContext;

    private AppCrashHandler mAppCrashHandler = null;

    public BTServiceApp() {
        if (DBG) {
            synchronized (BTServiceApp.class) {
                ++sRefCount;
                BTLog.d("RefCount : " + this + "Instance count: " + sRefCount);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before the service start below because static helpers read it through
        // getContext(), which returns null until this line runs.
        sContext = getApplicationContext();
        initAppCrashHandler();
        BootCompletedReceiver.startAllService(this);
    }

    private void initAppCrashHandler() {
        mAppCrashHandler = new AppCrashHandler();
        Thread.setDefaultUncaughtExceptionHandler(mAppCrashHandler);
    }

    @Override
    protected void finalize() {
        if (DBG) {
            synchronized (BTServiceApp.class) {
                --sRefCount;
                BTLog.d("RefCount : " + this + "Instance count: "
                        + sRefCount);
            }
        }
    }

    public static Context getContext() {
        return sContext;
    }

}

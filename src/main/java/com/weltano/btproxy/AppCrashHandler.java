/*
 * Default handler for uncaught exceptions: logs the message, prints the stack trace, then ends the
 * whole process with exit status -1.
 */
package com.weltano.btproxy;

import com.weltano.btproxy.common.BTLog;

public class AppCrashHandler implements Thread.UncaughtExceptionHandler{

    private static final String TAG = "AppCrashHandler";

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {

        BTLog.e(exception.getMessage());
        exception.printStackTrace();
        System.exit(-1);
    }
}

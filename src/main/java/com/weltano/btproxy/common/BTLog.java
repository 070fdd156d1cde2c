package com.weltano.btproxy.common;

import android.util.Log;

/**
 * The app's log: one tag, and each line prefixed with the calling class and method, since most
 * calls log only "Enter" or "Exit".
 */
public class BTLog {

    private static final String TAG = "BTProxy";

    public static void v(String msg) {
        Log.v(TAG, where() + msg);
    }

    public static void d(String msg) {
        Log.d(TAG, where() + msg);
    }

    public static void i(String msg) {
        Log.i(TAG, where() + msg);
    }

    public static void w(String msg) {
        Log.w(TAG, where() + msg);
    }

    public static void e(String msg) {
        Log.e(TAG, where() + msg);
    }

    /** The frame that called v/d/i/w/e: [0] getStackTrace, [1] where, [2] the log method. */
    private static String where() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // A short stack would make stack[3] throw, so the line is then logged with no caller
        // prefix.
        if (stack.length < 4) {
            return "";
        }
        StackTraceElement caller = stack[3];
        String cls = caller.getClassName();
        // Keeps only the simple class name: class a.b.Foo, method bar gives "Foo.bar(): ".
        return cls.substring(cls.lastIndexOf('.') + 1) + "." + caller.getMethodName() + "(): ";
    }
}

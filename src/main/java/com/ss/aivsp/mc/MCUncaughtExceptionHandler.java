/*
 * On each uncaught exception it reaches, the handler logs a fixed message and kills the current
 * process.
 */
package com.ss.aivsp.mc;

import android.util.Log;

public class MCUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.i(this.getClass().getSimpleName(), "execption");
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}

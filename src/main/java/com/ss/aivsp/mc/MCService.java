/*
 * Bound service that exposes the color format test over a binder. Each testColorFormats call
 * builds a new MCServer and runs the whole encode and decode test on the binder thread. stopTest
 * and any uncaught exception in a thread using the installed handler both end the hosting process.
 */
package com.ss.aivsp.mc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

public class MCService extends Service {
    private static final String TAG = "MCService";

    public MCService() {
    }

    @Override
    public void onCreate() {
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // The handler is installed only when the service is started, not when it is merely bound.
        // START_NOT_STICKY keeps the system from recreating the service after its process dies.
        Thread.setDefaultUncaughtExceptionHandler(new MCUncaughtExceptionHandler());
        return START_NOT_STICKY;
    }

    private final MCServiceImpl.Stub mBinder = new MCServiceImpl.Stub() {
        @Override
        public int testColorFormats(int format, String mime) throws RemoteException {
            MCServer  server = new MCServer();
            return server.testColorFormat(format, mime);
        }

        @Override
        public void stopTest() throws RemoteException {
            // Kills the process that hosts this service, ending every test running in it.
            android.os.Process.killProcess(android.os.Process.myPid());
        }

    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }
}

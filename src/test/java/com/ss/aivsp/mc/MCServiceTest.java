/*
 * Runs detection through MCService as the app does: Robolectric's ShadowApplication hands
 * bindService the service's binder, a @Before resets VCFTest's statics and VideoCodec so each test
 * starts like a new process, and detect() starts VCFTest and pumps the main looper until the
 * thread it spawned ends. The tests cover the service binder and its process kill, the
 * uncaught-exception handler, the stored result in colorFormat2.data and its reuse, rebinding
 * after a DeadObjectException, a service that never connects, and a software-only encoder.
 */
package com.ss.aivsp.mc;

import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import com.ss.aivsp.VideoCodec;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import stubs.DeviceEncoder;

@RunWith(RobolectricTestRunner.class)
public class MCServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Does Android's part: bindService hands the connection MCService's binder. */
    static void bindMCService(Application app) {
        ShadowApplication shadowApp = shadowOf(app);
        // Ties the MCService component name to a freshly built service's binder, so bindService
        // for that component gets this binder.
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, MCService.class), newMCServiceBinder());
        // With this set, onServiceConnected runs inside bindService instead of being posted to the
        // main looper, so a caller that never pumps the looper, such as DetectionExample, still
        // gets connected.
        shadowApp.setBindServiceCallsOnServiceConnectedDirectly(true);
    }

    private static IBinder newMCServiceBinder() {
        // Each call builds and creates a separate MCService instance.
        return Robolectric.buildService(MCService.class).create().get().onBind(null);
    }

    /** The statics as a new process has them. */
    @Before
    public void newProcess() {
        // The fields are set by name through reflection, so renaming any of them in VCFTest breaks
        // this reset; files in the files directory are left in place, which is what lets a second
        // half of a test act as a later start.
        ReflectionHelpers.setStaticField(VCFTest.class, "mAppDir", null);
        ReflectionHelpers.setStaticField(VCFTest.class, "mExistDisableHWFile", false);
        ReflectionHelpers.setStaticField(VCFTest.class, "mTestFinish", false);
        ReflectionHelpers.setStaticField(VCFTest.class, "mFirstStart", false);
        VideoCodec.setFormat(-1);
        VideoCodec.setColorFormat(-1);
    }

    private void detect() throws InterruptedException {
        // Snapshot of live threads taken before start, so the loop below can pick out the threads
        // VCFTest.start creates.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        new VCFTest(app).start();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                // The main looper delivers onServiceConnected while the detection thread waits.
                for (int wait = 0; thread.isAlive() && wait < 3000; wait++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    thread.join(10);
                }
            }
        }
    }

    private void assertStoredFormat() throws Exception {
        // DataInputStream reads two big-endian ints: the layout id first, then the encoder colour
        // format.
        try (DataInputStream in = new DataInputStream(new FileInputStream(new File(app.getFilesDir(), "colorFormat2.data")))) {
            // Layout 3 is NV12, the layout testColorFormat finds for COLOR_FormatYUV420SemiPlanar.
            assertEquals(MCFrame.ColorFormats[3], in.readInt());
            assertEquals(COLOR_FormatYUV420SemiPlanar, in.readInt());
        }
    }

    @Test
    public void testsInTheServiceAndStopTestKillsIt() throws Exception {
        DeviceEncoder.install(MCDetectorTest.HARDWARE_ENCODER);
        MCService service = Robolectric.buildService(MCService.class).create().get();
        MCServiceImpl remote = MCServiceImpl.Stub.asInterface(service.onBind(new Intent(app, MCService.class)));
        assertEquals(3, remote.testColorFormats(COLOR_FormatYUV420SemiPlanar, MCDetector.mVideoMime));
        // ShadowProcess only records the kill, so the test process keeps running and this can be
        // checked before and after stopTest.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        remote.stopTest();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void startCommandInstallsAHandlerThatKillsTheProcess() {
        Thread.UncaughtExceptionHandler jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
        try {
            MCService service = Robolectric.buildService(MCService.class).create().get();
            assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent(), 0, 1));
            // Calls the handler that onStartCommand installed directly, as a crashing thread would
            // reach it.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException());
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        } finally {
            // Restores the JVM's handler so the installed one cannot kill anything in later tests.
            Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
        }
    }

    @Test
    public void detectionStoresTheChosenFormatForLaterStarts() throws Exception {
        DeviceEncoder.install(MCDetectorTest.HARDWARE_ENCODER);
        bindMCService(app);
        // Nothing is stored yet, so the first start must test.
        assertTrue(VCFTest.isNeedTest(app));
        detect();
        assertStoredFormat();
        assertEquals(MCFrame.ColorFormats[3], VideoCodec.getFormat());
        assertEquals(COLOR_FormatYUV420SemiPlanar, VideoCodec.getColorFormat());

        // Clears the statics but keeps the files; the assertions after it expect isNeedTest to
        // read colorFormat2.data back and refill VideoCodec from it.
        newProcess();
        assertFalse(VCFTest.isNeedTest(app));
        assertEquals(MCFrame.ColorFormats[3], VideoCodec.getFormat());
        assertEquals(COLOR_FormatYUV420SemiPlanar, VideoCodec.getColorFormat());
        assertTrue(VCFTest.isSupportHardWareEnc(app));
    }

    @Test
    public void aCrashedServiceIsBoundAgainForTheFormatsLeft() throws Exception {
        DeviceEncoder.install(MCDetectorTest.HARDWARE_ENCODER);
        ComponentName name = new ComponentName(app, MCService.class);
        IBinder restarted = newMCServiceBinder();
        // The first binder fails its first call with DeadObjectException, as a crashed service
        // would; the stored NV12 result afterwards shows detection bound again and tested with the
        // new binder.
        shadowOf(app).setComponentNameAndServiceForBindService(name, new MCServiceImpl.Stub() {
            @Override
            public int testColorFormats(int format, String mime) throws DeadObjectException {
                // The swap comes before the throw so that the next bind already receives the
                // working service's binder.
                shadowOf(app).setComponentNameAndServiceForBindService(name, restarted);
                throw new DeadObjectException();
            }

            @Override
            public void stopTest() {
            }
        });
        detect();
        assertStoredFormat();
    }

    @Test
    public void aServiceThatNeverConnectsLeavesTheTestForTheNextStart() throws Exception {
        DeviceEncoder.install(MCDetectorTest.HARDWARE_ENCODER);
        // With the component unbindable, bindService fails and onServiceConnected never comes.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MCService.class));
        assertTrue(VCFTest.isNeedTest(app));
        detect();
        // Neither result file is written, so the next start below still needs the test.
        assertFalse(new File(app.getFilesDir(), "colorFormat2.data").exists());
        assertFalse(new File(app.getFilesDir(), "disablehw2.data").exists());

        newProcess();
        assertTrue(VCFTest.isNeedTest(app));
    }

    @Test
    public void onlyASoftwareEncoderDisablesHardwareEncoding() throws Exception {
        // A software encoder lists no colour formats, so detection writes disablehw2.data without
        // any service being bound here.
        DeviceEncoder.install("OMX.google.h264.encoder");
        assertTrue(VCFTest.isNeedTest(app));
        detect();
        assertTrue(new File(app.getFilesDir(), "disablehw2.data").exists());
        assertFalse(new File(app.getFilesDir(), "colorFormat2.data").exists());

        newProcess();
        // The disable file alone ends testing on later starts and turns hardware encoding off.
        assertFalse(VCFTest.isNeedTest(app));
        assertFalse(VCFTest.isSupportHardWareEnc(app));
    }
}

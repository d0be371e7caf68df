/*
 * Runs the detection once from start to end and prints what it chose: it registers the device
 * encoder, wires bindService to MCService, prints the encoder's colour formats and whether a test
 * is needed, starts VCFTest, then waits for a result file and prints the stored formats and the
 * file written.
 */
package com.ss.aivsp.mc;

import android.app.Application;

import com.ss.aivsp.VideoCodec;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DeviceEncoder;

/**
 * The start: plays the app on Robolectric with the stand-in device encoder, as
 * `mvn -q test -Dtest=DetectionExample` (surefire's default run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class DetectionExample {
    @Test
    public void detect() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // The encoder must be registered before anything lists codecs, or
        // getVideoEncoderColorFormat and the detection would not see it.
        DeviceEncoder.install(MCDetectorTest.HARDWARE_ENCODER);
        MCServiceTest.bindMCService(app);
        System.out.println("encoder colour formats: "
                + Arrays.toString(MCDetector.getVideoEncoderColorFormat(MCDetector.mVideoMime)));
        System.out.println("isNeedTest: " + VCFTest.isNeedTest(app));
        new VCFTest(app).start();
        File colorFormatFile = new File(app.getFilesDir(), "colorFormat2.data");
        File disableFile = new File(app.getFilesDir(), "disablehw2.data");
        // 300 rounds of 100 ms give up after about 30 seconds; the loop ends as soon as either
        // file holds 8 bytes, the size of the two ints that colorFormat2.data stores.
        for (int i = 0; i < 300 && colorFormatFile.length() < 8 && disableFile.length() < 8; i++) {
            Thread.sleep(100);
        }
        System.out.println("chosen format " + VideoCodec.getFormat() + ", colour format " + VideoCodec.getColorFormat());
        // Names colorFormat2.data when it exists, otherwise disablehw2.data.
        System.out.println("written: " + (colorFormatFile.exists() ? colorFormatFile : disableFile).getName());
        System.out.println("isNeedTest now: " + VCFTest.isNeedTest(app));
    }
}

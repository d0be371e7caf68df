/*
 * A thin per-call entry that forwards a format test to MCDetector.
 */
package com.ss.aivsp.mc;

public class MCServer {

    int testColorFormat(int format, String mime) {
        return MCDetector.testColorFormat(format, mime);
    }

}

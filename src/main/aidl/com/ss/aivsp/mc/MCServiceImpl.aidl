package com.ss.aivsp.mc;

interface MCServiceImpl {
    int testColorFormats(int format, String mime);
    void stopTest();
}

// Stand-in for Google Analytics v4's Logger: keeps the log level; the stand-in analytics send and log nothing.
package com.google.android.gms.analytics;

public class Logger {
    private int mLogLevel;

    public static class LogLevel {
        public static final int VERBOSE = 0;
        public static final int ERROR = 3;
    }

    public void setLogLevel(int level) {
        mLogLevel = level;
    }
}

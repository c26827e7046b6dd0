package com.uva.log;

/**
 * Stand-in for the outside com.uva.log logging library, which no registry serves: the members the
 * app calls, writing each message at or above the set level to its channel. Levels are
 * android.util.Log's priorities.
 */
public final class Log {

    private static AndroidNativeLogChannel sChannel;
    private static JSEExceptionFormatter sFormatter;
    private static int sLevel;

    private Log() {
    }

    public static void initialize(AndroidNativeLogChannel channel, JSEExceptionFormatter formatter, int level) {
        sChannel = channel;
        sFormatter = formatter;
        sLevel = level;
    }

    public static void trace(String tag, String message) {
        write(android.util.Log.VERBOSE, tag, message);
    }

    public static void debug(String tag, String message) {
        write(android.util.Log.DEBUG, tag, message);
    }

    public static void error(String tag, String message, Throwable error) {
        exception(tag, android.util.Log.ERROR, message, error);
    }

    public static void exception(String tag, int level, String message, Throwable error) {
        if (sChannel != null)
            write(level, tag, message + "\n" + sFormatter.format(error));
    }

    private static void write(int level, String tag, String message) {
        if (sChannel != null && level >= sLevel)
            sChannel.write(level, tag, message);
    }
}

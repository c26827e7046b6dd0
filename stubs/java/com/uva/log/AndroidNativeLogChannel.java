package com.uva.log;

/**
 * Stand-in for the outside com.uva.log library's channel to Android's own log.
 */
public class AndroidNativeLogChannel {

    public void write(int level, String tag, String message) {
        android.util.Log.println(level, tag, String.valueOf(message));
    }
}

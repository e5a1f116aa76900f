/*
 * Static helpers: debug logging under one fixed tag, a null-or-empty string check, and a close
 * that ignores null and swallows every failure.
 */
package app.tvbus;

import android.util.Log;

import java.io.Closeable;

public class Utils {
    public static void log(String msg) {
        Log.d("TVBus", msg);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable ignored) {
            }
        }
    }
}

/*
 * Stand-in for the android-remote-stacktrace crash reporter (com.nullwire.trace.ExceptionHandler),
 * which no registry serves. register() installs an uncaught-exception handler that logs the stack
 * trace and writes it to a file in the app's files directory, then hands the exception on to the
 * handler that was there before. Nothing is sent to the given URL.
 */
package com.nullwire.trace;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHandler {
    private static final String TAG = "ExceptionHandler";

    /**
     * Installs the handler once per process; later calls only log. Crash files are named
     * "<millis>.stacktrace".
     */
    public static void register(Context context, String url) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous instanceof TraceHandler) {
            Log.d(TAG, "already registered");
            return;
        }
        final File dir = context.getApplicationContext().getFilesDir();
        Thread.setDefaultUncaughtExceptionHandler(new TraceHandler(dir, url, previous));
        Log.d(TAG, "registered; traces go to " + dir + " (would be sent to " + url + ")");
    }

    private static class TraceHandler implements Thread.UncaughtExceptionHandler {
        private final File mDir;
        private final String mUrl;
        private final Thread.UncaughtExceptionHandler mPrevious;

        TraceHandler(File dir, String url, Thread.UncaughtExceptionHandler previous) {
            mDir = dir;
            mUrl = url;
            mPrevious = previous;
        }

        public void uncaughtException(Thread thread, Throwable e) {
            try {
                final StringWriter trace = new StringWriter();
                e.printStackTrace(new PrintWriter(trace));
                Log.e(TAG, "uncaught in thread " + thread.getName() + ", for " + mUrl + "\n" + trace);

                final File file = new File(mDir, System.currentTimeMillis() + ".stacktrace");
                final FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write(trace.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (IOException io) {
                Log.e(TAG, "could not save the stack trace", io);
            } finally {
                if (mPrevious != null) {
                    mPrevious.uncaughtException(thread, e);
                }
            }
        }
    }
}

package com.galdetix.android.overwatchplugin.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes each uncaught exception's stack trace to a new file in the Crash Logs folder
 * (OverWatchUtils.getCrashDir()), then passes the exception on to the handler that was the default
 * when this one was created, so the usual crash handling still happens.
 */
public class CrashReporterExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashReporterExceptionHandler";

    private final Thread.UncaughtExceptionHandler previousHandler;

    public CrashReporterExceptionHandler() {
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            writeCrashLog(thread, throwable);
        } catch (Throwable t) {
            // Writing the report must never keep the exception from the previous handler.
            Log.e(TAG, "Error while writing crash log: " + t);
        }

        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        } else {
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            throwable.printStackTrace();
        }
    }

    /**
     * One file per crash, named crash-<date time>.txt; a crash in the same millisecond gets a
     * numbered name instead of overwriting.
     */
    private void writeCrashLog(Thread thread, Throwable throwable) throws IOException {
        File crashDir = OverWatchUtils.getCrashDir();
        crashDir.mkdirs();

        String dateTime = OverWatchUtils.getDateTime();
        File crashFile = new File(crashDir, "crash-" + dateTime + ".txt");
        for (int i = 1; crashFile.exists(); i++) {
            crashFile = new File(crashDir, "crash-" + dateTime + "-" + i + ".txt");
        }

        try (PrintWriter writer = new PrintWriter(new FileWriter(crashFile))) {
            writer.println("Time: " + OverWatchUtils.getDate() + " " + OverWatchUtils.getTime());
            writer.println("Thread: " + thread.getName());
            writer.println();
            throwable.printStackTrace(writer);
        }
        Log.e(TAG, "Crash log written to " + crashFile.getAbsolutePath());
    }
}

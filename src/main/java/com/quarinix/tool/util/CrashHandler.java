package com.quarinix.tool.util;

import android.os.Looper;

/**
 * Routes uncaught exceptions of every thread to one handler through the default handler.
 */
public class CrashHandler {
    private static Thread.UncaughtExceptionHandler previousHandler;

    /**
     * The default handler found here is remembered and put back by uninstall(). A crash ends the
     * main thread's looper; after the handler it runs again, so that what the handler posted runs.
     */
    public static void install(Thread.UncaughtExceptionHandler handler) {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            handler.uncaughtException(thread, throwable);
            if (thread == Looper.getMainLooper().getThread()) {
                Looper.loop();
            }
        });
    }

    public static void uninstall() {
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        previousHandler = null;
    }
}

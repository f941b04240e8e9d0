package com.quarinix.tool.util;

/**
 * Routes uncaught exceptions of every thread to one handler through the default handler.
 */
public class CrashHandler {
    private static Thread.UncaughtExceptionHandler previousHandler;

    /**
     * The default handler found here is remembered and put back by uninstall().
     */
    public static void install(Thread.UncaughtExceptionHandler handler) {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    public static void uninstall() {
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        previousHandler = null;
    }
}

package com.bin.david.form.data.style;

/**
 * Stands in for the SmartTable library, which is not served here: holds the text size every
 * SmartTable draws with.
 */
public class FontStyle {

    private static int defaultTextSize = 30;

    /**
     * Takes effect the next time a table measures itself.
     */
    public static void setDefaultTextSize(int px) {
        defaultTextSize = px;
    }

    public static int getDefaultTextSize() {
        return defaultTextSize;
    }
}

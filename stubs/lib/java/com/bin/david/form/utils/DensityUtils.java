package com.bin.david.form.utils;

import android.content.Context;
import android.util.TypedValue;

/**
 * Stands in for the SmartTable library, which is not served here.
 */
public class DensityUtils {

    /**
     * Converts a size in sp to whole pixels for the context's display and font scale.
     */
    public static int sp2px(Context context, float sp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics()) + 0.5F);
    }
}

/*
 * Wraps a view's context so that a materialThemeOverlay declared in its style or attributes takes
 * effect for that view. wrap reads the overlay id, including default style attr and res, and
 * returns the context unchanged when there is none or the context already carries it. Otherwise it
 * builds a ContextThemeWrapper and forces any android:theme or app theme from the view's own
 * attributes on top, so an explicit view theme still overrides the overlay.
 */
package com.google.android.material.theme.overlay;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public class MaterialThemeOverlay {
    private static final int[] MATERIAL_THEME_OVERLAY_ATTR = {R.attr.materialThemeOverlay};
    /**
     * Order matters: index 0 is android:theme and index 1 the app theme attribute, and
     * obtainAndroidThemeOverlayId prefers index 0.
     */
    private static final int[] ANDROID_THEME_OVERLAY_ATTRS = {android.R.attr.theme, R.attr.theme};

    private static int obtainAndroidThemeOverlayId(Context context, AttributeSet attributeSet) {
        // Only the AttributeSet is consulted, with no default style, so a theme set through a
        // default style is not picked up here.
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, ANDROID_THEME_OVERLAY_ATTRS);
        int resourceId = obtainStyledAttributes.getResourceId(0, 0);
        int resourceId2 = obtainStyledAttributes.getResourceId(1, 0);
        obtainStyledAttributes.recycle();
        // A value of 0 means absent. For example, if android:theme is unset and the app theme is
        // set, the app theme id is returned.
        return resourceId == 0 ? resourceId2 : resourceId;
    }

    private static int obtainMaterialThemeOverlayId(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        // Unlike the theme lookup, this lookup passes defStyleAttr and defStyleRes, so the overlay
        // may come from a default style.
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, MATERIAL_THEME_OVERLAY_ATTR, defStyleAttr, defStyleRes);
        int resourceId = obtainStyledAttributes.getResourceId(0, 0);
        obtainStyledAttributes.recycle();
        return resourceId;
    }

    /** Wraps the context in the overlay style unless it is already applied. */
    public static Context wrap(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        boolean alreadyApplied;
        int overlayId = obtainMaterialThemeOverlayId(context, attributeSet, defStyleAttr, defStyleRes);
        // The context is not wrapped again when it is already a ContextThemeWrapper whose
        // getThemeResId() equals this overlay, so nested views don't stack the same overlay.
        if ((context instanceof ContextThemeWrapper) && ((ContextThemeWrapper) context).getThemeResId() == overlayId) {
            alreadyApplied = true;
        } else {
            alreadyApplied = false;
        }
        if (overlayId == 0 || alreadyApplied) {
            return context;
        }
        ContextThemeWrapper themedContext = new ContextThemeWrapper(context, overlayId);
        int themeId = obtainAndroidThemeOverlayId(context, attributeSet);
        if (themeId != 0) {
            // Forcing the style lets the view's own theme override attributes the overlay already
            // set on the wrapper's theme.
            themedContext.getTheme().applyStyle(themeId, true);
        }
        return themedContext;
    }
}

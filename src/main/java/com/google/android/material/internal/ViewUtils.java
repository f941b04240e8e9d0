/*
 * Static helpers for Material views: dp conversion, finding the window's content view and its
 * overlay, summing ancestor elevation, layout direction, tint-mode parsing and window-inset
 * padding. The inset path runs from the attribute-reading doOnApplyWindowInsets to the
 * two-argument one. That method snapshots the view's relative padding once, installs an inset
 * listener that hands each dispatch a new copy of the snapshot, then requests insets now or on
 * attach. Since every dispatch starts from the snapshot, repeated dispatches add insets to the
 * original padding instead of stacking.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.R;

public class ViewUtils {

    /**
     * Receives the insets and a fresh copy of the padding the view had when
     * doOnApplyWindowInsets installed the listener.
     */
    public interface OnApplyWindowInsetsListener {
        WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets, RelativePadding padding);
    }

    /** Relative padding of a view: start, top, end, bottom. */
    public static class RelativePadding {
        public int bottom;
        public int start;
        public int end;
        public int top;

        public RelativePadding(int start, int top, int end, int bottom) {
            this.start = start;
            this.top = top;
            this.end = end;
            this.bottom = bottom;
        }

        /**
         * Copies all four sides. doOnApplyWindowInsets gives each dispatch its own copy, so edits
         * never reach the stored snapshot.
         */
        public RelativePadding(RelativePadding other) {
            this.start = other.start;
            this.top = other.top;
            this.end = other.end;
            this.bottom = other.bottom;
        }

        /**
         * Goes through ViewCompat's relative setter, so start and end become left or right
         * according to the view's layout direction.
         */
        public void applyToView(View view) {
            ViewCompat.setPaddingRelative(view, this.start, this.top, this.end, this.bottom);
        }
    }

    /**
     * For example, 8 dp at density 2.0 gives 16.0 px.
     */
    public static float dpToPx(Context context, int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** Returns the window's content view, or else the root view if it is another ViewGroup. */
    public static ViewGroup getContentView(View view) {
        if (view == null) {
            return null;
        }
        View rootView = view.getRootView();
        // The lookup goes through the root, so any view in the same window resolves to the same
        // content frame.
        ViewGroup viewGroup = rootView.findViewById(android.R.id.content);
        if (viewGroup != null) {
            return viewGroup;
        }
        // With no content frame, the root is used only if it is a ViewGroup other than the view
        // itself. A lone view that is its own root gives null.
        if (rootView != view && (rootView instanceof ViewGroup)) {
            return (ViewGroup) rootView;
        }
        return null;
    }

    public static ViewOverlayImpl getContentViewOverlay(View view) {
        return getOverlay(getContentView(view));
    }

    public static ViewOverlayImpl getOverlay(View view) {
        if (view == null) {
            return null;
        }
        // API 18 and later get ViewOverlayApi18; older versions use ViewOverlayApi14.createFrom.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return new ViewOverlayApi18(view);
        }
        return ViewOverlayApi14.createFrom(view);
    }

    /** Sums ViewCompat.getElevation(parent) over all ancestors of the view. */
    public static float getParentAbsoluteElevation(View view) {
        float total = 0.0f;
        // The loop stops at the first parent that is not a View, so only View ancestors count and
        // the view's own elevation is left out. For example, parents at 2 and 4 give 6.
        for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
            total += ViewCompat.getElevation((View) parent);
        }
        return total;
    }

    public static boolean isLayoutRtl(View view) {
        return ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }

    public static void requestApplyInsetsWhenAttached(View view) {
        // When the view is not yet attached, the request waits for attachment. The listener
        // removes itself before requesting, so it fires only once.
        if (ViewCompat.isAttachedToWindow(view)) {
            ViewCompat.requestApplyInsets(view);
        } else {
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    view.removeOnAttachStateChangeListener(this);
                    ViewCompat.requestApplyInsets(view);
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                }
            });
        }
    }

    public static void doOnApplyWindowInsets(View view, AttributeSet attributeSet, int defStyleAttr, int defStyleRes, final OnApplyWindowInsetsListener listener) {
        // All three flags default to false. The TypedArray is recycled before the listener is
        // built, so the listener captures only the plain booleans.
        TypedArray obtainStyledAttributes = view.getContext().obtainStyledAttributes(attributeSet, R.styleable.Insets, defStyleAttr, defStyleRes);
        final boolean paddingBottom = obtainStyledAttributes.getBoolean(R.styleable.Insets_paddingBottomSystemWindowInsets, false);
        final boolean paddingLeft = obtainStyledAttributes.getBoolean(R.styleable.Insets_paddingLeftSystemWindowInsets, false);
        final boolean paddingRight = obtainStyledAttributes.getBoolean(R.styleable.Insets_paddingRightSystemWindowInsets, false);
        obtainStyledAttributes.recycle();
        doOnApplyWindowInsets(view, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets, RelativePadding padding) {
                // Only the bottom is read from the insets here; top padding is never changed by
                // this listener.
                if (paddingBottom) {
                    padding.bottom += insets.getSystemWindowInsetBottom();
                }
                // Left and right are physical sides while the padding fields are relative. Under
                // RTL, left feeds end and right feeds start.
                boolean isLayoutRtl = ViewUtils.isLayoutRtl(view);
                if (paddingLeft) {
                    if (isLayoutRtl) {
                        padding.end += insets.getSystemWindowInsetLeft();
                    } else {
                        padding.start += insets.getSystemWindowInsetLeft();
                    }
                }
                if (paddingRight) {
                    if (isLayoutRtl) {
                        padding.start += insets.getSystemWindowInsetRight();
                    } else {
                        padding.end += insets.getSystemWindowInsetRight();
                    }
                }
                padding.applyToView(view);
                // The optional listener receives padding that already includes the insets, and its
                // result is returned. With no listener, the insets pass through unchanged. For
                // example, an initial bottom of 8 and an inset of 48 give 56 on every dispatch.
                return listener != null ? listener.onApplyWindowInsets(view, insets, padding) : insets;
            }
        });
    }

    public static void doOnApplyWindowInsets(View view, final OnApplyWindowInsetsListener listener) {
        // The padding is captured once, at install time, and becomes the base that every later
        // dispatch starts from.
        final RelativePadding initialPadding = new RelativePadding(ViewCompat.getPaddingStart(view), view.getPaddingTop(), ViewCompat.getPaddingEnd(view), view.getPaddingBottom());
        ViewCompat.setOnApplyWindowInsetsListener(view, new androidx.core.view.OnApplyWindowInsetsListener() {
            @Override // androidx.core.view.OnApplyWindowInsetsListener
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
                // A fresh copy per dispatch keeps the snapshot intact whatever the listener adds.
                return listener.onApplyWindowInsets(view, insets, new RelativePadding(initialPadding));
            }
        });
        requestApplyInsetsWhenAttached(view);
    }

    /**
     * Values 3, 5, 9, 14, 15 and 16 map to PorterDuff modes. Any other value returns the mode
     * argument, so callers pass their default there.
     */
    public static PorterDuff.Mode parseTintMode(int value, PorterDuff.Mode mode) {
        if (value == 3) {
            return PorterDuff.Mode.SRC_OVER;
        }
        if (value == 5) {
            return PorterDuff.Mode.SRC_IN;
        }
        if (value == 9) {
            return PorterDuff.Mode.SRC_ATOP;
        }
        switch (value) {
            case 14:
                return PorterDuff.Mode.MULTIPLY;
            case 15:
                return PorterDuff.Mode.SCREEN;
            case 16:
                return PorterDuff.Mode.ADD;
            default:
                return mode;
        }
    }
}

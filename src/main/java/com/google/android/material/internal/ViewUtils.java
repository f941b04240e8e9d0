package com.google.android.material.internal;

import a.g.k.b0;
import a.g.k.t;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import b.d.a.a.l;

public class ViewUtils {

    /**
     * Receives the insets and a fresh copy of the padding the view had when b() installed the
     * listener.
     */
    public interface d_2 {
        b0 a(View view, b0 insets, e_2 padding);
    }

    /** Relative padding of a view: a_5 start, b top, c end, d bottom. */
    public static class e_2 {
        public int d;
        public int a_5;
        public int c;
        public int b;

        public e_2(int start, int top, int end, int bottom) {
            this.a_5 = start;
            this.b = top;
            this.c = end;
            this.d = bottom;
        }

        /**
         * Copies all four fields so one pass can change its copy without touching the captured
         * initial padding.
         */
        public e_2(e_2 other) {
            this.a_5 = other.a_5;
            this.b = other.b;
            this.c = other.c;
            this.d = other.d;
        }

        public void a(View view) {
            t.x0(view, this.a_5, this.b, this.c, this.d);
        }
    }

    /**
     * Unit 1 is TypedValue.COMPLEX_UNIT_DIP. For example, 8 dp at density 2.0 gives 16.0 px.
     */
    public static float dpToPx(Context context, int dp) {
        return TypedValue.applyDimension(1, (float) dp, context.getResources().getDisplayMetrics());
    }

    /** Returns the window's content view, or else the root view if it is another ViewGroup. */
    public static ViewGroup d(View view) {
        if (view == null) {
            return null;
        }
        View rootView = view.getRootView();
        ViewGroup viewGroup = (ViewGroup) rootView.findViewById(16908290);
        if (viewGroup != null) {
            return viewGroup;
        }
        // The root is returned only when it is a different view. A view that is its own root gives
        // null.
        if (rootView != view && (rootView instanceof ViewGroup)) {
            return (ViewGroup) rootView;
        }
        return null;
    }

    public static q e(View view) {
        return f(d(view));
    }

    public static q f(View view) {
        if (view == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= 18) {
            return new p(view);
        }
        return o.c(view);
    }

    /** Sums t.u(parent) over all ancestors of the view. */
    public static float g(View view) {
        float total = 0.0f;
        // The walk stops at the first parent that is not a View, so only View ancestors are
        // summed. A view with no parent gives 0.
        for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
            total += t.u((View) parent);
        }
        return total;
    }

    public static boolean isLayoutRtl(View view) {
        return t.z(view) == 1;
    }

    public static void requestApplyInsetsWhenAttached(View view) {
        // Insets are requested only once the view is attached. Otherwise the listener removes
        // itself on first attach, so it fires once.
        if (t.P(view)) {
            t.h0(view);
        } else {
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    view.removeOnAttachStateChangeListener(this);
                    t.h0(view);
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                }
            });
        }
    }

    public static void a(View view, AttributeSet attributeSet, int defStyleAttr, int defStyleRes, final d_2 listener) {
        TypedArray obtainStyledAttributes = view.getContext().obtainStyledAttributes(attributeSet, l.h2, defStyleAttr, defStyleRes);
        // Each flag defaults to false, so attributes that are absent add no padding.
        final boolean paddingBottom = obtainStyledAttributes.getBoolean(l.i2, false);
        final boolean paddingLeft = obtainStyledAttributes.getBoolean(l.j2, false);
        final boolean paddingRight = obtainStyledAttributes.getBoolean(l.k2, false);
        obtainStyledAttributes.recycle();
        b(view, new d_2() {
            @Override
            public b0 a(View view, b0 insets, e_2 padding) {
                if (paddingBottom) {
                    padding.d += insets.f();
                }
                // Left and right are physical sides while the padding fields are relative. Under
                // RTL, left feeds end (c) and right feeds start (a_5).
                boolean isLayoutRtl = ViewUtils.isLayoutRtl(view);
                if (paddingLeft) {
                    if (isLayoutRtl) {
                        padding.c += insets.g();
                    } else {
                        padding.a_5 += insets.g();
                    }
                }
                if (paddingRight) {
                    if (isLayoutRtl) {
                        padding.a_5 += insets.h();
                    } else {
                        padding.c += insets.h();
                    }
                }
                // The padding is applied before chaining. Without a further listener, the insets
                // are returned unchanged.
                padding.a(view);
                d_2 next = listener;
                return next != null ? next.a(view, insets, padding) : insets;
            }
        });
    }

    public static void b(View view, final d_2 listener) {
        // Padding is captured once here, as start/top/end/bottom.
        final e_2 initialPadding = new e_2(t.E(view), view.getPaddingTop(), t.D(view), view.getPaddingBottom());
        t.w0(view, new a.g.k.p() {
            @Override // a.g.k.p
            public b0 a(View view, b0 insets) {
                // Each dispatch gets a new copy, so padding does not accumulate. Bottom 8 plus
                // inset 24 gives 32 on every pass, never 56 on the second.
                return listener.a(view, insets, new e_2(initialPadding));
            }
        });
        requestApplyInsetsWhenAttached(view);
    }

    /**
     * Only the listed values map to a mode. Any other value returns the caller's mode, which may
     * be null.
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

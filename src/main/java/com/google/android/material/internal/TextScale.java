package com.google.android.material.internal;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.transition.Transition;
import androidx.transition.y;

import java.util.Map;

public class TextScale extends Transition {
    /**
     * Records only the TextView's horizontal scale, under "android:textscale:scale". Other views
     * record nothing, so s() skips them.
     */
    private void l0(y values) {
        View view = values.b;
        if (view instanceof TextView) {
            values.a.put("android:textscale:scale", Float.valueOf(((TextView) view).getScaleX()));
        }
    }

    @Override // androidx.transition.Transition
    public void k(y values) {
        l0(values);
    }

    @Override // androidx.transition.Transition
    public void o(y values) {
        l0(values);
    }

    @Override // androidx.transition.Transition
    public Animator s(ViewGroup sceneRoot, y startValues, y endValues) {
        float startScale;
        // Both ends must be captured and be TextViews, otherwise no animator is created.
        if (startValues == null || endValues == null || !(startValues.b instanceof TextView) || !(endValues.b instanceof TextView)) {
            return null;
        }
        final TextView textView = (TextView) endValues.b;
        Map<String, Object> startMap = startValues.a;
        Map<String, Object> endMap = endValues.a;
        // A missing captured scale counts as 1.0 on either end.
        float endScale = 1.0f;
        if (startMap.get("android:textscale:scale") != null) {
            startScale = ((Float) startMap.get("android:textscale:scale")).floatValue();
        } else {
            startScale = 1.0f;
        }
        if (endMap.get("android:textscale:scale") != null) {
            endScale = ((Float) endMap.get("android:textscale:scale")).floatValue();
        }
        // Equal scales would animate nothing, so null is returned instead of an animator.
        if (startScale == endScale) {
            return null;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(startScale, endScale);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Each frame writes the animated value to both X and Y, so the text scales
                // uniformly from startScale to endScale.
                float scale = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                textView.setScaleX(scale);
                textView.setScaleY(scale);
            }
        });
        return animator;
    }
}

/*
 * Animates a TextView's uniform scale across scene changes in the androidx Transition framework.
 * Both capture hooks store the view's scaleX under one key. createAnimator reads the start and end
 * entries, treating a missing one as 1.0, and builds a ValueAnimator whose frames write the same
 * value to both scaleX and scaleY. scaleY is never recorded, so each frame sets it equal to the
 * animated horizontal scale.
 */
package com.google.android.material.internal;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.transition.Transition;
import androidx.transition.TransitionValues;

import java.util.Map;

public class TextScale extends Transition {
    /**
     * Records only the TextView's horizontal scale, under "android:textscale:scale". Other views
     * record nothing, so createAnimator() skips them.
     */
    private void captureValues(TransitionValues values) {
        View view = values.view;
        if (view instanceof TextView) {
            values.values.put("android:textscale:scale", Float.valueOf(((TextView) view).getScaleX()));
        }
    }

    @Override // androidx.transition.Transition
    public void captureStartValues(TransitionValues values) {
        captureValues(values);
    }

    @Override // androidx.transition.Transition
    public void captureEndValues(TransitionValues values) {
        captureValues(values);
    }

    @Override // androidx.transition.Transition
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
        float startScale;
        // Returning null means no animation for this pair. That happens whenever either end is
        // missing or isn't a TextView.
        if (startValues == null || endValues == null || !(startValues.view instanceof TextView) || !(endValues.view instanceof TextView)) {
            return null;
        }
        // The end view is the one animated, because it is the view left in the scene after the
        // change.
        final TextView textView = (TextView) endValues.view;
        Map<String, Object> startMap = startValues.values;
        Map<String, Object> endMap = endValues.values;
        float endScale = 1.0f;
        if (startMap.get("android:textscale:scale") != null) {
            startScale = ((Float) startMap.get("android:textscale:scale")).floatValue();
        } else {
            startScale = 1.0f;
        }
        if (endMap.get("android:textscale:scale") != null) {
            endScale = ((Float) endMap.get("android:textscale:scale")).floatValue();
        }
        // Equal scales need no animator and give null. For example, 1.0 to 1.0 happens when
        // neither side recorded a value.
        if (startScale == endScale) {
            return null;
        }
        // For example, a start of 0.8 and an end of 1.0 give frame values from 0.8 up to 1.0, each
        // applied to both axes by the listener below.
        ValueAnimator animator = ValueAnimator.ofFloat(startScale, endScale);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float scale = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                textView.setScaleX(scale);
                textView.setScaleY(scale);
            }
        });
        return animator;
    }
}

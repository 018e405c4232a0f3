/*
 * Animation that moves a view's LinearLayout weight linearly with interpolated time, from a start
 * weight to an end weight, and re-applies the layout params at each step.
 */
package com.valtavo.app.view;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * Special animation for LinearLayout
 */
public class WeightAnimation extends Animation {

    private final View view;
    private final float weightDelta;
    private final float startWeight;

    public WeightAnimation(final View view, final float startWeight,
                           final float endWeight) {
        this.view = view;
        this.startWeight = startWeight;
        // Keeping the difference lets each step compute start + delta·time; going from 1 to 3,
        // time 0.5 gives 2.
        this.weightDelta = endWeight - startWeight;
    }

    @Override
    protected void applyTransformation(final float interpolatedTime,
                                       final Transformation t) {
        // The view's params must be LinearLayout.LayoutParams, otherwise this cast throws.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view
                .getLayoutParams();
        layoutParams.weight = startWeight + weightDelta * interpolatedTime;
        view.setLayoutParams(layoutParams);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

}

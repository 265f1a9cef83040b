package app.animation;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

/* --------------------------------------------------------------------- */
public final class Interpolators {
    /* --------------------------------------------------------------------- */
    public static final LinearInterpolator linearInterpolator = new LinearInterpolator();

    /* --------------------------------------------------------------------- */
    public static final FastOutSlowInInterpolator accelerateDecelerateInterpolator
            = new FastOutSlowInInterpolator();

    /* --------------------------------------------------------------------- */
    public static final FastOutLinearInInterpolator accelerateInterpolator
            = new FastOutLinearInInterpolator();

    /* --------------------------------------------------------------------- */
    public static final LinearOutSlowInInterpolator decelerateInterpolator
            = new LinearOutSlowInInterpolator();

    /* --------------------------------------------------------------------- */
    public static final DecelerateInterpolator nativeDecelerateInterpolator
            = new DecelerateInterpolator();
}

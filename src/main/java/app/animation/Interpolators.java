package app.animation;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

/* --------------------------------------------------------------------- */
public final class Interpolators {
    /* --------------------------------------------------------------------- */
    public static final LinearInterpolator linearInterpolator = new LinearInterpolator();

    /* --------------------------------------------------------------------- */
    public static final z0.b_2 accelerateDecelerateInterpolator
            = new z0.b_2();

    /* --------------------------------------------------------------------- */
    public static final z0.a_2 accelerateInterpolator
            = new z0.a_2();

    /* --------------------------------------------------------------------- */
    public static final z0.c_2 decelerateInterpolator
            = new z0.c_2();

    /* --------------------------------------------------------------------- */
    public static final DecelerateInterpolator nativeDecelerateInterpolator
            = new DecelerateInterpolator();
}

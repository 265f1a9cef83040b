/*
 * Holds one animation's timing: its start delay and duration in milliseconds plus the
 * interpolator, with the repeat count and mode set afterwards through public fields. Two timings
 * are equal when all five values match, and interpolators are compared only by class, so
 * separately loaded specs of the same resource compare equal. hashCode mixes the same five values
 * with the multiplier 31, which keeps it consistent with equals.
 */
package app.animation;

import android.animation.TimeInterpolator;

/* --------------------------------------------------------------------- */
public final class MotionTiming {
    /* --------------------------------------------------------------------- */
    public final long delay;

    /* --------------------------------------------------------------------- */
    public final long duration;

    /* --------------------------------------------------------------------- */
    public final TimeInterpolator interpolator;

    /* --------------------------------------------------------------------- */
    public int repeatCount;

    /* --------------------------------------------------------------------- */
    public int repeatMode;

    /* --------------------------------------------------------------------- */
    public MotionTiming(long delay, long duration, TimeInterpolator interpolator) {
        this.delay = delay;
        this.duration = duration;
        this.interpolator = interpolator;
    }

    /* --------------------------------------------------------------------- */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof MotionTiming)) {
            return false;
        } else {
            MotionTiming timing = (MotionTiming) other;
            // Interpolators compare by class: each inflation makes a new instance of the same kind.
            return delay == timing.delay && duration == timing.duration
                    && repeatCount == timing.repeatCount && repeatMode == timing.repeatMode
                    && interpolator.getClass().equals(timing.interpolator.getClass());
        }
    }

    /* --------------------------------------------------------------------- */
    @Override
    public final int hashCode() {
        // Folds the fields in the same order that equals checks them; for example, delay 0 and
        // duration 15 give 0 * 31 + 15 = 15 before the interpolator class hash is added.
        int result = Long.hashCode(delay) * 31 + Long.hashCode(duration);
        // repeatCount and repeatMode are mutable yet hashed, so they should be set before the
        // timing is stored in a hash-based collection.
        result = (result * 31 + interpolator.getClass().hashCode()) * 31 + repeatCount;
        return result * 31 + repeatMode;
    }

    /* --------------------------------------------------------------------- */
    @Override
    public final String toString() {
        // The identity hash in hex tells apart equal timings that are different instances.
        return "\n" + this.getClass().getName() + "{"
            + Integer.toHexString(System.identityHashCode(this))
            + " delay: " + delay + " duration: " + duration
            + " interpolator: " + interpolator.getClass() + " repeatCount: " + repeatCount
            + " repeatMode: " + repeatMode + "}\n";
    }
}

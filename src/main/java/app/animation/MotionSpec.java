/*
 * Turns an animator resource, or a list of ObjectAnimators, into timing and value tables keyed by
 * the animated property name. fromResource inflates the resource and flattens a top-level set into
 * its direct children, then hands them to fromAnimators, which fills both maps. getTiming then
 * looks a timing up by name. Equality and hashing use only the timing map, so two specs with the
 * same timings but different values compare equal.
 */
package app.animation;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

import androidx.collection.SimpleArrayMap;

/* --------------------------------------------------------------------- */
public final class MotionSpec {
    /* --------------------------------------------------------------------- */
    public final SimpleArrayMap<String, MotionTiming> timings;

    /* --------------------------------------------------------------------- */
    public final SimpleArrayMap<String, PropertyValuesHolder[]> propertyValues;

    /* --------------------------------------------------------------------- */
    public MotionSpec() {
        this.timings = new SimpleArrayMap<>();
        this.propertyValues = new SimpleArrayMap<>();
    }

    /* --------------------------------------------------------------------- */
    public final MotionTiming getTiming(String key) {
        // A missing key and a key mapped to null both throw IllegalArgumentException, so callers
        // never receive null.
        if (timings.getOrDefault(key, null) == null) {
            throw new IllegalArgumentException();
        }
        return timings.getOrDefault(key, null);
    }

    /* --------------------------------------------------------------------- */
    public static MotionSpec fromResource(Context context, int id) {
        try {
            // Any failure while inflating or converting is caught below and becomes a null result,
            // including the IllegalArgumentException that fromAnimators throws for a child that is
            // not an ObjectAnimator.
            Animator animator = AnimatorInflater.loadAnimator(context, id);
            if(animator instanceof AnimatorSet) {
                // Only the set's direct children are used; a nested AnimatorSet is not an
                // ObjectAnimator and makes the whole conversion fail.
                return fromAnimators(((AnimatorSet) animator).getChildAnimations());
            } else if (animator != null) {
                ArrayList<Animator> animList = new ArrayList<>();
                animList.add(animator);
                return fromAnimators(animList);
            }
        } catch (Exception e) {
            Integer.toHexString(id);
        }
        // Reached after a caught exception or when inflation yields null.
        return null;
    }

    /* --------------------------------------------------------------------- */
    public static MotionSpec fromAnimators(List<Animator> animators) {
        MotionSpec motionSpec = new MotionSpec();
        int size = animators.size();

        for (int i = 0; i < size; i++) {
            Animator animator = animators.get(i);
            if (animator instanceof ObjectAnimator) {
                String key = ((ObjectAnimator) animator).getPropertyName();
                PropertyValuesHolder[] value = ((ObjectAnimator) animator).getValues();
                // A later animator for the same property name replaces the values and timing of
                // the earlier one.
                motionSpec.propertyValues.put(key, value);

                String key2 = ((ObjectAnimator) animator).getPropertyName();
                long delay = animator.getStartDelay();
                long duration = animator.getDuration();
                TimeInterpolator interpolator = animator.getInterpolator();

                // Framework interpolators are swapped for the shared curves: null or
                // AccelerateDecelerate becomes FastOutSlowIn, Accelerate becomes FastOutLinearIn
                // and Decelerate becomes LinearOutSlowIn. Any other interpolator is kept as given.
                if (!(interpolator instanceof AccelerateDecelerateInterpolator)
                        && interpolator != null) {
                    if (interpolator instanceof AccelerateInterpolator) {
                        interpolator = Interpolators.accelerateInterpolator;
                    } else if (interpolator instanceof DecelerateInterpolator) {
                        interpolator = Interpolators.decelerateInterpolator;
                    }
                } else {
                    interpolator = Interpolators.accelerateDecelerateInterpolator;
                }
                final MotionTiming motionTiming = new MotionTiming(delay, duration, interpolator);

                // Repeat settings are copied after construction because the MotionTiming
                // constructor takes only delay, duration and interpolator.
                motionTiming.repeatCount = ((ObjectAnimator) animator).getRepeatCount();
                motionTiming.repeatMode = ((ObjectAnimator) animator).getRepeatMode();
                motionSpec.timings.put(key2, motionTiming);
            } else {
                throw new IllegalArgumentException("Animator must be an ObjectAnimator: " + animator);
            }
        }

        return motionSpec;
    }

    /* --------------------------------------------------------------------- */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof MotionSpec)) {
            return false;
        } else {
            MotionSpec spec = (MotionSpec) other;
            // Relies on MotionTiming's own equals to compare the entries.
            return this.timings.equals(spec.timings);
        }
    }

    /* --------------------------------------------------------------------- */
    @Override
    public final int hashCode() {
        return this.timings.hashCode();
    }

    /* --------------------------------------------------------------------- */
    @Override
    public final String toString() {
        // Includes the identity hash so that distinct but equal specs can be told apart in logs.
        return "\n" + this.getClass().getName() + "{"
            + Integer.toHexString(System.identityHashCode(this))
            + " timings: " + this.timings + "}\n";
    }
}

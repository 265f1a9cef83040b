/*
 * Robolectric test of motion specs loaded from animator resources. It checks each property's
 * delay, duration and interpolator kind, and that two separate loads of one spec compare equal
 * with equal hashes. It also checks that the children alpha property sets and reads the alpha of a
 * view group's children. A second test checks that asking for a property the spec lacks throws.
 */
package app.animation;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import jp.or.zaltatro.shinsei.ixsavan.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MotionSpecTest {
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * Loads afresh on every call, so the equality checks compare two distinct objects holding
     * distinct interpolator instances.
     */
    MotionSpec spec() {
        return MotionSpec.fromResource(context, R.animator.mtrl_fab_show_motion_spec);
    }

    @Test
    public void specGivesEachPropertyItsTimingAndChildrenAlphaReachesEveryChild() {
        MotionTiming opacity = spec().getTiming("opacity"), icon = spec().getTiming("iconScale");
        assertEquals(30, opacity.delay);
        assertEquals(15, opacity.duration);
        assertTrue(opacity.interpolator instanceof LinearInterpolator);
        assertEquals(90, icon.delay);
        assertEquals(240, icon.duration);
        assertTrue(icon.interpolator instanceof PathInterpolator);
        assertEquals(0, icon.repeatCount);
        assertEquals(1, icon.repeatMode);
        // The platform fade-in spec's alpha timing must reuse the shared accelerateInterpolator
        // instance, not a new one.
        assertSame(Interpolators.accelerateInterpolator,
                MotionSpec.fromResource(context, android.R.animator.fade_in).getTiming("alpha").interpolator);
        assertEquals(spec(), spec());
        assertEquals(spec().hashCode(), spec().hashCode());

        FrameLayout group = new FrameLayout(context);
        group.addView(new View(context));
        group.addView(new View(context));
        ChildrenAlphaProperty.childrenAlpha.set(group, 0.25f);
        assertEquals(0.25f, group.getChildAt(1).getAlpha(), 0f);
        assertEquals(0.25f, ChildrenAlphaProperty.childrenAlpha.get(group), 0f);
    }

    @Test(expected = IllegalArgumentException.class)
    public void getTimingOfAMissingKeyThrows() {
        spec().getTiming("alpha");
    }
}

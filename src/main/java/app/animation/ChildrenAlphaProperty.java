/*
 * Animates the opacity of all direct children of a ViewGroup as one float value for property-based
 * animators. The value last set is kept in a view tag on the group, so get reads it back without
 * looking at the children; a group that was never set reports 1.
 */
package app.animation;

import android.util.Property;
import android.view.ViewGroup;

import jp.or.zaltatro.shinsei.ixsavan.R;

/* --------------------------------------------------------------------- */
public final class ChildrenAlphaProperty extends Property<ViewGroup, Float> {
    /* --------------------------------------------------------------------- */
    public static final ChildrenAlphaProperty childrenAlpha = new ChildrenAlphaProperty();

    /* --------------------------------------------------------------------- */
    public ChildrenAlphaProperty() {
        super(Float.class, "childrenAlpha");
    }

    /* --------------------------------------------------------------------- */
    @Override
    public final Float get(ViewGroup group) {
        // The tag holds the boxed float stored by set; any other object put under this tag id
        // would make the cast fail.
        final Float alpha = (Float) group
                .getTag(R.id.mtrl_internal_children_alpha_tag);

        return alpha != null ? alpha : 1;
    }

    /* --------------------------------------------------------------------- */
    @Override
    public final void set(ViewGroup group, Float alpha) {
        final float value = alpha;
        group.setTag(R.id.mtrl_internal_children_alpha_tag, value);

        final int count = group.getChildCount();
        // Only direct children change: set(group, 0.5f) gives each child alpha 0.5, while
        // grandchildren keep their own alpha, which multiplies with their parent's when drawn.
        for (int i = 0; i < count; i++) {
            group.getChildAt(i).setAlpha(value);
        }
    }
}

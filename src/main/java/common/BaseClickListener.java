/*
 * Base for click handlers that drops repeat taps: onClick passes a click on to onSingleClick only
 * when at least MIN_CLICK_INTERVAL ms of elapsed real time have gone by since the last click it
 * passed.
 */
package common;

import android.os.SystemClock;
import android.view.View;

/* --------------------------------------------------------------------- */
public abstract class BaseClickListener implements View.OnClickListener {
    /* --------------------------------------------------------------------- */
    public static final long MIN_CLICK_INTERVAL = 1000;

    /* --------------------------------------------------------------------- */
    public long lastClickTime = -MIN_CLICK_INTERVAL;

    /* --------------------------------------------------------------------- */
    @Override
    public final void onClick(View view) {
        // A repeat within MIN_CLICK_INTERVAL ms of the last passed click is dropped, so a double
        // tap starts a screen or a request only once.
        long now = SystemClock.elapsedRealtime();
        // lastClickTime starts at -1000, so the first click always passes: with now at 0, 0 -
        // (-1000) = 1000, which is not below 1000.
        if (now - lastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        lastClickTime = now;
        onSingleClick(view);
    }

    /* --------------------------------------------------------------------- */
    public abstract void onSingleClick(View view);
}

/*
 * Dialog button listener for Jsdc070Activity that finishes the current task's activity stack and
 * starts Jsdc010Activity, whatever kind it was built with. RegisterClickListener passes kind 2,
 * which takes the default branch.
 */
package app.ixsavan.handler;

import android.content.DialogInterface;
import android.content.Intent;

import jp.or.zaltatro.shinsei.ixsavan.activity.Jsdc010Activity;
import jp.or.zaltatro.shinsei.ixsavan.activity.Jsdc070Activity;

public final class NavigateHomeOrRetryListener implements DialogInterface.OnClickListener {

    public final Jsdc070Activity activity;
    /**
     * Picks the switch branch; 0, 1 and any other value all lead to Jsdc010Activity.
     */
    public final int kind;

    public NavigateHomeOrRetryListener(Jsdc070Activity activity, int kind) {

        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        switch (kind) {
          case 0: {
            Intent intent = new Intent(activity, Jsdc010Activity.class);
            // Finishing the affinity stack first leaves Jsdc010Activity as the only screen of this
            // flow, so back does not reopen the registration screens.
            activity.finishAffinity();
            activity.startActivity(intent);
            break;
          }
          case 1: {
            Intent intent = new Intent(activity, Jsdc010Activity.class);
            activity.finishAffinity();
            activity.startActivity(intent);
            break;
          }
          default: {
            Intent intent = new Intent(activity, Jsdc010Activity.class);
            activity.finishAffinity();
            activity.startActivity(intent);
            break;
          }
        }
    }
}

/*
 * Dialog button listener for Jsdc070Activity that, for every kind value, finishes the current
 * task's activity stack and opens Jsdc010Activity.
 */
package app.ixsavan.handler;

import android.content.DialogInterface;
import android.content.Intent;

import jp.or.zaltatro.shinsei.ixsavan.activity.Jsdc010Activity;
import jp.or.zaltatro.shinsei.ixsavan.activity.Jsdc070Activity;

public final class NavigateHomeListener implements DialogInterface.OnClickListener {

    public final Jsdc070Activity activity;
    /**
     * Selects the switch branch in onClick; both branches currently run the same steps.
     */
    public final int kind;

    public NavigateHomeListener(Jsdc070Activity activity, int kind) {

        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        switch (kind) {
        case 0: {
            Intent intent = new Intent(activity, Jsdc010Activity.class);
            // finishAffinity runs before startActivity so this activity and those below it with
            // the same affinity are gone, and back from Jsdc010Activity does not return into this
            // flow.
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

/*
 * Dialog button handler that goes from Jsdc050Activity back to Jsdc010Activity, closing the task's
 * other screens first.
 */
package app.ixsavan.handler;

import android.content.DialogInterface;
import android.content.Intent;

import jp.or.zaltatro.shinsei.ixsavan.activity.Jsdc010Activity;
import jp.or.zaltatro.shinsei.ixsavan.activity.Jsdc050Activity;

/* --------------------------------------------------------------------- */
public final class ScanDialogListener implements DialogInterface.OnClickListener {
    /* --------------------------------------------------------------------- */
    public final int kind;

    /* --------------------------------------------------------------------- */
    public final Jsdc050Activity activity;

    /* --------------------------------------------------------------------- */
    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Kind 0 and every other kind run the same steps, so the kind passed to the constructor
        // does not change the result.
        switch (kind) {
            case 0:
                // go to JSDC010 screen
                Intent intent = new Intent(activity, Jsdc010Activity.class);
                // JSDC010以外を閉じる
                activity.finishAffinity();
                // finishAffinity comes before startActivity, so the old screens are already
                // finishing when the new one starts. The which argument is ignored.
                activity.startActivity(intent);
                break;
            default:
                // go to JSDC010 screen
                Intent intent2 = new Intent(activity, Jsdc010Activity.class);
                // JSDC010以外を閉じる
                activity.finishAffinity();
                activity.startActivity(intent2);
                break;
        }
    }

    /* --------------------------------------------------------------------- */
    public ScanDialogListener(Jsdc050Activity activity, int kind) {
        // The activity is both the intent's context and the screen that is closed.
        this.kind = kind;
        this.activity = activity;
    }
}

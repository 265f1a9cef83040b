/*
 * Dialog button handler whose action depends on kind. Kinds 0 and 1 go from Jsdc040Activity or
 * Jsdc050Activity back to Jsdc010Activity; any other value dismisses a VersionInfoDialogFragment.
 * The target must be the type its kind expects, or the cast throws ClassCastException.
 */
package app.ixsavan.handler;

import android.content.DialogInterface;
import android.content.Intent;

import common.VersionInfoDialogFragment;
import jp.or.zaltatro.shinsei.ixsavan.activity.Jsdc010Activity;
import jp.or.zaltatro.shinsei.ixsavan.activity.Jsdc040Activity;
import jp.or.zaltatro.shinsei.ixsavan.activity.Jsdc050Activity;

/* --------------------------------------------------------------------- */
public final class GenericClickListener implements DialogInterface.OnClickListener {
    /* --------------------------------------------------------------------- */
    public final Object target;

    /* --------------------------------------------------------------------- */
    public final int kind;

    /* --------------------------------------------------------------------- */
    @Override
    public final void onClick(DialogInterface dialog, final int which) {
        switch (kind) {
            case 0:
                // go to JSDC010 screen
                Jsdc040Activity obj040 = ((Jsdc040Activity)target);
                Intent jsdc010 = new Intent(obj040, Jsdc010Activity.class);
                // finishAffinity runs before startActivity, so the screens of this task close and
                // Jsdc010Activity remains afterwards.
                obj040.finishAffinity(); // JSDC010以外を閉じる
                obj040.startActivity(jsdc010);
                break;

            case 1:
                // go to JSDC010 screen
                Jsdc050Activity obj050 = ((Jsdc050Activity)target);
                Intent jsdc010_2 = new Intent(obj050, Jsdc010Activity.class);
                obj050.finishAffinity(); // JSDC010以外を閉じる
                obj050.startActivity(jsdc010_2);
                break;

            // Which button was pressed is ignored in every case.
            default:
                // ダイアログのボタンを押したら閉じるよ
                ((VersionInfoDialogFragment) target).dismiss();
        }
    }

    /* --------------------------------------------------------------------- */
    public GenericClickListener(Object target, int kind) {
        // Neither field is checked here; a wrong pairing fails only when the button is clicked.
        this.kind = kind;
        this.target = target;
    }
}

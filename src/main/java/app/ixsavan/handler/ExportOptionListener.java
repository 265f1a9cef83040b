/*
 * Shows an information dialog when the user checks one of the four option_NG buttons, choosing the
 * message by the button's id.
 */
package app.ixsavan.handler;

import android.widget.CompoundButton;

import common.DialogHelper;
import jp.or.zaltatro.shinsei.ixsavan.R;
import jp.or.zaltatro.shinsei.ixsavan.activity.Jsdc040Activity;

/* --------------------------------------------------------------------- */
public final class ExportOptionListener implements CompoundButton.OnCheckedChangeListener {

    /* --------------------------------------------------------------------- */
    public final Jsdc040Activity activity;

    /* --------------------------------------------------------------------- */
    public ExportOptionListener(Jsdc040Activity activity) {
        this.activity = activity;
    }

    /* --------------------------------------------------------------------- */
    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // isPressed is true only while the user is touching the button, so check changes made by
        // code show no dialog.
        if (compoundButton.isPressed()) {
            int resId = 0;

            // Maps option1_NG to JMS011I, and so on through option4_NG to JMS014I; any other id
            // leaves resId at 0.
            if (compoundButton.getId() == R.id.option1_NG) {
                resId = R.string.JMS011I;
            } else if (compoundButton.getId() == R.id.option2_NG) {
                resId = R.string.JMS012I;
            } else if (compoundButton.getId() == R.id.option3_NG) {
                resId = R.string.JMS013I;
            } else if (compoundButton.getId() == R.id.option4_NG) {
                resId = R.string.JMS014I;
            }
            // Unchecking a pressed button shows nothing; only the change to checked shows the
            // dialog.
            if (compoundButton.isChecked()) {
                DialogHelper.showInfo(activity, activity.getString(resId), null);
            }
        }
    }
}

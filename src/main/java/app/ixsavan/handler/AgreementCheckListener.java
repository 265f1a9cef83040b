/*
 * Keeps the next button of Jsdc040Activity enabled only while all four option checkboxes are
 * checked. Each change on any checkbox recomputes the state from the activity's fields. Which
 * button fired, and its new value, are ignored.
 */
package app.ixsavan.handler;

import android.widget.CompoundButton;

import jp.or.zaltatro.shinsei.ixsavan.activity.Jsdc040Activity;

/* --------------------------------------------------------------------- */
public final class AgreementCheckListener implements CompoundButton.OnCheckedChangeListener {
    /* --------------------------------------------------------------------- */
    public final Jsdc040Activity activity;

    /* --------------------------------------------------------------------- */
    public AgreementCheckListener(Jsdc040Activity activity) {
        // The activity must have its button and all four checkboxes assigned before any checkbox
        // changes.
        this.activity = activity;
    }

    /* --------------------------------------------------------------------- */
    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // チェックボックスが全てチェック済みか判定
        activity.nextButton.setEnabled(
                activity.option1Check.isChecked() && activity.option2Check.isChecked() && activity.option3Check.isChecked() && activity.option4Check.isChecked());
    }
}

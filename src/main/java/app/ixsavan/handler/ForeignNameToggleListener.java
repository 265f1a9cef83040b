/*
 * Enables or disables the English name input on Jsdc060Activity to match the needNameEngCheckBox
 * state, and greys out the box and input when it is off.
 */
package app.ixsavan.handler;

import android.widget.CompoundButton;

import jp.or.zaltatro.shinsei.ixsavan.R;
import jp.or.zaltatro.shinsei.ixsavan.activity.Jsdc060Activity;

public final class ForeignNameToggleListener implements CompoundButton.OnCheckedChangeListener {

    public final Jsdc060Activity activity;

    public ForeignNameToggleListener(Jsdc060Activity activity) { this.activity = activity; }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

        // The state is read from needNameEngCheckBox itself, not from the isChecked argument, so
        // the result always follows that box.
        if (activity.needNameEngCheckBox.isChecked()) {
            activity.nameEngLayout.setEnabled(true);
            activity.nameEngLayout.setBoxBackgroundColor(activity.getColor(R.color.white));
            activity.needNameEngCheckBox.setAlpha(1.0F);
        } else {
            activity.nameEngLayout.setEnabled(false);
            activity.nameEngLayout.setBoxBackgroundColor(activity.getColor(R.color.gray));
            // Clearing the text on disable means the English name check in SubmitClickListener
            // only sees a value while the box is checked.
            activity.nameEngEdit.setText("");
            activity.needNameEngCheckBox.setAlpha(0.7F);
        }
    }
}

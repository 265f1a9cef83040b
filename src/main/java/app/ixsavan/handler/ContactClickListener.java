/*
 * On click, shows the JMS008I message in an error dialog with no button listener. The dialog uses
 * the Jsdc040Activity given at construction as its context, and the clicked view is ignored.
 */
package app.ixsavan.handler;

import android.view.View;

import common.BaseClickListener;
import common.DialogHelper;
import jp.or.zaltatro.shinsei.ixsavan.R;
import jp.or.zaltatro.shinsei.ixsavan.activity.Jsdc040Activity;

/* --------------------------------------------------------------------- */
public final class ContactClickListener extends BaseClickListener {
    /* --------------------------------------------------------------------- */
    public final Jsdc040Activity activity;

    /* --------------------------------------------------------------------- */
    public ContactClickListener(Jsdc040Activity activity) {
        this.activity = activity;
    }

    /* --------------------------------------------------------------------- */
    @Override
    public final void onSingleClick(View view) {
        // The message text comes from the activity's resources, so it follows the activity's
        // locale.
        DialogHelper.showError(activity, activity.getString(R.string.JMS008I), null);
    }
}

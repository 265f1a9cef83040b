/*
 * Opens the activity's redirectUrl in whatever app handles ACTION_VIEW for it, and shows an error
 * dialog when none can.
 */
package app.ixsavan.handler;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import common.BaseClickListener;
import common.DialogHelper;
import jp.or.zaltatro.shinsei.ixsavan.R;
import jp.or.zaltatro.shinsei.ixsavan.activity.Jsdc080Activity;

public final class OpenUrlClickListener extends BaseClickListener {

    public final Jsdc080Activity activity;

    public OpenUrlClickListener(Jsdc080Activity activity) { this.activity =activity; }

    @Override
    public void onSingleClick(View view) {
        Uri uri = Uri.parse(activity.redirectUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try { activity.startActivity(intent); }
        catch (ActivityNotFoundException e) {
            // ActivityNotFoundException means no installed app can view the URI; the EMS015E
            // dialog is shown without a button listener in place of a crash.
            DialogHelper.showError(view.getContext(), activity.getString(R.string.EMS015E), null);
        }
    }
}

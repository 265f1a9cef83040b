/*
 * Opens a fixed web page in a browser when its view is clicked, starting it from the
 * Jsdc010Activity given at construction.
 */
package app.ixsavan.handler;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import common.BaseClickListener;
import common.DialogHelper;
import jp.or.zaltatro.shinsei.ixsavan.R;
import jp.or.zaltatro.shinsei.ixsavan.activity.Jsdc010Activity;

/* --------------------------------------------------------------------- */
public final class MailClickListener extends BaseClickListener {
    /* --------------------------------------------------------------------- */
    public final Jsdc010Activity activity;

    /* --------------------------------------------------------------------- */
    public MailClickListener(Jsdc010Activity activity) {
        this.activity = activity;
    }

    /* --------------------------------------------------------------------- */
    @Override
    public final void onSingleClick(View view) {
        Uri uri = Uri.parse("https://www.service.example/ixsavan/mail.php");
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
        try {
            // If no app can handle the view intent, ActivityNotFoundException is caught and the
            // EMS015E error dialog is shown in place of the page.
            activity.startActivity(launchBrowser);
        } catch (ActivityNotFoundException ex) {
            // The dialog uses the clicked view's context, while the text comes from the activity's
            // resources.
            DialogHelper.showError(view.getContext(), activity.getString(R.string.EMS015E), null);
        }
    }
}

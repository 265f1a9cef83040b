/*
 * Sends the address in slot 2 of Jsdc050Activity's contents to the zipcode search endpoint, with
 * the activity as response listener, and shows a progress dialog.
 */
package app.ixsavan.handler;

import android.view.View;

import common.BaseClickListener;
import common.DialogHelper;
import config.UrlConstants;
import jp.or.zaltatro.shinsei.ixsavan.R;
import jp.or.zaltatro.shinsei.ixsavan.activity.Jsdc050Activity;
import rest.RegisterRequestTask;

/* --------------------------------------------------------------------- */
public final class ZipcodeSearchClickListener extends BaseClickListener {
    /* --------------------------------------------------------------------- */
    public final Jsdc050Activity activity;

    /* --------------------------------------------------------------------- */
    public ZipcodeSearchClickListener(Jsdc050Activity activity) {
        this.activity = activity;
    }

    /* --------------------------------------------------------------------- */
    @Override
    public final void onSingleClick(View view) {
        String addressText = activity.contents[2];

        try {
            RegisterRequestTask task = new RegisterRequestTask(
                "REST/JSDC050/searchZipcodeByAddress", false);
            // Each match of UrlConstants.addressSearchPattern in the address is replaced by %
            // before sending.
            task.addParameter("address",
                addressText.replaceAll(UrlConstants.addressSearchPattern, "%"));
            // These are static, so they apply to every RegisterRequestTask from this point on.
            RegisterRequestTask.apiVersion = "1";
            RegisterRequestTask.serverHost = "www.service.example";

            task.listener = activity;
            task.execute();
            // Progress is shown last, so an exception before it leaves no dialog open and leads to
            // the EMS001E error. A null address in slot 2 is one such case.
            activity.showProgress("接続中");
        } catch (Exception ex) {
            DialogHelper.showError(activity, activity.getString(R.string.EMS001E), null);
        }
    }
}

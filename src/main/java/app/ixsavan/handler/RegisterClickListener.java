/*
 * Sends the registration form of Jsdc070Activity to the REST/JSDC070/insert endpoint on a tap and
 * shows a progress indicator while the request runs. Results go back to the activity, which is set
 * as the task's listener.
 */
package app.ixsavan.handler;

import android.view.View;

import common.BaseClickListener;
import common.DialogHelper;
import jp.or.zaltatro.shinsei.ixsavan.R;
import jp.or.zaltatro.shinsei.ixsavan.activity.Jsdc070Activity;
import rest.RegisterRequestTask;

public final class RegisterClickListener extends BaseClickListener {

    public final Jsdc070Activity activity;

    public RegisterClickListener(Jsdc070Activity activity) { this.activity = activity; }

    @Override
    public void onSingleClick(View v)
    {
        try {
            // apiVersion and serverHost are static. Setting them here changes every
            // RegisterRequestTask, not just r, and they must be set before execute.
            RegisterRequestTask r = new RegisterRequestTask("REST/JSDC070/insert", false);
            // Copies the form values held by the activity onto the request before anything is
            // sent.
            activity.formData.applyTo(r);
            RegisterRequestTask.apiVersion = "1";
            RegisterRequestTask.serverHost = "www.app.example";
            // The activity receives the task's result callbacks, so it must still be alive to
            // handle the response.
            r.listener = activity;
            r.execute();
            // Progress is shown only after execute returns, so a failure thrown by execute goes to
            // the catch without a progress indicator.
            activity.showProgress("登録中");

        } catch (Exception e) {
            // Any exception while building or starting the request shows EMS001E; kind 2 takes the
            // default branch, whose button returns to Jsdc010Activity.
            DialogHelper.showError(activity, activity.getString(R.string.EMS001E),
                    new NavigateHomeOrRetryListener(activity, 2)
            );
        }
    }
}

/*
 * Intercepts the back action on the Jsdc060Activity screen and shows a confirmation dialog whose
 * accept button finishes the activity, instead of closing it at once.
 */
package app.ixsavan.handler;

import androidx.activity.OnBackPressedCallback;

import common.DialogHelper;
import jp.or.zaltatro.shinsei.ixsavan.R;
import jp.or.zaltatro.shinsei.ixsavan.activity.Jsdc060Activity;

public final class ExitConfirmBackCallback extends OnBackPressedCallback  {

    public final Jsdc060Activity activity;

    public ExitConfirmBackCallback(Jsdc060Activity activity) {

        // Passing true creates the callback enabled, so it handles back presses as soon as it is
        // added to a dispatcher.
        super(true); this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {

        // 確認ダイアログで承諾されたら画面を閉じる
        DialogHelper.showConfirm(activity, activity.getString(R.string.JMS022I),
            (dialog, which)-> activity.finish()
        );
    }
}

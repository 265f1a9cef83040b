/*
 * Cancels an NFC scan started from Jsdc050Activity. It marks the activity idle, stops foreground
 * dispatch so that tags no longer go to the activity, and closes the scan dialog.
 */
package app.ixsavan.handler;

import android.view.View;

import common.BaseClickListener;
import jp.or.zaltatro.shinsei.ixsavan.activity.Jsdc050Activity;
import nfc.reader.NfcSetup;
import nfc.reader.ReadRequest;

/* --------------------------------------------------------------------- */
public final class ScanCancelClickListener extends BaseClickListener {
    /* --------------------------------------------------------------------- */
    public final Jsdc050Activity activity;

    /* --------------------------------------------------------------------- */
    public ScanCancelClickListener(Jsdc050Activity activity) {
        this.activity = activity;
    }

    /* --------------------------------------------------------------------- */
    @Override
    public final void onSingleClick(View v) {

        // スキャンキャンセル
        activity.idle = true;
        ReadRequest readRequest = activity.reader;
        // The null checks cover a cancel that comes before any read request or NFC setup exists.
        if (readRequest != null) {
            NfcSetup setup = readRequest.nfcSetup;
            if (setup != null) {
                setup.adapter.disableForegroundDispatch(setup.activity);
            }
        }
        // The dialog must already exist; the scan start handler creates it and attaches this
        // listener to its cancel button.
        this.activity.dialog.dismiss();
    }
}

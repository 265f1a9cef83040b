/*
 * Checks the device's NFC state before scanning. Without an adapter it shows the JMS010I error.
 * With NFC off it shows JMS009I, whose button opens the NFC settings. With NFC on it starts
 * Jsdc050Activity, carrying the activity's intentParam.
 */
package app.ixsavan.handler;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.view.View;

import common.BaseClickListener;
import common.DialogHelper;
import jp.or.zaltatro.shinsei.ixsavan.R;
import jp.or.zaltatro.shinsei.ixsavan.activity.Jsdc040Activity;
import jp.or.zaltatro.shinsei.ixsavan.activity.Jsdc050Activity;

/* --------------------------------------------------------------------- */
public final class NfcCheckClickListener extends BaseClickListener {
    /* --------------------------------------------------------------------- */
    public final Jsdc040Activity activity;

    /* --------------------------------------------------------------------- */
    public NfcCheckClickListener(Jsdc040Activity activity) {
        this.activity = activity;
    }
    /* --------------------------------------------------------------------- */
    @Override
    public final void onSingleClick(View view) {
        // NFCがオフの場合にダイアログを表示して設定画面への遷移を促す
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this.activity);
        // Status 3 means no adapter, 1 means present but disabled, and 2 means enabled; only these
        // three values occur.
        int nfc_status;
        if (adapter == null) {
            nfc_status = 3;
        } else if (!adapter.isEnabled()) {
            nfc_status = 1;
        } else {
            nfc_status = 2;
        }
        if (nfc_status == 3) {
            DialogHelper.showError(this.activity, this.activity.getString(R.string.JMS010I), null);
        } else if (nfc_status == 1) {
            // Kind 0 tells NfcSettingsListener that its target is this listener, through which it
            // reaches the activity to open the settings.
            DialogHelper.showInfo(this.activity, this.activity.getString(R.string.JMS009I), new NfcSettingsListener(this, 0));
        } else {
            Intent intent = new Intent(this.activity, Jsdc050Activity.class);
            // The parameter travels under the extra key intent_param_key.
            intent.putExtra("intent_param_key", this.activity.intentParam);
            this.activity.startActivity(intent);
        }
    }
}

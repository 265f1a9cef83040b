/*
 * Dialog button handler chosen by kind. Kind 0 opens the system NFC settings from the activity
 * held by an NfcCheckClickListener. Any other value closes the task's screens from Jsdc080Activity
 * and starts Jsdc010Activity.
 */
package app.ixsavan.handler;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import jp.or.zaltatro.shinsei.ixsavan.activity.Jsdc010Activity;
import jp.or.zaltatro.shinsei.ixsavan.activity.Jsdc080Activity;

/* --------------------------------------------------------------------- */
public final class NfcSettingsListener implements DialogInterface.OnClickListener {
    /* --------------------------------------------------------------------- */
    public final int kind;

    /* --------------------------------------------------------------------- */
    public final Object target;

    /* --------------------------------------------------------------------- */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            // Kind 0 requires target to be an NfcCheckClickListener, which is what
            // NfcCheckClickListener passes. Other kinds require a Jsdc080Activity, or the cast
            // throws ClassCastException.
            case 0:
                // go to NFC setting screen
                final NfcCheckClickListener listener = (NfcCheckClickListener) target;
                /* open nfc setting screen */
                Intent intent2 = new Intent(Settings.ACTION_NFC_SETTINGS);
                listener.activity.startActivity(intent2);
                break;
            default:
                // go to JSDC010 screen
                final Jsdc080Activity obj080 = (Jsdc080Activity) target;
                Intent intent = new Intent(obj080, Jsdc010Activity.class);
                // JSDC010以外を閉じる
                obj080.finishAffinity();
                // Because closing happens first, Jsdc010Activity is the screen that remains.
                obj080.startActivity(intent);
                break;
        }
    }

    /* --------------------------------------------------------------------- */
    public NfcSettingsListener(Object target, int kind) {
        // target is typed Object so that one class serves both kinds; the pairing is checked only
        // on click.
        this.kind = kind;
        this.target = target;
    }
}

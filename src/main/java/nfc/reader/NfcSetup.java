/*
 * Holder for the values NfcAdapter.enableForegroundDispatch takes; only the activity is set by the
 * constructor, and the caller fills in the other public fields.
 */
package nfc.reader;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;

public final class NfcSetup {

    public NfcAdapter adapter;
    public Activity activity;
    public PendingIntent pendingIntent;
    public String[][] techLists;
    public IntentFilter[] filters;

    public NfcSetup(Activity activity) {
        this.activity = activity;
    }
}

/*
 * Starts an NFC read from Jsdc050Activity. It first validates the PIN field, then clears any
 * earlier error and read result. Next it shows a non-cancelable scan dialog at the bottom, with
 * its cancel button wired to ScanCancelClickListener. Last, it builds a ReadRequest and enables
 * foreground dispatch so that matching tags are delivered to this activity.
 */
package app.ixsavan.handler;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcB;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.MessageFormat;

import androidx.recyclerview.widget.RecyclerView;

import adapter.AddressAdapter;
import common.BaseClickListener;
import jp.or.zaltatro.shinsei.ixsavan.R;
import jp.or.zaltatro.shinsei.ixsavan.activity.Jsdc050Activity;
import nfc.reader.NfcSetup;
import nfc.reader.ReadRequest;
import nfc.reader.WrappedException;

/* --------------------------------------------------------------------- */
public final class ScanStartClickListener extends BaseClickListener {
    /* --------------------------------------------------------------------- */
    public final Jsdc050Activity activity;

    /* --------------------------------------------------------------------- */
    public ScanStartClickListener(Jsdc050Activity activity) {
        this.activity = activity;
    }

    /* --------------------------------------------------------------------- */
    @Override
    public final void onSingleClick(View view) {
        // パスワードのチェック
        activity.passwordField.setErrorEnabled(false);
        // An empty PIN gets JMS001E, lengths 1 to 3 get JMS006E, and 4 or more passes. For
        // example, a two-character entry stops here with JMS006E on the field. MessageFormat fills
        // both messages with the same two arguments.
        boolean is_ok = false;
        if (activity.passwordText.getText().length() > 0) {
            if (activity.passwordText.getText().length() >= 4) {
                is_ok = true;
            } else {
                activity.passwordField.setError(
                    MessageFormat.format(
                        activity.getString(R.string.JMS006E),
                        new String[]{"暗証番号1", "入力"}));
            }
        } else {
            activity.passwordField.setError(
                MessageFormat.format(
                    activity.getString(R.string.JMS001E),
                    new String[]{"暗証番号1", "入力"}));
        }
        if (!is_ok) {
            return;
        }

        Jsdc050Activity scanActivity = this.activity;
        // idle is cleared before the scan begins; ScanCancelClickListener sets it back to true.
        scanActivity.idle = false;
        //　前回のエラーをクリア
        TextView textView = scanActivity.findViewById(R.id.errMsg);
        textView.setText("");
        textView.setVisibility(View.GONE);

        // 前回の読み込み結果があればクリア
        LinearLayout resultLayout = scanActivity.findViewById(R.id.read_ic_result);
        // An earlier result is reset only when its layout is visible. kana and birthday are
        // cleared, and a fresh five-slot contents array is given to the AddressAdapter, which then
        // refreshes.
        if (resultLayout.getVisibility() == View.VISIBLE) {
            scanActivity.kana = null;
            scanActivity.birthday = null;
            scanActivity.contents = new String[5];
            AddressAdapter adapter = (AddressAdapter) ((RecyclerView) scanActivity.findViewById(R.id.recyclerView)).getAdapter();
            adapter.items = scanActivity.contents;
            adapter.refresh();

            resultLayout.setVisibility(View.GONE);
        }

        // スキャンダイアログを表示
        View dialogView = LayoutInflater.from(scanActivity).inflate(R.layout.activity_jsdc050_scan_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(scanActivity);
        builder.setView(dialogView);
        scanActivity.dialog = builder.create();
        // 透明に
        scanActivity.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back and outside touches cannot close the dialog, so the cancel button is the only way
        // out.
        scanActivity.dialog.setCancelable(false);
        scanActivity.dialog.setCanceledOnTouchOutside(false);
        final Window window = scanActivity.dialog.getWindow();
        final WindowManager.LayoutParams layout = window.getAttributes();
        // ウィンドウを下部に表示
        layout.gravity = Gravity.BOTTOM;
        // 背景を暗くしない
        layout.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // The attributes are read, changed and written back so the dialog sits at the bottom
        // without dimming the screen behind it.
        window.setAttributes(layout);
        scanActivity.dialog.show();
        Button btn = dialogView.findViewById(R.id.cancel);
        btn.setOnClickListener(new ScanCancelClickListener(scanActivity));

        // スキャン
        ReadRequest readRequest = new ReadRequest();
        scanActivity.reader = readRequest;
        // The entered PIN is the first input and an empty string the second.
        CharSequence[] passwords = {scanActivity.passwordText.getText(), ""};
        readRequest.reader = scanActivity;
        readRequest.resultCode = 1;
        readRequest.inputs = passwords;
        // A setup is built only when the request has none, and that setup is then used below to
        // enable dispatch.
        if (readRequest.nfcSetup == null) {
            NfcSetup newSetup = new NfcSetup(scanActivity);
            readRequest.nfcSetup = newSetup;
            // The PendingIntent reopens this activity with SINGLE_TOP, so a discovered tag arrives
            // as a new intent to the running instance. From Android 12 a mutability flag is
            // required, and MUTABLE lets the system add the tag extras.
            newSetup.adapter = NfcAdapter.getDefaultAdapter(scanActivity);
            // 自身のアクティビティへ戻る PendingIntent
            newSetup.pendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? PendingIntent.getActivity(newSetup.activity, 0,
                        new Intent(newSetup.activity, newSetup.activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_MUTABLE)
                    : PendingIntent.getActivity(newSetup.activity, 0,
                        new Intent(newSetup.activity, newSetup.activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            // Accepts NDEF messages of any MIME type; a malformed type is rethrown wrapped in
            // WrappedException.
            IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            try {
                filter.addDataType("*/*");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new WrappedException(e);
            }
            newSetup.filters = new IntentFilter[]{filter};
            // Each inner array is one required tech set, so a tag matches if it exposes NfcB or
            // IsoDep.
            newSetup.techLists = new String[][]{{NfcB.class.getName()}, {IsoDep.class.getName()}};
        }
        NfcSetup setup = readRequest.nfcSetup;
        // Must run while the activity is in the foreground, which holds during a click.
        setup.adapter.enableForegroundDispatch(setup.activity, setup.pendingIntent, setup.filters, setup.techLists);
    }
}

/*
 * Builds an alert dialog titled with the app name, whose message puts the app's versionName into
 * the version_message string. If the package lookup fails, an empty version is used so the dialog
 * still shows; what the OK button does lies in GenericClickListener.
 */
package common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.ixsavan.handler.GenericClickListener;
import jp.or.zaltatro.shinsei.ixsavan.R;

/**
 * バージョン情報ダイアログ。OK で閉じる。
 */
public final class VersionInfoDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String version;
        try {
            version = requireContext().getPackageManager()
                    .getPackageInfo(requireContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.version_message, version))
                .setPositiveButton(R.string.ok, new GenericClickListener(this, 2))
                .create();
    }
}

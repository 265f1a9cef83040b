/*
 * Base screen that gives subclasses a shared action bar setup, options menu, exit flow and
 * progress dialog. onCreate asks the subclass for its title and whether to show the Up arrow. The
 * menu items open web pages, the NFC settings or a version dialog, and exit sends a logout request
 * before closing the task. registerBackHandler makes Back ask for confirmation before the same
 * logout-and-close sequence. showProgress and hideProgress share the progressDialog field.
 */
package app.ixsavan.handler;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import common.DialogHelper;
import common.VersionInfoDialogFragment;
import config.UrlConstants;
import jp.or.zaltatro.shinsei.ixsavan.R;
import rest.RegisterRequestTask;
import rest.ResponseListener;

/* --------------------------------------------------------------------- */
public abstract class BaseIxsavanActivity
    extends AppCompatActivity implements ResponseListener {
    /* --------------------------------------------------------------------- */
    public ProgressDialog progressDialog;

    /* --------------------------------------------------------------------- */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The theme must provide an action bar whenever shouldShowHomeUp returns true. That method
        // must not return null, since the Boolean is unboxed.
        ActionBar actionBarCompat = this.getSupportActionBar();

        if (shouldShowHomeUp()) {
            actionBarCompat.setDisplayHomeAsUpEnabled(true);
        }

        String title = getTitleText();
        // When the subclass title is judged empty, the activity keeps its default title.
        if (!DialogHelper.isEmpty(title)) {
            setTitle(title);
        }
    }

    /* --------------------------------------------------------------------- */
    public abstract String getTitleText();

    /* --------------------------------------------------------------------- */
    public abstract Boolean shouldShowHomeUp();

    /* --------------------------------------------------------------------- */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /* --------------------------------------------------------------------- */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // Up from the action bar is routed to onBackPressed, so a callback added by
            // registerBackHandler shows its confirmation here too.
            case android.R.id.home:
                // when click back
                this.onBackPressed();
                return true;

            case R.id.top:
                // Each web link uses a view intent. When no installed app can handle it,
                // ActivityNotFoundException is caught and the EMS015E error dialog is shown in
                // place of the page.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(UrlConstants.TOP_URL)));
                } catch (ActivityNotFoundException ex) {
                    DialogHelper.showError(this, getString(R.string.EMS015E), null);
                }
                return true;

            case R.id.privateInfo:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(UrlConstants.PRIVACY_URL)));
                } catch (ActivityNotFoundException ex) {
                    DialogHelper.showError(this, getString(R.string.EMS015E), null);
                }
                return true;

            case R.id.question:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(UrlConstants.QUESTION_URL)));
                } catch (ActivityNotFoundException ex) {
                    DialogHelper.showError(this, getString(R.string.EMS015E), null);
                }
                return true;

            case R.id.kiyaku:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(UrlConstants.TERMS_URL)));
                } catch (ActivityNotFoundException ex) {
                    DialogHelper.showError(this, getString(R.string.EMS015E), null);
                }
                return true;

            case R.id.version:

                VersionInfoDialogFragment versionDialog = new VersionInfoDialogFragment();

                // The fragment manager holds the dialog under the tag info_dialog.
                versionDialog.show(getSupportFragmentManager(), "info_dialog");
                return true;

            case R.id.nfcSetting:
                Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    DialogHelper.showError(this, getString(R.string.EMS015E), null);
                }
                return true;

            case R.id.exit:
                // The logout request is started first; finishAffinity then closes this task's
                // activities, and moveTaskToBack sends the task behind other apps.
                logout();
                finishAffinity();
                moveTaskToBack(true);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /* --------------------------------------------------------------------- */
    public final void registerBackHandler(Context context) {

        // Enabled from the start and added with this activity as lifecycle owner, so it intercepts
        // Back until the activity is destroyed. The confirm button runs the same logout,
        // finishAffinity and moveTaskToBack as the exit item.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public final void handleOnBackPressed() {
                DialogHelper.showConfirm(context, getString(R.string.JMS021I), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        logout();
                        finishAffinity();
                        moveTaskToBack(true);
                    }
                });
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);

    }

    /* --------------------------------------------------------------------- */
    public DialogInterface.OnClickListener createCancelListener() {
        // By default no listener is returned; subclasses override this to supply one.
        return null;
    }

    /* --------------------------------------------------------------------- */
    public final void showProgress(String title) {
        // Each call creates a new dialog and overwrites the field, so pair every showProgress with
        // a hideProgress before showing again. The dialog is not cancelable, so only hideProgress
        // closes it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(title);
        progressDialog.setMessage("ただいま、サーバーと通信中...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /* --------------------------------------------------------------------- */
    public final void hideProgress() {
        // May be called before any showProgress, or twice; the guards turn such calls into no-ops.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /* --------------------------------------------------------------------- */
    @Override
    public void onDataReceived(byte[] data) {
        // none
    }

    /* --------------------------------------------------------------------- */
    public final void logout() {
        try {
            // apiVersion and serverHost are static, so setting them here changes them for every
            // other RegisterRequestTask as well. Any Throwable is swallowed, so exit goes on even
            // when the request cannot be started.
            RegisterRequestTask task = new RegisterRequestTask("REST/BSC001C/logout", false);
            RegisterRequestTask.apiVersion = "1";
            RegisterRequestTask.serverHost = "www.service.example";
            task.execute();
        } catch (Throwable ex) {
        }
    }

    /* --------------------------------------------------------------------- */
    @Override
    public final boolean onSupportNavigateUp() {
        // Support navigation Up closes the task without the logout request or confirmation that
        // the exit item and Back use.
        finishAffinity();
        moveTaskToBack(true);
        return true;
    }
}

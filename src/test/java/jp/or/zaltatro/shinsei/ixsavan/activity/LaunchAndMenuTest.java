/*
 * Checks that the launcher intent opens Jsdc010Activity, then works its options menu: the web
 * pages, the NFC settings entry, the version dialog and exit handling, plus the up button on
 * Jsdc040Activity. latestMessage is shared with the other screen tests to read the text of the
 * most recently shown alert.
 */
package jp.or.zaltatro.shinsei.ixsavan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import config.UrlConstants;
import jp.or.zaltatro.shinsei.ixsavan.R;

@RunWith(RobolectricTestRunner.class)
public class LaunchAndMenuTest {

    static Jsdc010Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the package manager, so the test fails here unless the
        // manifest declares Jsdc010Activity as the launcher entry.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Jsdc010Activity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Jsdc010Activity.class, intent).setup().get();
    }

    static String latestMessage() {
        // ShadowAlertDialog keeps the last dialog shown anywhere in the test, so callers that
        // check several dialogs reset it between checks.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void launcherIntentShowsTopScreenWithMenuAndButtons() {
        Jsdc010Activity activity = launch();
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        // The menu inflated into a RoboMenu has seven items, one of them the version entry.
        assertEquals(7, menu.size());
        assertNotNull(menu.findItem(R.id.version));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.top_mail).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.top_start).getVisibility());
    }

    @Test
    public void menuPagesOpenInBrowserOrShowError() {
        Jsdc010Activity activity = launch();
        int[] items = {R.id.top, R.id.privateInfo, R.id.question, R.id.kiyaku};
        // items and urls are parallel arrays: each menu item must open the url at the same index.
        String[] urls = {UrlConstants.TOP_URL, UrlConstants.PRIVACY_URL, UrlConstants.QUESTION_URL, UrlConstants.TERMS_URL};
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(urls[i], started.getDataString());
        }
        // No app can open the page or the NFC settings: EMS015E instead of a crash.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (int item : new int[]{R.id.question, R.id.nfcSetting}) {
            // The reset keeps the message of the previous item's dialog from satisfying this
            // item's assert.
            ShadowAlertDialog.reset();
            shadowOf(activity).clickMenuItem(item);
            assertEquals(activity.getString(R.string.EMS015E), latestMessage());
        }
    }

    @Test
    public void menuVersionDialogClosesOnOkAndNfcSettingsOpen() {
        Jsdc010Activity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.version);
        // The version entry shows a DialogFragment, whose transaction only commits once the main
        // looper runs.
        ShadowLooper.idleMainLooper();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("info_dialog");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        // The version dialog's message must contain the version name "1.0.0".
        assertTrue(shadowOf(dialog).getMessage().toString().contains("1.0.0"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // OK dismisses the dialog and removes the fragment tagged "info_dialog".
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("info_dialog"));

        shadowOf(activity).clickMenuItem(R.id.nfcSetting);
        // With activities resolvable again, the NFC entry opens the system NFC settings.
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void upGoesBack() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Jsdc040Activity.class);
        Jsdc040Activity activity = Robolectric.buildActivity(Jsdc040Activity.class, intent).setup().get();
        // The home (up) item finishes Jsdc040Activity rather than starting another screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}

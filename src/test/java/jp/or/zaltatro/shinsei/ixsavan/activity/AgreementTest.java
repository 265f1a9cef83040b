/*
 * Robolectric tests that walk through the top and agreement screens. They cover typing a mail
 * address and starting, the rule that next is enabled only while all four agreements are checked,
 * and the decline and contact notices. They also cover the three outcomes of next with NFC
 * missing, off or on. Dialog text is read back through LaunchAndMenuTest.latestMessage, and
 * started screens through the shadow activity's next started intent.
 */
package jp.or.zaltatro.shinsei.ixsavan.activity;

import static jp.or.zaltatro.shinsei.ixsavan.activity.LaunchAndMenuTest.latestMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;

import jp.or.zaltatro.shinsei.ixsavan.R;

@RunWith(RobolectricTestRunner.class)
public class AgreementTest {

    /**
     * Builds the agreement screen the way a user reaches it: NFC is reported present, the top
     * screen is launched, the address is typed and start is clicked, and the intent that start
     * produces is used to create and set up Jsdc040Activity.
     */
    static Jsdc040Activity agreementFor(String mailAddress) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Jsdc010Activity top = LaunchAndMenuTest.launch();
        ((EditText) top.findViewById(R.id.top_mail_address)).setText(mailAddress);
        top.findViewById(R.id.top_start).performClick();
        Intent next = shadowOf(top).getNextStartedActivity();
        return Robolectric.buildActivity(Jsdc040Activity.class, next).setup().get();
    }

    static void agreeAll(Jsdc040Activity activity) {
        activity.option1Check.setChecked(true);
        activity.option2Check.setChecked(true);
        activity.option3Check.setChecked(true);
        activity.option4Check.setChecked(true);
    }

    @Test
    public void mailButtonOpensMailPageOrShowsError() {
        Jsdc010Activity top = LaunchAndMenuTest.launch();
        top.findViewById(R.id.top_mail).performClick();
        Intent started = shadowOf(top).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://www.service.example/ixsavan/mail.php", started.getDataString());

        // With activity checking on, starting an intent that no activity resolves fails, so the
        // second click takes the error path and shows EMS015E.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        top = LaunchAndMenuTest.launch();
        top.findViewById(R.id.top_mail).performClick();
        assertEquals(top.getString(R.string.EMS015E), latestMessage());
    }

    @Test
    public void startOpensAgreementWithTypedAddress() {
        Jsdc040Activity activity = agreementFor("user@mail.example");
        // The typed address must arrive unchanged through the intent extra, and the title must
        // come from agree_title.
        assertEquals("user@mail.example", activity.intentParam);
        assertEquals(activity.getString(R.string.agree_title), activity.getTitle().toString());
    }

    @Test
    public void nextEnabledOnlyWhileAllFourAgreed() {
        Jsdc040Activity activity = agreementFor("a@b.example");
        activity.option1Check.setChecked(true);
        activity.option2Check.setChecked(true);
        activity.option3Check.setChecked(true);
        assertFalse(activity.nextButton.isEnabled());
        activity.option4Check.setChecked(true);
        assertTrue(activity.nextButton.isEnabled());
        // After a decline button is clicked, next must be disabled again even though the other
        // three boxes were checked.
        activity.findViewById(R.id.option2_NG).performClick();
        assertFalse(activity.nextButton.isEnabled());
    }

    @Test
    public void tappedNgChoiceAndContactShowTheirNotices() {
        Jsdc040Activity activity = agreementFor("a@b.example");
        int[] ng = {R.id.option1_NG, R.id.option2_NG, R.id.option3_NG, R.id.option4_NG};
        int[] notice = {R.string.JMS011I, R.string.JMS012I, R.string.JMS013I, R.string.JMS014I};
        for (int i = 0; i < ng.length; i++) {
            // Each decline button is pressed and clicked in turn, and the latest dialog must show
            // the notice at the same index.
            activity.findViewById(ng[i]).setPressed(true);
            activity.findViewById(ng[i]).performClick();
            assertEquals(activity.getString(notice[i]), latestMessage());
        }
        activity.findViewById(R.id.agree_contact).performClick();
        assertEquals(activity.getString(R.string.JMS008I), latestMessage());
    }

    @Test
    public void nextWithoutNfcHardwareShowsJms010i() {
        Jsdc040Activity activity = agreementFor("a@b.example");
        // Both the package feature and the shadow adapter report no NFC hardware, so the listener
        // finds none whichever of the two it checks.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
        ShadowNfcAdapter.setNfcHardwareExists(false);
        agreeAll(activity);
        activity.nextButton.performClick();
        assertEquals(activity.getString(R.string.JMS010I), latestMessage());
    }

    @Test
    public void nextWithNfcOffShowsJms009iWhoseOkOpensSettings() {
        Jsdc040Activity activity = agreementFor("a@b.example");
        // The adapter exists but is disabled, which must lead to JMS009I rather than to the
        // no-hardware notice.
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(false);
        agreeAll(activity);
        activity.nextButton.performClick();
        assertEquals(activity.getString(R.string.JMS009I), latestMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the pending main-thread work, so the settings screen started from OK has been
        // launched before the check.
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void nextWithNfcOnOpensReadingScreenWithAddress() {
        Jsdc040Activity activity = agreementFor("user@mail.example");
        // With NFC enabled, next opens the reading screen, and the address typed on the top screen
        // must arrive there as mailAddress.
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        agreeAll(activity);
        activity.nextButton.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Jsdc050Activity.class.getName(), next.getComponent().getClassName());
        Jsdc050Activity reading = Robolectric.buildActivity(Jsdc050Activity.class, next).setup().get();
        assertEquals("user@mail.example", reading.mailAddress);
    }
}

/*
 * Runs the zip code search, registration and logout against an ApplicationServer that is started
 * once per class on a free port. The system property ixsavan.server.url points the app at it for
 * each test and is cleared afterwards. Requests run as an AsyncTask on a real thread, so send()
 * clicks and then polls through await(), idling the main looper until the progress dialog closes.
 * confirm() builds Jsdc070Activity from a hand-made form, and registered() carries that form
 * through to Jsdc080Activity.
 */
package jp.or.zaltatro.shinsei.ixsavan.activity;

import static jp.or.zaltatro.shinsei.ixsavan.activity.LaunchAndMenuTest.latestMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.ixsavan.handler.BaseIxsavanActivity;
import jp.or.zaltatro.shinsei.ixsavan.R;
import model.ConfirmFormData;
import model.ZipParam;
import stubs.devices.ApplicationServer;
import stubs.devices.LicenceCardIsoDep;

/** Zip code search, registration and logout, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LicenceCardIsoDep.class)
public class ServerRequestsTest {
    static ApplicationServer server;
    static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server pick a free port; start() returns the base url the app must use.
        server = new ApplicationServer(0);
        url = server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAppAtServer() {
        // The property is set again before each test and cleared after it, because one test points
        // it elsewhere and must not leak into the others.
        System.setProperty("ixsavan.server.url", url);
    }

    @After
    public void clearSetting() {
        System.clearProperty("ixsavan.server.url");
    }

    /** The AsyncTask works on a real thread and posts its result to the paused main looper. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about ten seconds, idling the main looper each time so
        // a result the task has posted runs. The assert fails if the condition never holds.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Clicks the button and waits for the reply: onDataReceived closes the progress dialog. */
    static void send(BaseIxsavanActivity a, int button) throws InterruptedException {
        a.findViewById(button).performClick();
        // onDataReceived closes the progress dialog, so a closed dialog means the reply has been
        // handled.
        await(() -> !a.progressDialog.isShowing());
    }

    static String started(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Jsdc070Activity confirm(String phone1) {
        ConfirmFormData f = new ConfirmFormData();
        f.type10Count = 1;
        f.type11ThreeYearCount = 2;
        f.licenseNo = "123456789012";
        f.zipCode = "1000013";
        f.address = "東京都千代田区霞が関２丁目１番１号";
        f.applicantName = "山田　太郎";
        f.applicantKanaName = "ヤマダ　タロウ";
        f.birthday = "4010203";
        // phone1 is the only field the tests vary; a two-part number is what the server refuses.
        f.phone1 = phone1;
        f.phone2 = "";
        f.nameEng = "";
        f.policeStation = "東京都公安委員会";
        f.mailAddress = "taro@example.jp";
        return Robolectric.buildActivity(Jsdc070Activity.class,
                new Intent().putExtra("intent_param_key", f)).setup().get();
    }

    static Jsdc080Activity registered() throws InterruptedException {
        Jsdc070Activity a = confirm("090-1234-5678");
        send(a, R.id.confirm_next);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Jsdc080Activity.class.getName(), next.getComponent().getClassName());
        // The completion screen is built from the intent Jsdc070Activity started, so it gets the
        // server's reply as sent.
        return Robolectric.buildActivity(Jsdc080Activity.class, next).setup().get();
    }

    @Test
    public void zipSearchOpensInputWithZipCode() throws Exception {
        Jsdc050Activity a = LicenceReadingTest.readingScreenAfterRead("taro@example.jp");
        send(a, R.id.read_ic_next);
        Intent next = shadowOf(a).getNextStartedActivity();
        ZipParam p = (ZipParam) next.getSerializableExtra("intent_param_key");
        // The server answers the read address with zip code "1000013", and the address text is
        // passed on unchanged.
        assertEquals("1000013", p.zipCode);
        assertEquals("東京都千代田区霞が関２丁目１番２号", p.addressText);
        Jsdc060Activity input = Robolectric.buildActivity(Jsdc060Activity.class, next).setup().get();
        // The form splits the seven digits into 3 and 4.
        assertEquals("100", text(input, R.id.zipCode1));
        assertEquals("0013", text(input, R.id.zipCode2));
    }

    @Test
    public void unmatchedAddressShowsErrorThenTop() throws Exception {
        Jsdc050Activity a = LicenceReadingTest.readingScreenAfterRead("taro@example.jp");
        a.contents[2] = "沖縄県那覇市泉崎１丁目２番２号"; // as read from a card of a town the table lacks
        // send() still waits for the progress dialog to close, so the error alert already exists
        // when it is checked.
        send(a, R.id.read_ic_next);
        assertEquals(a.getString(R.string.EMS001E), latestMessage());
        ok();
        assertEquals(Jsdc010Activity.class.getName(), started(a));
    }

    @Test
    public void nextBeforeReadShowsError() {
        Jsdc050Activity a = Robolectric.buildActivity(Jsdc050Activity.class).setup().get();
        // Without a card read, next shows EMS001E at once, with no request made.
        a.findViewById(R.id.read_ic_next).performClick();
        assertEquals(a.getString(R.string.EMS001E), latestMessage());
    }

    @Test
    public void registerShowsServerValues() throws Exception {
        Jsdc080Activity b = registered();
        assertEquals("山田　太郎", text(b, R.id.complete_name));
        // The charge comes from the server and is shown with a thousands separator and a yen
        // suffix.
        assertEquals("4,200 円", text(b, R.id.complete_charge));
        assertTrue(text(b, R.id.complete_econ_id).matches("[0-9]{12}"));
        assertTrue(text(b, R.id.complete_sys_dt).matches("[0-9]{4}年[0-9]{2}月[0-9]{2}日 [0-9]{2}:[0-9]{2}"));
        assertTrue(text(b, R.id.complete_pay_limit_day).matches("[0-9]{4}年[0-9]{2}月[0-9]{2}日"));
        // The pay url must lie under the server's /pay/ path at the base url in use.
        assertTrue(b.redirectUrl.startsWith(url + "/pay/"));
    }

    @Test
    public void refusedFormShowsJms017eThenTop() throws Exception {
        Jsdc070Activity a = confirm("090-1234");
        send(a, R.id.confirm_next);
        // A refused form shows JMS017E, and OK returns to the top screen.
        assertEquals(a.getString(R.string.JMS017E), latestMessage());
        ok();
        assertEquals(Jsdc010Activity.class.getName(), started(a));
    }

    @Test
    public void replyThatIsNoJsonShowsJms016e() throws Exception {
        // Points the app at a path whose reply is not JSON, which must give JMS016E.
        System.setProperty("ixsavan.server.url", url + "/elsewhere");
        Jsdc070Activity a = confirm("090-1234-5678");
        send(a, R.id.confirm_next);
        assertEquals(a.getString(R.string.JMS016E), latestMessage());
    }

    @Test
    public void menuExitLogsOut() throws Exception {
        // Logout is counted on the server and sent asynchronously, so the test notes the count
        // first and then waits for it to rise.
        int before = server.logouts.get();
        Jsdc010Activity a = Robolectric.buildActivity(Jsdc010Activity.class).setup().get();
        shadowOf(a).clickMenuItem(R.id.exit);
        assertTrue(a.isFinishing());
        await(() -> server.logouts.get() > before);
    }

    @Test
    public void completionBackThenOkLogsOut() throws Exception {
        Jsdc080Activity b = registered();
        int before = server.logouts.get();
        // Back on completion asks JMS021I; OK then finishes the screen and sends a logout.
        b.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(b.getString(R.string.JMS021I), latestMessage());
        ok();
        assertTrue(b.isFinishing());
        await(() -> server.logouts.get() > before);
    }
}

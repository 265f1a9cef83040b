/*
 * Exercises the licence read on Jsdc050Activity with a LicenceCard answered through the
 * LicenceCardIsoDep shadow. card() builds files of tagged values; open() turns NFC on and launches
 * the screen; read() types the PIN, checks that foreground dispatch is on, and delivers the tag
 * the way the system does. The tests then check the shown list, the saved fields or the error
 * text. Others change the card's tries, answer count or files to force each error, and
 * readingScreenAfterRead is public so other tests can start from a screen that has already read a
 * card.
 */
package jp.or.zaltatro.shinsei.ixsavan.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.devices.LicenceCard.tlv;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.nio.charset.Charset;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

import jp.or.zaltatro.shinsei.ixsavan.R;
import nfc.reader.NfcCardReader;
import nfc.reader.ReaderListener;
import stubs.devices.LicenceCard;
import stubs.devices.LicenceCardIsoDep;

/** The licence read on Jsdc050Activity, from a licence-card stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LicenceCardIsoDep.class)
public class LicenceReadingTest {
    /**
     * The expected list values in order. The address and the commission come from the newest
     * history entries, not from the values in file (1, 1).
     */
    static final String[] SHOWN = {"山田　太郎", "平成1年2月3日", "東京都千代田区霞が関２丁目１番２号", "621234567890", "東京都公安委員会"};

    static byte[] jis(String text) {
        // ISO-2022-JP wraps the double-byte text in a three-byte switch in and a three-byte switch
        // back; cutting both leaves the bare JIS codes. This holds only for text with no ASCII in
        // it.
        byte[] encoded = text.getBytes(Charset.forName("ISO-2022-JP"));
        return Arrays.copyOfRange(encoded, 3, encoded.length - 3);
    }

    /** A history entry: its character set, then a 7-character date and the text. */
    static byte[] entry(String text) {
        byte[] jis = jis(text), entry = new byte[jis.length + 1];
        // The leading byte is the same 0x83 that tag 0x11 of file (1, 1) holds.
        entry[0] = (byte) 0x83;
        System.arraycopy(jis, 0, entry, 1, jis.length);
        return entry;
    }

    /** A card with PIN 1 "1234": Osaka on its face, moved to Tokyo since (the newest history). */
    static LicenceCard card() {
        // The second PIN "5678" is the pin2 used by the photo test. Files are keyed as DF times
        // 0x100 plus EF, as the file removals at 0x107 and 0x104 show.
        return new LicenceCard("1234", "5678")
                .file(1, 1, tlv(0x11, new byte[]{(byte) 0x83}), tlv(0x12, jis("山田　太郎")), tlv(0x13, jis("やまだ　たろう")),
                        tlv(0x16, "4010203".getBytes()), tlv(0x17, jis("大阪府大阪市北区梅田１丁目１番")), tlv(0x18, "5030401".getBytes()),
                        tlv(0x1B, "5080203".getBytes()), tlv(0x20, jis("大阪府公安委員会")), tlv(0x21, "621234567890".getBytes()))
                .file(1, 4, tlv(0x50, new byte[]{0x11}), tlv(0x51, entry("５０５０６０１東京都公")),
                        tlv(0x70, entry("５０５０６０１東京都千代田区霞が関２丁目１番２号１３０００")),
                        tlv(0x71, entry("４３１０４０１大阪府大阪市北区梅田１丁目１番６２０００")))
                .file(1, 7, tlv(0xB2, "1".getBytes()), tlv(0xB6, new byte[256]));
    }

    /** Jsdc050Activity opened as Jsdc040Activity opens it, with NFC on. */
    static ActivityController<Jsdc050Activity> open(String mailAddress) {
        // Both are set before setup(), so the screen finds NFC present and enabled from its first
        // lifecycle callbacks.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Jsdc050Activity.class).putExtra("intent_param_key", mailAddress);
        return Robolectric.buildActivity(Jsdc050Activity.class, intent).setup();
    }

    static ShadowNfcAdapter nfc(Jsdc050Activity activity) {
        return shadowOf(NfcAdapter.getDefaultAdapter(activity));
    }

    static void start(Jsdc050Activity activity, String pin) {
        // Runs work the screen has queued on the main looper before the PIN is typed and the start
        // button pressed.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((EditText) activity.findViewById(R.id.password_text)).setText(pin);
        activity.findViewById(R.id.read_ic_start).performClick();
    }

    /** Types the PIN, starts, and holds the card to the phone: the tag comes through foreground dispatch. */
    static Jsdc050Activity read(ActivityController<Jsdc050Activity> controller, String pin, LicenceCard card) {
        Jsdc050Activity activity = controller.get();
        start(activity, pin);
        // A started read shows the waiting dialog and enables foreground dispatch for this
        // activity.
        assertTrue(activity.dialog.isShowing());
        assertSame(activity, nfc(activity).getEnabledActivity());
        // The saved intent comes from the PendingIntent given to enableForegroundDispatch; it is
        // copied with the discovered-tag action and the card's tag added.
        Intent dispatched = shadowOf(nfc(activity).getIntent()).getSavedIntent();
        // Android pauses the activity around onNewIntent
        controller.pause().newIntent(new Intent(dispatched).setAction(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, card.tag())).resume();
        // Idling lets the read's results, posted to the main looper, reach the list or the error
        // view.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** A resumed reading screen holding the read of {@link #card()}: the address 東京都千代田区霞が関２丁目１番２号. */
    public static Jsdc050Activity readingScreenAfterRead(String mailAddress) {
        return read(open(mailAddress), "1234", card());
    }

    static String[] shown(Jsdc050Activity activity) {
        // Only laid-out children are read, which covers all five rows the screen shows.
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        String[] values = new String[list.getChildCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = ((TextView) list.getChildAt(i).findViewById(R.id.item_value)).getText().toString();
        }
        return values;
    }

    static String error(ActivityController<Jsdc050Activity> controller, String pin, LicenceCard card) {
        Jsdc050Activity activity = read(controller, pin, card);
        // A failed read also closes the waiting dialog.
        assertFalse(activity.dialog.isShowing());
        return ((TextView) activity.findViewById(R.id.errMsg)).getText().toString();
    }

    @Test
    public void readShowsNewestValuesOfTheCard() {
        Jsdc050Activity activity = readingScreenAfterRead("user@mail.example");
        assertFalse(activity.dialog.isShowing());
        assertArrayEquals(SHOWN, shown(activity));
        // The birthday field keeps the raw "4010203", while the list shows it as a date.
        assertEquals("4010203", activity.birthday);
        assertEquals("やまだ　たろう", activity.kana);
    }

    @Test
    public void resultIsRestoredAfterRecreation() {
        ActivityController<Jsdc050Activity> controller = open("user@mail.example");
        read(controller, "1234", card());
        // Recreation must restore the list and the birthday without reading the card again.
        controller.recreate();
        shadowOf(getMainLooper()).idle();
        assertArrayEquals(SHOWN, shown(controller.get()));
        assertEquals("4010203", controller.get().birthday);
    }

    @Test
    public void wrongPinAndLockedCardShowTheirErrors() {
        ActivityController<Jsdc050Activity> controller = open("a@b.example");
        LicenceCard card = card();
        // The same card is reused: a wrong PIN first gives EMS012E.
        assertEquals(controller.get().getString(R.string.EMS012E), error(controller, "9999", card));
        // With no tries left for PIN 1, even the right PIN gives EMS013E.
        card.triesLeft[0] = 0;
        assertEquals(controller.get().getString(R.string.EMS013E), error(controller, "1234", card));
    }

    @Test
    public void lostTagShowsEms010e() {
        ActivityController<Jsdc050Activity> controller = open("a@b.example");
        LicenceCard card = card();
        // The card stops answering after eight responses, partway through the read, which must
        // give EMS010E.
        card.answersLeft = 8;
        assertEquals(controller.get().getString(R.string.EMS010E), error(controller, "1234", card));
    }

    @Test
    public void statusErrorsShowTheirCodes() {
        ActivityController<Jsdc050Activity> controller = open("a@b.example");
        LicenceCard card = card();
        // Removing file (1, 7) makes the read fail, and the status code 6A82 fills the {0}
        // placeholder of EMS009E.
        card.files.remove(0x107);
        assertEquals(controller.get().getString(R.string.EMS009E).replace("{0}", "6A82"), error(controller, "1234", card));
        card = card();
        // Padding file (1, 4) out to 0x100 bytes makes the read fail with 6B00 in the message.
        card.files.put(0x104, Arrays.copyOf(card.files.get(0x104), 0x100));
        assertEquals(controller.get().getString(R.string.EMS009E).replace("{0}", "6B00"), error(controller, "1234", card));
    }

    @Test
    public void photoOfTheSecondDfIsReadUpToTheFillerAfterIt() throws Exception {
        byte[] photo = new byte[0x100];
        Arrays.fill(photo, (byte) 0x5A);
        // The reader is driven directly, without the screen, with an empty file (1, 2), so the
        // photo sits under tag 0x5F40 in DF 2. The listener relies on the interface's default
        // methods.
        NfcCardReader reader = new NfcCardReader(card().file(1, 2).file(2, 1, tlv(0x5F40, photo)).tag(), new ReaderListener() {});
        reader.pin1 = "1234";
        reader.pin2 = "5678";
        // execute() returns the values keyed by tag, and the photo must come back byte for byte at
        // its full 0x100 length.
        assertArrayEquals(photo, (byte[]) reader.execute().get(0x5F40));
    }

    @Test
    public void pinMustBeGivenWithFourCharactersOrMore() {
        Jsdc050Activity activity = open("a@b.example").get();
        // PIN checks run before any dialog: empty gives the required message and fewer than four
        // characters the length message.
        start(activity, "");
        assertEquals("暗証番号1を入力してください。", activity.passwordField.getError().toString());
        start(activity, "123");
        assertEquals("暗証番号1は4桁以上で入力してください。", activity.passwordField.getError().toString());
        // A rejected PIN never creates the dialog, so it stays null.
        assertNull(activity.dialog);
    }

    @Test
    public void cancelClosesDialogAndStopsDispatch() {
        Jsdc050Activity activity = open("a@b.example").get();
        start(activity, "1234");
        assertSame(activity, nfc(activity).getEnabledActivity());
        // Cancel hides the dialog, disables foreground dispatch for this activity and sets idle.
        activity.dialog.findViewById(R.id.cancel).performClick();
        assertFalse(activity.dialog.isShowing());
        assertSame(activity, nfc(activity).getDisabledActivity());
        assertTrue(activity.idle);
    }
}

/*
 * Drives the application form (Jsdc060Activity), its confirmation (Jsdc070Activity) and its
 * completion (Jsdc080Activity) through Robolectric. input() builds the form from the intent that
 * Jsdc050Activity starts after a zip code reply, so the form gets the same extras the app passes
 * on. valid() then fills the least that passes validation, so each test can break one field.
 * submit() moves the main looper on before clicking next, and sent() or confirm() follows the
 * started intent to the next screen. Completion tests pass a JSON reply directly as the extra, and
 * dialog flows use ok() to press the latest alert's positive button.
 */
package jp.or.zaltatro.shinsei.ixsavan.activity;

import static jp.or.zaltatro.shinsei.ixsavan.R.id.*;
import static jp.or.zaltatro.shinsei.ixsavan.activity.LaunchAndMenuTest.latestMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.or.zaltatro.shinsei.ixsavan.R;
import model.ConfirmFormData;

@RunWith(RobolectricTestRunner.class)
public class ApplicationScreensTest {

    /** Jsdc060 as Jsdc050 opens it when the zip code search answers returnCd 0. */
    static Jsdc060Activity input(String address, String name) {
        // Jsdc050Activity gets only a mail address extra; its read results are then written
        // straight into its fields, so no card read takes place.
        Jsdc050Activity r = Robolectric.buildActivity(Jsdc050Activity.class,
                new Intent().putExtra("intent_param_key", "a@b.example")).setup().get();
        // The slots follow the reading screen's list order: name, birthday text, address, licence
        // number, commission. The birthday slot is blank, yet the form still shows the birthday,
        // so the form takes it from r.birthday and not from this slot.
        r.contents = new String[]{name, "", address, "123456789012", "東京都公安委員会"};
        r.birthday = "4010203";
        r.kana = "ヤマダ";
        // The reply bytes go straight to onDataReceived, with no request made. returnCd 0 is the
        // reply that makes Jsdc050Activity start Jsdc060Activity.
        r.onDataReceived("{\"returnCd\":0,\"zipcode\":\"1234567\"}".getBytes());
        // getNextStartedActivity pops the intent Jsdc050Activity started, so the form is built
        // with exactly the extras it would get in the app.
        return Robolectric.buildActivity(Jsdc060Activity.class, shadowOf(r).getNextStartedActivity()).setup().get();
    }

    /** Type 10 once, phone 1 and "邉" in every alternate-character box. */
    static Jsdc060Activity valid(String address, String name) {
        Jsdc060Activity a = input(address, name);
        set(a, createType10, "1");
        set(a, phone1_1, "090");
        set(a, phone1_2, "1234");
        set(a, phone1_3, "5678");
        // Each full-width space in the address or the name gets one box, with consecutive ids from
        // 1000 up to one below nameNextId, address boxes first. Filling every box is what valid()
        // needs to pass the alternate-character check.
        for (int id = 1000; id < a.nameNextId; id++) set(a, id, "邉");
        return a;
    }

    /**
     * A cast to TextView also covers EditText, so this serves both typed fields and labels.
     */
    static void set(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * A layout marks a field as bad with a single space as its error, while the words go to a
     * separate error view. String.valueOf turns a missing error into "null", so an unmarked layout
     * gives false.
     */
    static boolean flagged(Activity a, int layoutId) {
        return " ".equals(String.valueOf(((TextInputLayout) a.findViewById(layoutId)).getError()));
    }

    static void submit(Jsdc060Activity a) {
        // Each call moves the paused looper's clock on by two seconds, so work the screen has
        // delayed has run before next is clicked; tests that submit in loops rely on this on every
        // pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        a.findViewById(create_next).performClick();
    }

    static ConfirmFormData sent(Activity a) {
        // getNextStartedActivity consumes the intent, so a test that calls this after a blocked
        // submit would see null and fail on getComponent.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Jsdc070Activity.class.getName(), next.getComponent().getClassName());
        return (ConfirmFormData) next.getSerializableExtra("intent_param_key");
    }

    static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling afterwards runs whatever the button's handler posts to the main looper, such as a
        // started activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void inputShowsFieldsAndABoxPerFullWidthSpace() {
        // The address holds one full-width space and the name two, one of them trailing, so three
        // boxes appear: 1000 for the address, 1001 and 1002 for the name.
        Jsdc060Activity a = input("東京都　町1", "山田　太　");
        assertEquals(a.getString(R.string.read_ic_title), a.getTitle().toString());
        assertEquals("123456789012", text(a, createLicenseNo));
        assertEquals("平成1年2月3日", text(a, createApplicantBirthday));
        assertEquals("東京都公安委員会", text(a, createPoliceStationName));
        assertEquals("a@b.example", text(a, createMailAddress));
        assertEquals("1234567", text(a, zipCode1) + text(a, zipCode2));
        // When boxes exist, focus moves from the zip code to the first box.
        assertEquals(1000, a.zipCode2Edit.getNextFocusDownId());
        int[] next = {1001, 1002, phone1_1};
        for (int id = 1000; id < 1003; id++) {
            // Each box sits two levels inside a container whose id is the box id times 100, for
            // example 1001 gives 100100; flagged() later checks those container ids.
            assertEquals(id * 100, ((View) a.findViewById(id).getParent().getParent()).getId());
            // The focus chain runs 1000 to 1001 to 1002, and then on to phone1_1.
            assertEquals(next[id - 1000], a.findViewById(id).getNextFocusDownId());
        }
        // The type field keeps only half-width digits: "1a２3" becomes "13", with both the letter
        // and the full-width ２ dropped.
        a.type10Edit.setText("1a２3");
        assertEquals("13", text(a, createType10));
        // Without full-width spaces there are no boxes, so focus goes from the zip code straight
        // to the first phone part.
        assertEquals(phone1_1, input("東京都", "山田").zipCode2Edit.getNextFocusDownId());
    }

    @Test
    public void englishNameToggleEnablesAndClears() {
        Jsdc060Activity a = input("東京都", "山田");
        assertFalse(a.nameEngLayout.isEnabled());
        a.needNameEngCheckBox.setChecked(true);
        assertTrue(a.nameEngLayout.isEnabled());
        // The checkbox is at full opacity when checked and at 0.7 when unchecked.
        assertEquals(1f, a.needNameEngCheckBox.getAlpha(), 0);
        a.nameEngEdit.setText("TARO");
        // Unchecking disables the layout and clears the English name already typed.
        a.needNameEngCheckBox.setChecked(false);
        assertFalse(a.nameEngLayout.isEnabled());
        assertEquals("", text(a, createNameEng));
        assertEquals(0.7f, a.needNameEngCheckBox.getAlpha(), 0.001);
    }

    @Test
    public void validFormOpensConfirmWithTypedAndWidenedText() {
        // The address mixes a half-width space, half-width digits and a hyphen, and ends in a
        // full-width space; the name is half-width katakana with a trailing full-width space.
        // valid() fills both boxes, and then the address box gets half-width "ｱ".
        Jsdc060Activity a = valid("東京都 1-2　", "ﾔﾏｶﾞ　");
        set(a, 1000, "ｱ");
        set(a, createType11_3Year, "007");
        submit(a);
        ConfirmFormData d = sent(a);
        // Half-width text is widened: the space becomes a full-width space and "1-2" becomes
        // "１－２". The trailing full-width space is replaced by its box's text, widened from "ｱ" to
        // "ア".
        assertEquals("東京都　１－２ア", d.address);
        // ﾔﾏｶﾞ becomes the three characters ヤマガ, with the voiced mark merged into its kana, and
        // then the name box's "邉" takes the place of the full-width space.
        assertEquals("ヤマガ邉", d.applicantName);
        // The count field's "007" reaches the form as the number 7.
        assertEquals(7, d.type11ThreeYearCount);
        // Kana and birthday pass through unchanged from the fields set on Jsdc050Activity.
        assertEquals("ヤマダ", d.applicantKanaName);
        assertEquals("4010203", d.birthday);
    }

    @Test
    public void typeRequiredWithZerosAsEmpty() {
        // An empty name leaves only the address box. Type 10 is set to "00" and type 15_C to "0",
        // so the only values given are zeros.
        Jsdc060Activity a = valid("東京都", "");
        set(a, createType10, "00");
        set(a, createType15_C, "0");
        submit(a);
        // A count of zero counts as empty, so no type is requested and the required message
        // appears.
        assertEquals("証明書種別を入力してください。", text(a, typeError));
        // A field holding only zeros is cleared on submit.
        assertEquals("", text(a, createType10));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void zipCodeRules() {
        Jsdc060Activity a = valid("東京都", "");
        // The four cases: both parts empty, a first part too short (2+4), a second part too short
        // (3+2), and both too short (1+2).
        String[][] zip = {{"", ""}, {"12", "4567"}, {"123", "45"}, {"1", "2"}};
        for (int i = 0; i < zip.length; i++) {
            set(a, zipCode1, zip[i][0]);
            set(a, zipCode2, zip[i][1]);
            submit(a);
            // Only case 0 gets the required message; every wrong length gets JMS004E.
            assertEquals(i == 0 ? "郵便番号を入力してください。" : a.getString(R.string.JMS004E), text(a, zipError));
            // Only the bad part is marked: case 1 marks only the first part, case 2 only the
            // second, and cases 0 and 3 mark both.
            assertEquals(i != 2, flagged(a, zipCode1Field));
            assertEquals(i != 1, flagged(a, zipCode2Field));
            // Focus goes to the first marked part, which is the second part only in case 2.
            assertTrue((i == 2 ? a.zipCode2Edit : a.zipCode1Edit).isFocused());
        }
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void alternateCharactersEmptyOrNotFullWidth() {
        // Each of the address and the name has one trailing full-width space, giving box 1000 for
        // the address and 1001 for the name.
        Jsdc060Activity a = valid("東京都　", "山田　");
        set(a, 1000, " ");
        set(a, 1001, "x y");
        submit(a);
        assertEquals("住所の代替文字を入力してください。", text(a, createAddressError));
        // Spaces are removed before the check, so "x y" is reported as "xy". The lone space in box
        // 1000 becomes empty, so that box is reported as missing and cleared.
        assertEquals("氏名のxyは全角で入力してください。", text(a, createNameError));
        assertEquals("", text(a, 1000));
        // Both containers are marked, and focus lands on the first bad box.
        assertTrue(flagged(a, 100000) && flagged(a, 100100) && a.findViewById(1000).isFocused());
        set(a, 1000, "ab");
        set(a, 1001, "");
        submit(a);
        // Half-width letters in a box fail the full-width check, and an emptied name box gets the
        // missing message.
        assertEquals("住所のabは全角で入力してください。", text(a, createAddressError));
        assertEquals("氏名の代替文字を入力してください。", text(a, createNameError));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void phone1RequiredAndValid() {
        Jsdc060Activity a = valid("東京都", "");
        // Each row holds the three parts and the expected message. All three empty gives the
        // required message, and a 3-3-4 split gives JMS019E.
        String[][] phone = {{"", "", "", "連絡先電話番号を入力してください。"}, {"090", "123", "4567", a.getString(R.string.JMS019E)}};
        for (String[] p : phone) {
            set(a, phone1_1, p[0]);
            set(a, phone1_2, p[1]);
            set(a, phone1_3, p[2]);
            submit(a);
            assertEquals(p[3], text(a, phone1Error));
            // In both cases all three parts are marked and focus goes to the first part.
            assertTrue(flagged(a, phone1_1Field) && flagged(a, phone1_2Field) && flagged(a, phone1_3Field));
            assertTrue(a.phone1FirstEdit.isFocused());
        }
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void phone2CheckedOnlyWhenGiven() {
        Jsdc060Activity a = valid("東京都", "");
        set(a, phone2_2, "12");
        submit(a);
        assertEquals(a.getString(R.string.JMS019E), text(a, phone2Error));
        assertTrue(flagged(a, phone2_1Field) && flagged(a, phone2_3Field) && a.phone2FirstEdit.isFocused());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void englishNameRequiredWhileChecked() {
        Jsdc060Activity a = valid("東京都", "");
        a.needNameEngCheckBox.setChecked(true);
        set(a, createNameEng, "  ");
        submit(a);
        assertEquals("英文氏名を入力してください。", String.valueOf(a.nameEngLayout.getError()));
        assertTrue(a.nameEngEdit.isFocused());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void type14AloneWithEnglishNameAsksJms020iFirst() {
        // Type 10 is cleared so that type 14 is the only type requested, with an English name
        // wanted.
        Jsdc060Activity a = valid("東京都", "");
        set(a, createType10, "");
        set(a, createType14, "1");
        a.needNameEngCheckBox.setChecked(true);
        set(a, createNameEng, "TARO");
        submit(a);
        // In that case JMS020I is asked first, and nothing is started until it is confirmed.
        assertEquals(a.getString(R.string.JMS020I), latestMessage());
        assertNull(shadowOf(a).getNextStartedActivity());
        ok();
        ConfirmFormData d = sent(a);
        // After OK the form goes on with the English name request turned off.
        assertEquals(0, d.nameEngRequested);
        assertEquals(1, d.type14Count);
    }

    @Test
    public void backOnInputAsksJms022iThenCloses() {
        Jsdc060Activity a = input("東京都", "");
        // Back on the form asks JMS022I, and the screen stays open until OK is pressed.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(a.getString(R.string.JMS022I), latestMessage());
        assertFalse(a.isFinishing());
        ok();
        assertTrue(a.isFinishing());
    }

    static Jsdc070Activity confirm(Jsdc060Activity a) {
        // Submits and opens Jsdc070Activity from the intent the form started, so it receives the
        // same ConfirmFormData.
        submit(a);
        return Robolectric.buildActivity(Jsdc070Activity.class, shadowOf(a).getNextStartedActivity()).setup().get();
    }

    @Test
    public void confirmShowsSubmittedForm() {
        // The trailing full-width space gives one address box, which valid() fills with "邉", so
        // the confirmed address ends in it.
        Jsdc060Activity a = valid("東京都　", "");
        set(a, createType11_3Year, "2");
        set(a, createType11_5Year, "1");
        set(a, createType15_C, "3");
        set(a, phone2_1, "03");
        set(a, phone2_2, "1234");
        set(a, phone2_3, "5678");
        a.needNameEngCheckBox.setChecked(true);
        set(a, createNameEng, " TARO ");
        Jsdc070Activity c = confirm(a);
        assertEquals(c.getString(R.string.create_title), c.getTitle().toString());
        int[] rows = {confirmType10Row, confirmType11_1YearRow, confirmType11_3YearRow, confirmType11_5YearRow,
                confirmType14Row, confirmType15_ARow, confirmType15_BRow, confirmType15_CRow};
        for (int i = 0; i < rows.length; i++) {
            // The rows follow the order of the mask "10110001". Only types with a non-zero count
            // are shown: 10, 11_3, 11_5 and 15_C.
            assertEquals("10110001".charAt(i) == '1', c.findViewById(rows[i]).getVisibility() == View.VISIBLE);
        }
        assertEquals("2", text(c, confirmType11_3Year));
        // A group heading is printed only on the topmost shown row of its group, so 11_3 gets
        // "種別11" and 11_5 stays blank.
        assertEquals("種別11", text(c, confirmType11_3YearLabel));
        assertEquals("", text(c, confirmType11_5YearLabel));
        assertEquals("種別15", text(c, confirmType15_CLabel));
        // The zip code is shown as 3 and 4 digits joined by a full-width dash, for example
        // "1234567" becomes "123－4567".
        assertEquals("123－4567", text(c, confirmZipCode));
        assertEquals("東京都邉", text(c, confirmAddress));
        assertEquals("平成1年2月3日", text(c, confirmApplicantBirthday));
        assertEquals("090－1234－5678", text(c, confirmApplicantPhone1));
        assertEquals("03－1234－5678", text(c, confirmApplicantPhone2));
        assertEquals(View.VISIBLE, c.findViewById(confirmApplicantPhone2).getVisibility());
        assertEquals("希望する", text(c, confirm_hope));
        // The English name is shown trimmed, so " TARO " becomes "TARO".
        assertEquals("TARO", text(c, confirmNameEng));
    }

    @Test
    public void confirmHeadingsOnTopmostRowAndNoWishHidesName() {
        Jsdc060Activity a = valid("東京都", "");
        set(a, createType11_1Year, "1");
        set(a, createType11_3Year, "1");
        set(a, createType15_B, "1");
        set(a, createType15_C, "1");
        Jsdc070Activity c = confirm(a);
        // Here 11_1 is the topmost type 11 row, so it takes the heading and 11_3 stays blank; in
        // the same way 15_B takes "種別15" and 15_C stays blank.
        assertEquals("種別11", text(c, confirmType11_1YearLabel));
        assertEquals("", text(c, confirmType11_3YearLabel));
        assertEquals("種別15", text(c, confirmType15_BLabel));
        assertEquals("", text(c, confirmType15_CLabel));
        // An empty phone 2 hides its row, and with no English name wanted the name row is hidden
        // and 希望しない is shown.
        assertEquals(View.GONE, c.findViewById(confirmApplicantPhone2).getVisibility());
        assertEquals("希望しない", text(c, confirm_hope));
        assertEquals(View.GONE, c.findViewById(confirmNameEng).getVisibility());
    }

    static Jsdc080Activity complete(String json) {
        // The completion screen takes the server reply as a raw JSON string extra and parses it
        // itself.
        return Robolectric.buildActivity(Jsdc080Activity.class, new Intent().putExtra("intent_param_key", json)).setup().get();
    }

    static final String REPLY = "{\"returnCd\":1,\"name\":\"山田太郎\",\"econNo\":\"E0001\",\"charge\":\"1400\","
            + "\"systemDateTime\":\"20240401093015\",\"payLimitDay\":\"20240410\",\"url\":\"https://pay.example/p\"}";

    @Test
    public void completionShowsValuesAndPayOpensUrlOrEms015e() {
        Jsdc080Activity c = complete(REPLY);
        assertEquals(c.getString(R.string.top_title), c.getTitle().toString());
        assertEquals("山田太郎", text(c, complete_name));
        assertEquals("E0001", text(c, complete_econ_id));
        // The charge "1400" gains a thousands separator and a yen suffix: "1,400 円".
        assertEquals("1,400 円", text(c, complete_charge));
        // The 14-digit system timestamp is shown down to the minute, with the seconds dropped.
        assertEquals("2024年04月01日 09:30", text(c, complete_sys_dt));
        assertEquals("2024年04月10日", text(c, complete_pay_limit_day));
        c.findViewById(complete_econ_next).performClick();
        Intent pay = shadowOf(c).getNextStartedActivity();
        // The pay button opens the reply's url with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertEquals("https://pay.example/p", pay.getDataString());
        // With activity checks on, a start that no activity resolves fails. The screen must catch
        // that and show EMS015E, and the two-second idle comes first so the second click is taken.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        c.findViewById(complete_econ_next).performClick();
        assertEquals(c.getString(R.string.EMS015E), latestMessage());
    }

    @Test
    public void backOnCompletionAsksJms021i() {
        Jsdc080Activity c = complete(REPLY);
        c.getOnBackPressedDispatcher().onBackPressed();
        // Back on completion asks JMS021I; ServerRequestsTest checks that OK then logs out.
        assertEquals(c.getString(R.string.JMS021I), latestMessage());
    }

    @Test
    public void unreadableCompletionDataShowsEms001eWhoseOkGoesToTop() {
        // A reply that is not JSON shows EMS001E as soon as the screen is created.
        Jsdc080Activity c = complete("no json");
        assertEquals(c.getString(R.string.EMS001E), latestMessage());
        ok();
        // OK on that error returns to the top screen, Jsdc010Activity.
        assertEquals(Jsdc010Activity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
    }
}

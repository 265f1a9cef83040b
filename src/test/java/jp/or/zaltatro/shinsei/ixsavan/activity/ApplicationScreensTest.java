package jp.or.zaltatro.shinsei.ixsavan.activity;

import static jp.or.zaltatro.shinsei.ixsavan.activity.LaunchAndMenuTest.latestMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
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

    /** Jsdc060 as Jsdc050 opens it after a zip code search answered with returnCd 0. */
    static Jsdc060Activity input(String address, String name) {
        Jsdc050Activity reading = Robolectric.buildActivity(Jsdc050Activity.class,
                new Intent().putExtra("intent_param_key", "a@b.example")).setup().get();
        reading.contents = new String[]{name, "", address, "123456789012", "東京都公安委員会"};
        reading.birthday = "4010203";
        reading.kana = "ヤマダ";
        reading.onDataReceived("{\"returnCd\":0,\"zipcode\":\"1234567\"}".getBytes());
        return Robolectric.buildActivity(Jsdc060Activity.class, shadowOf(reading).getNextStartedActivity()).setup().get();
    }

    static void set(Jsdc060Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Type 10 once, phone 1 given and every alternate-character box holding "邉". */
    static Jsdc060Activity valid(String address, String name) {
        Jsdc060Activity a = input(address, name);
        set(a, R.id.createType10, "1");
        set(a, R.id.phone1_1, "090");
        set(a, R.id.phone1_2, "1234");
        set(a, R.id.phone1_3, "5678");
        for (int id = a.defaultFocusId; id < a.nameNextId; id++) set(a, id, "邉");
        return a;
    }

    static void submit(Jsdc060Activity a) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        a.findViewById(R.id.create_next).performClick();
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean flagged(Jsdc060Activity a, int layoutId) {
        return " ".equals(String.valueOf(((TextInputLayout) a.findViewById(layoutId)).getError()));
    }

    static ConfirmFormData sent(Jsdc060Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Jsdc070Activity.class.getName(), next.getComponent().getClassName());
        return (ConfirmFormData) next.getSerializableExtra("intent_param_key");
    }

    static Jsdc080Activity complete(String json) {
        return Robolectric.buildActivity(Jsdc080Activity.class,
                new Intent().putExtra("intent_param_key", json)).setup().get();
    }

    @Test
    public void inputScreenShowsFieldsAndABoxForEachFullWidthSpace() {
        Jsdc060Activity a = input("東京都　町1", "山田　太　");
        assertEquals(a.getString(R.string.read_ic_title), a.getTitle().toString());
        assertEquals("123456789012", text(a, R.id.createLicenseNo));
        assertEquals("平成1年2月3日", text(a, R.id.createApplicantBirthday));
        assertEquals("東京都公安委員会", text(a, R.id.createPoliceStationName));
        assertEquals("a@b.example", text(a, R.id.createMailAddress));
        assertEquals("123", text(a, R.id.zipCode1));
        assertEquals("4567", text(a, R.id.zipCode2));
        assertEquals(1001, a.addressNextId);
        assertEquals(1003, a.nameNextId);
        int[] next = {1000, 1001, 1002, R.id.phone1_1};
        assertEquals(next[0], a.zipCode2Edit.getNextFocusDownId());
        for (int id = 1000; id < 1003; id++) {
            assertEquals(id * 100, ((View) a.findViewById(id).getParent().getParent()).getId());
            assertEquals(next[id - 999], a.findViewById(id).getNextFocusDownId());
        }
        a.type10Edit.setText("1a２3");
        assertEquals("13", a.type10Edit.getText().toString());
        assertEquals(R.id.phone1_1, input("東京都", "山田").zipCode2Edit.getNextFocusDownId());
    }

    @Test
    public void englishNameToggleEnablesAndClears() {
        Jsdc060Activity a = input("東京都", "山田");
        assertFalse(a.nameEngLayout.isEnabled());
        a.needNameEngCheckBox.setChecked(true);
        assertTrue(a.nameEngLayout.isEnabled());
        assertEquals(1.0f, a.needNameEngCheckBox.getAlpha(), 0);
        a.nameEngEdit.setText("TARO");
        a.needNameEngCheckBox.setChecked(false);
        assertFalse(a.nameEngLayout.isEnabled());
        assertEquals("", a.nameEngEdit.getText().toString());
        assertEquals(0.7f, a.needNameEngCheckBox.getAlpha(), 0.001);
    }

    @Test
    public void validFormOpensConfirmWithTypedAndWidenedText() {
        Jsdc060Activity a = valid("東京都 1-2　", "ﾔﾏｶﾞ　");
        set(a, 1000, "ｱ");
        set(a, R.id.createType11_3Year, "007");
        submit(a);
        ConfirmFormData d = sent(a);
        assertEquals("東京都　１－２ア", d.address);
        assertEquals("ヤマガ邉", d.applicantName);
        assertEquals(1, d.type10Count);
        assertEquals(7, d.type11ThreeYearCount);
        assertEquals("1234567", d.zipCode);
        assertEquals("090-1234-5678", d.phone1);
        assertEquals("", d.phone2);
        assertEquals("ヤマダ", d.applicantKanaName);
        assertEquals("4010203", d.birthday);
        assertEquals(0, d.nameEngRequested);
    }

    @Test
    public void typeRequiredWithZerosCountingAsEmpty() {
        Jsdc060Activity a = valid("東京都", "山田");
        set(a, R.id.createType10, "00");
        set(a, R.id.createType15_C, "0");
        submit(a);
        assertEquals("証明書種別を入力してください。", text(a, R.id.typeError));
        assertEquals("", text(a, R.id.createType10));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void zipCodeRules() {
        Jsdc060Activity a = valid("東京都", "山田");
        String[][] cases = {{"", ""}, {"12", "4567"}, {"123", "45"}, {"1", "2"}};
        String[] message = {"郵便番号を入力してください。", a.getString(R.string.JMS004E)};
        for (int i = 0; i < cases.length; i++) {
            a.zipCode1Edit.setText(cases[i][0]);
            a.zipCode2Edit.setText(cases[i][1]);
            submit(a);
            assertEquals(message[i == 0 ? 0 : 1], text(a, R.id.zipError));
            assertEquals(i != 2, flagged(a, R.id.zipCode1Field));
            assertEquals(i != 1, flagged(a, R.id.zipCode2Field));
            assertTrue((i == 2 ? a.zipCode2Edit : a.zipCode1Edit).isFocused());
        }
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void alternateCharactersEmptyOrNotFullWidth() {
        Jsdc060Activity a = valid("東京都　町　", "山田　");
        set(a, 1000, " ");
        set(a, 1001, "ab");
        set(a, 1002, "c");
        submit(a);
        assertEquals("住所の代替文字を入力してください。", text(a, R.id.createAddressError));
        assertEquals("", text(a, 1000));
        assertTrue(flagged(a, 100000) && flagged(a, 100100) && !flagged(a, 100200));
        assertTrue(a.findViewById(1000).isFocused());
        set(a, 1000, "ab");
        set(a, 1001, "邉");
        set(a, 1002, "");
        submit(a);
        assertEquals("住所のabは全角で入力してください。", text(a, R.id.createAddressError));
        assertEquals("氏名の代替文字を入力してください。", text(a, R.id.createNameError));
        assertTrue(a.findViewById(1000).isFocused());
        set(a, 1000, "邉");
        set(a, 1002, "x y");
        submit(a);
        assertEquals(View.GONE, a.findViewById(R.id.createAddressError).getVisibility());
        assertEquals("氏名のxyは全角で入力してください。", text(a, R.id.createNameError));
        assertTrue(flagged(a, 100200) && a.findViewById(1002).isFocused());
    }

    @Test
    public void phone1RequiredAndValid() {
        Jsdc060Activity a = valid("東京都", "山田");
        String[][] cases = {{"", "", ""}, {"090", "123", "4567"}};
        String[] message = {"連絡先電話番号を入力してください。", a.getString(R.string.JMS019E)};
        for (int i = 0; i < cases.length; i++) {
            set(a, R.id.phone1_1, cases[i][0]);
            set(a, R.id.phone1_2, cases[i][1]);
            set(a, R.id.phone1_3, cases[i][2]);
            submit(a);
            assertEquals(message[i], text(a, R.id.phone1Error));
            assertTrue(flagged(a, R.id.phone1_1Field) && flagged(a, R.id.phone1_2Field) && flagged(a, R.id.phone1_3Field));
            assertTrue(a.phone1FirstEdit.isFocused());
        }
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void phone2CheckedOnlyWhenGiven() {
        Jsdc060Activity a = valid("東京都", "山田");
        set(a, R.id.phone2_2, "12");
        submit(a);
        assertEquals(a.getString(R.string.JMS019E), text(a, R.id.phone2Error));
        assertTrue(flagged(a, R.id.phone2_1Field) && flagged(a, R.id.phone2_3Field));
        assertTrue(a.phone2FirstEdit.isFocused());
        assertNull(shadowOf(a).getNextStartedActivity());
        set(a, R.id.phone2_1, "03");
        set(a, R.id.phone2_2, "1234");
        set(a, R.id.phone2_3, "5678");
        submit(a);
        assertEquals(View.GONE, a.findViewById(R.id.phone2Error).getVisibility());
        assertEquals("03-1234-5678", sent(a).phone2);
    }

    @Test
    public void englishNameRequiredWhileChecked() {
        Jsdc060Activity a = valid("東京都", "山田");
        a.needNameEngCheckBox.setChecked(true);
        a.nameEngEdit.setText("  ");
        submit(a);
        assertEquals("英文氏名を入力してください。", String.valueOf(a.nameEngLayout.getError()));
        assertTrue(a.nameEngEdit.isFocused());
        assertNull(shadowOf(a).getNextStartedActivity());
        a.nameEngEdit.setText(" TARO YAMADA ");
        submit(a);
        ConfirmFormData d = sent(a);
        assertEquals(1, d.nameEngRequested);
        assertEquals("TARO YAMADA", d.nameEng);
    }

    @Test
    public void type14AloneWithEnglishNameAsksJms020iFirst() {
        Jsdc060Activity a = valid("東京都", "山田");
        set(a, R.id.createType10, "");
        set(a, R.id.createType14, "1");
        a.needNameEngCheckBox.setChecked(true);
        a.nameEngEdit.setText("TARO");
        submit(a);
        assertEquals(a.getString(R.string.JMS020I), latestMessage());
        assertNull(shadowOf(a).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ConfirmFormData d = sent(a);
        assertEquals(0, d.nameEngRequested);
        assertEquals(1, d.type14Count);
        set(a, R.id.createType10, "1");
        a.needNameEngCheckBox.setChecked(true);
        a.nameEngEdit.setText("TARO");
        ShadowAlertDialog.reset();
        submit(a);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, sent(a).nameEngRequested);
    }

    @Test
    public void backOnInputAsksJms022iThenCloses() {
        Jsdc060Activity a = input("東京都", "山田");
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(a.getString(R.string.JMS022I), latestMessage());
        assertFalse(a.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(a.isFinishing());
    }

    static Jsdc070Activity confirm(Jsdc060Activity a) {
        submit(a);
        return Robolectric.buildActivity(Jsdc070Activity.class, shadowOf(a).getNextStartedActivity()).setup().get();
    }

    @Test
    public void confirmScreenShowsSubmittedForm() {
        Jsdc060Activity a = valid("東京都　", "山田");
        set(a, R.id.createType11_3Year, "2");
        set(a, R.id.createType11_5Year, "1");
        set(a, R.id.createType15_C, "3");
        set(a, R.id.phone2_1, "03");
        set(a, R.id.phone2_2, "1234");
        set(a, R.id.phone2_3, "5678");
        a.needNameEngCheckBox.setChecked(true);
        a.nameEngEdit.setText("TARO");
        Jsdc070Activity c = confirm(a);
        assertEquals(c.getString(R.string.create_title), c.getTitle().toString());
        int[] rows = {R.id.confirmType10Row, R.id.confirmType11_1YearRow, R.id.confirmType11_3YearRow, R.id.confirmType11_5YearRow,
                R.id.confirmType14Row, R.id.confirmType15_ARow, R.id.confirmType15_BRow, R.id.confirmType15_CRow};
        String shown = "10110001";
        for (int i = 0; i < rows.length; i++) {
            assertEquals(shown.charAt(i) == '1', c.findViewById(rows[i]).getVisibility() == View.VISIBLE);
        }
        assertEquals("2", text(c, R.id.confirmType11_3Year));
        assertEquals("種別11", text(c, R.id.confirmType11_3YearLabel));
        assertEquals("", text(c, R.id.confirmType11_5YearLabel));
        assertEquals("種別15", text(c, R.id.confirmType15_CLabel));
        assertEquals("123－4567", text(c, R.id.confirmZipCode));
        assertEquals("東京都邉", text(c, R.id.confirmAddress));
        assertEquals("平成1年2月3日", text(c, R.id.confirmApplicantBirthday));
        assertEquals("090－1234－5678", text(c, R.id.confirmApplicantPhone1));
        assertEquals("03－1234－5678", text(c, R.id.confirmApplicantPhone2));
        assertEquals(View.VISIBLE, c.findViewById(R.id.confirmApplicantPhone2).getVisibility());
        assertEquals("希望する", text(c, R.id.confirm_hope));
        assertEquals("TARO", text(c, R.id.confirmNameEng));
    }

    @Test
    public void confirmHeadingsFollowTopmostRowAndUnwishedNameHides() {
        Jsdc060Activity a = valid("東京都", "山田");
        set(a, R.id.createType11_1Year, "1");
        set(a, R.id.createType11_3Year, "1");
        set(a, R.id.createType15_B, "1");
        set(a, R.id.createType15_C, "1");
        Jsdc070Activity c = confirm(a);
        assertEquals("", text(c, R.id.confirmType11_3YearLabel));
        assertEquals("種別15", text(c, R.id.confirmType15_BLabel));
        assertEquals("", text(c, R.id.confirmType15_CLabel));
        assertEquals(View.GONE, c.findViewById(R.id.confirmApplicantPhone2).getVisibility());
        assertEquals("希望しない", text(c, R.id.confirm_hope));
        assertEquals(View.GONE, c.findViewById(R.id.confirmNameEng).getVisibility());
    }

    static final String REPLY = "{\"returnCd\":1,\"name\":\"山田太郎\",\"econNo\":\"E0001\",\"charge\":\"1400\","
            + "\"systemDateTime\":\"20240401093015\",\"payLimitDay\":\"20240410\",\"url\":\"https://pay.example/p?id=E0001\"}";

    @Test
    public void completionShowsFormattedValuesAndPayOpensUrl() {
        Jsdc080Activity c = complete(REPLY);
        assertEquals(c.getString(R.string.top_title), c.getTitle().toString());
        assertEquals("山田太郎", text(c, R.id.complete_name));
        assertEquals("E0001", text(c, R.id.complete_econ_id));
        assertEquals("1,400 円", text(c, R.id.complete_charge));
        assertEquals("2024年04月01日 09:30", text(c, R.id.complete_sys_dt));
        assertEquals("2024年04月10日", text(c, R.id.complete_pay_limit_day));
        c.findViewById(R.id.complete_econ_next).performClick();
        Intent pay = shadowOf(c).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertEquals("https://pay.example/p?id=E0001", pay.getDataString());
    }

    @Test
    public void payWithNoAppShowsEms015e() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Jsdc080Activity c = complete(REPLY);
        c.findViewById(R.id.complete_econ_next).performClick();
        assertEquals(c.getString(R.string.EMS015E), latestMessage());
    }

    @Test
    public void backOnCompletionAsksJms021i() {
        Jsdc080Activity c = complete(REPLY);
        c.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(c.getString(R.string.JMS021I), latestMessage());
    }

    @Test
    public void unreadableCompletionDataShowsEms001eWhoseOkReturnsToTop() {
        Jsdc080Activity c = complete("no json");
        assertEquals(c.getString(R.string.EMS001E), latestMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Jsdc010Activity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
    }
}

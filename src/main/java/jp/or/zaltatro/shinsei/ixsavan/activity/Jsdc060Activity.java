/*
 * Builds the application input screen from a ZipParam intent extra: fixed values are shown as
 * text, and the address and name templates are split at each FULL_SPACE into labels and generated
 * input boxes inside two FlexboxLayouts. Generated boxes take consecutive ids from defaultFocusId,
 * and their focus chain runs from the second zip box through every generated box to the first
 * phone box. Zip and phone parts move focus forward once they are full. The English name box is
 * greyed and disabled at start when its checkbox is unchecked, and the next button gets a
 * SubmitClickListener. startConfirmActivity reads the views back, converts the template text to
 * full-width, and sends a ConfirmFormData to Jsdc070Activity.
 */
package jp.or.zaltatro.shinsei.ixsavan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.textfield.TextInputLayout;

import java.nio.charset.Charset;

import config.UrlConstants;
import app.ixsavan.handler.BaseIxsavanActivity;
import app.ixsavan.handler.ExitConfirmBackCallback;
import app.ixsavan.handler.ForeignNameToggleListener;
import app.ixsavan.handler.SubmitClickListener;
import common.DialogHelper;
import helper.InputCharFilter;
import jp.or.zaltatro.shinsei.ixsavan.R;
import model.ConfirmFormData;
import model.ZipParam;

/**
 * 申請内容入力画面用アクティビティ。
 */
public class Jsdc060Activity extends BaseIxsavanActivity {
    /**
     * View fields are public and stay null until onCreate assigns them with findViewById.
     */
    public TextView licenseNoView = null; //免許証番号
    public TextView birthdayView = null; //生年月日
    public TextView policeStationView = null; //届出警察署
    public CheckBox needNameEngCheckBox = null; //英字氏名要否
    public EditText nameEngEdit = null; //英字氏名
    public EditText type10Edit = null; //種別[10]
    public EditText type11OneYearEdit = null; //種別[11]１年
    public EditText type11ThreeYearEdit = null; //種別[11]３年
    public EditText type11FiveYearEdit = null; //種別[11]５年
    public EditText type14Edit = null; //種別[14]
    public EditText type15AEdit = null; //種別[15]Ａ
    public EditText type15BEdit = null; //種別[15]Ｂ
    public EditText type15CEdit = null; //種別[15]Ｃ
    public EditText zipCode1Edit = null; //郵便番号その１
    public TextInputLayout zipCode1Layout = null; //郵便番号その１
    public EditText zipCode2Edit = null; //郵便番号その２
    public TextInputLayout zipCode2Layout = null; //郵便番号その２
    public EditText phone1FirstEdit = null; //依頼者電話その１その１
    public TextInputLayout phone1FirstLayout = null; //依頼者電話その１その１
    public EditText phone1SecondEdit = null; //依頼者電話その１その２
    public TextInputLayout phone1SecondLayout = null; //依頼者電話その１その２
    public EditText phone1ThirdEdit = null; //依頼者電話その１その３
    public TextInputLayout phone1ThirdLayout = null; //依頼者電話その１その３
    public EditText phone2FirstEdit = null; //依頼者電話その２その１
    public TextInputLayout phone2FirstLayout = null; //依頼者電話その２その１
    public EditText phone2SecondEdit = null; //依頼者電話その２その２
    public TextInputLayout phone2SecondLayout = null; //依頼者電話その２その２
    public EditText phone2ThirdEdit = null; //依頼者電話その２その３
    public TextInputLayout phone2ThirdLayout = null; //依頼者電話その２その３
    public TextInputLayout nameEngLayout = null; //英字氏名  TextInputLayout

    public TextView mailAddressView = null; //メールアドレス
    public TextView explainView = null;
    public TextView addressLabelView = null;
    /**
     * Id of the first generated input box; each later box takes the next integer, and its
     * TextInputLayout wrapper takes the box id times 100, e.g. box 1000 in wrapper 100000.
     */
    public int defaultFocusId = 1000;
    /**
     * Id after the last address box; it equals defaultFocusId when the address template has no
     * boxes.
     */
    public int addressNextId = 0;
    public int addressStartId = 0;
    /**
     * Id after the last name box, so nameNextId - defaultFocusId is the number of boxes generated
     * across both templates.
     */
    public int nameNextId = 0;

    public static final int initialZero = 0;


    /**
     * Activity生成処理。
     *
     * @param savedInstanceState アクティビティ復元情報。
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_jsdc060);

        // 画面部品フィールドへのオブジェクトの割り当て。
        this.licenseNoView = findViewById(R.id.createLicenseNo);
        this.birthdayView = findViewById(R.id.createApplicantBirthday);
        this.policeStationView = findViewById(R.id.createPoliceStationName);
        this.needNameEngCheckBox = findViewById(R.id.createNeedNameEng);
        this.nameEngEdit = findViewById(R.id.createNameEng);

        this.type10Edit = findViewById(R.id.createType10); // 種別[10]
        // setFilters replaces the whole filter array, so each count box ends up with just this one
        // InputCharFilter.
        this.type10Edit.setFilters(new InputFilter[]{new InputCharFilter()});
        this.type11OneYearEdit = findViewById(R.id.createType11_1Year); // 種別[11]１年
        this.type11OneYearEdit.setFilters(new InputFilter[]{new InputCharFilter()});
        this.type11ThreeYearEdit = findViewById(R.id.createType11_3Year); // 種別[11]３年
        this.type11ThreeYearEdit.setFilters(new InputFilter[]{new InputCharFilter()});
        this.type11FiveYearEdit = findViewById(R.id.createType11_5Year); // 種別[11]５年
        this.type11FiveYearEdit.setFilters(new InputFilter[]{new InputCharFilter()});
        this.type14Edit = findViewById(R.id.createType14); // 種別[14]
        this.type14Edit.setFilters(new InputFilter[]{new InputCharFilter()});
        this.type15AEdit = findViewById(R.id.createType15_A); // 種別[15]Ａ
        this.type15AEdit.setFilters(new InputFilter[]{new InputCharFilter()});
        this.type15BEdit = findViewById(R.id.createType15_B); // 種別[15]Ｂ
        this.type15BEdit.setFilters(new InputFilter[]{new InputCharFilter()});
        this.type15CEdit = findViewById(R.id.createType15_C); // 種別[15]Ｃ
        this.type15CEdit.setFilters(new InputFilter[]{new InputCharFilter()});

        this.zipCode1Edit = findViewById(R.id.zipCode1); // 郵便番号その１
        this.zipCode1Layout = findViewById(R.id.zipCode1Field); // 郵便番号その１のtextinputLayout
        this.zipCode2Edit = findViewById(R.id.zipCode2); // 郵便番号その２
        this.zipCode2Layout = findViewById(R.id.zipCode2Field); // 郵便番号その２のtextinputLayout
        this.phone1FirstEdit = findViewById(R.id.phone1_1); // 依頼者電話その１その１
        this.phone1FirstLayout = findViewById(R.id.phone1_1Field); // 依頼者電話その１その１のtextinputLayout
        this.phone1SecondEdit = findViewById(R.id.phone1_2); // 依頼者電話その１その２
        this.phone1SecondLayout = findViewById(R.id.phone1_2Field); // 依頼者電話その１その２のtextinputLayout
        this.phone1ThirdEdit = findViewById(R.id.phone1_3); // 依頼者電話その１その３
        this.phone1ThirdLayout = findViewById(R.id.phone1_3Field); // 依頼者電話その１その３のtextinputLayout
        this.phone2FirstEdit = findViewById(R.id.phone2_1); // 依頼者電話その２その１
        this.phone2FirstLayout = findViewById(R.id.phone2_1Field); // 依頼者電話その２その１のtextinputLayout
        this.phone2SecondEdit = findViewById(R.id.phone2_2); // 依頼者電話その２その２
        this.phone2SecondLayout = findViewById(R.id.phone2_2Field); // 依頼者電話その２その２のtextinputLayout
        this.phone2ThirdEdit = findViewById(R.id.phone2_3); // 依頼者電話その２その３
        this.phone2ThirdLayout = findViewById(R.id.phone2_3Field); // 依頼者電話その２その３のtextinputLayout

        this.mailAddressView = findViewById(R.id.createMailAddress); // メールアドレス
        this.explainView = findViewById(R.id.create_explain1);
        this.addressLabelView = findViewById(R.id.addressLabel);
        this.nameEngLayout = findViewById(R.id.createNameEngField); // 英字氏名

        // addressText and nameText are used below without a null check, so the extra must carry
        // both.
        ZipParam param = (ZipParam) getIntent().getSerializableExtra("intent_param_key");

        int nextId = defaultFocusId;

        // Address boxes are numbered first and name boxes continue from the returned id, so ids
        // never repeat across the two templates; an address with two markers and a name with one
        // give ids 1000, 1001 and 1002, and nameNextId 1003.
        nextId = addAddressFields(param.addressText, R.id.createAddressLayout, nextId);
        this.addressNextId = nextId;
        // addressStartId holds the first id after the address fields, where the name fields start.
        this.addressStartId = this.addressNextId;
        nextId = addAddressFields(param.nameText, R.id.nameLayout, nextId);
        this.nameNextId = nextId;

        // Holds when at least one box was generated; with none, nameNextId equals defaultFocusId
        // and there is no box to look up.
        if (this.defaultFocusId < this.nameNextId) {
            // The last field, of the name or else of the address, has id nameNextId - 1. Its next
            // focus is moved from the unused following id to the first phone box.
            EditText nameEdit = findViewById(this.nameNextId - 1);
            nameEdit.setNextFocusDownId(R.id.phone1_1);
        }

        // Only a seven-character zip is split, e.g. "1234567" becomes "123" and "4567"; any other
        // length leaves both boxes empty.
        if (param.zipCode != null && param.zipCode.length() == 7) {
            // 郵便番号
            zipCode1Edit.setText(param.zipCode.substring(0, 3));
            zipCode2Edit.setText(param.zipCode.substring(3));
        }
        // 生年月日
        birthdayView.setText(DialogHelper.formatBirthday(param.birthday));
        // 免許番号
        licenseNoView.setText(param.licenseNo);
        // 届出警察署
        policeStationView.setText(param.policeStation);
        // メールアドレス
        mailAddressView.setText(param.mailAddress);

        // 説明文1
        String explain = getString(R.string.create_explain1);
        // Html.fromHtml renders the markup inside the string resource rather than showing the
        // tags.
        explainView.setText(Html.fromHtml(explain));
        // 本籍地
        String address = getString(R.string.create_applicant_address);
        addressLabelView.setText(Html.fromHtml(address));
        // A template yields a box exactly where it contains FULL_SPACE, as in addAddressFields, so
        // when either template has one, box defaultFocusId exists and heads the chain; the second
        // zip box hands focus to it, otherwise straight to the first phone box.
        boolean hasInputFields = ((param.addressText.indexOf(UrlConstants.FULL_SPACE) > -1) || (param.nameText.indexOf(UrlConstants.FULL_SPACE) > -1));
        if (hasInputFields) {
            zipCode2Edit.setNextFocusDownId(this.defaultFocusId);
        } else {
            zipCode2Edit.setNextFocusDownId(R.id.phone1_1);
        }

        final Button createButton = findViewById(R.id.create_next);
        createButton.setOnClickListener(new SubmitClickListener(this));

        // Each call links a box to the next, so filling zip part 1 moves to part 2 and filling a
        // phone part moves to the following part; the third part of each phone number has no
        // automatic jump.
        linkAutoFocus(zipCode1Edit, zipCode2Edit);
        linkAutoFocus(phone1FirstEdit, phone1SecondEdit);
        linkAutoFocus(phone1SecondEdit, phone1ThirdEdit);
        linkAutoFocus(phone2FirstEdit, phone2SecondEdit);
        linkAutoFocus(phone2SecondEdit, phone2ThirdEdit);

        needNameEngCheckBox.setOnCheckedChangeListener(new ForeignNameToggleListener(this));

        // Applies the checkbox's initial value only; later changes go through the
        // ForeignNameToggleListener set above, which is handed this activity.
        if (!needNameEngCheckBox.isChecked()) {
            nameEngLayout.setEnabled(false);
            nameEngLayout.setBoxBackgroundColor(getResources().getColor(R.color.gray));
        }

        // Registered with this activity as lifecycle owner, so the dispatcher uses it only while
        // the activity is started and drops it when the activity is destroyed.
        ExitConfirmBackCallback callback = new ExitConfirmBackCallback(this);
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * 入力欄を埋めたら自動でフォーカスを移動させます<br>
     * 基本的には入力するEditText内の文字リミットに応じて、その文字数入力されたら
     * nextEditTextで指定されたEditTextにfocusを当てます。
     *
     * @param currentEdit 移動元になるEditText
     * @param nextEdit    移動先になるEditText
     */
    public final void linkAutoFocus(TextView currentEdit, TextView nextEdit) {
        // Reacts to text changes rather than key presses, so pasted text and setText calls can
        // also trigger the jump.
        currentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // none
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // none
            }

            @Override
            public void afterTextChanged(Editable s) {
                int inputLength = s.toString().length();

                // Stays 0 when the box has no LengthFilter, in which case the jump fires only when
                // the text becomes empty.
                int fieldLength = 0;

                // 本来の文字数リミットだけ取り出す
                for (InputFilter filter : currentEdit.getFilters()) {
                    if (filter instanceof InputFilter.LengthFilter) {
                        fieldLength = ((InputFilter.LengthFilter) filter).getMax();
                        break;
                    }
                }

                // 想定する文字数リミットと同じ場合、
                // focusを次のEditTextへ移動
                if (inputLength == fieldLength) {
                    nextEdit.requestFocus();
                }
            }
        });
    }

    /**
     * TextViewを生成します。
     * 引数の文字列をtextとして持ったTextViewを返します。<br>
     * 生成時に文字列に応じたサイズに自動調整されます。
     */
    public final TextView createTextLabel(String text) {
        // 行毎の文字用ＴｅｘｔＶｉｅｗを作成。
        final TextView textView = new TextView(this);
        textView.setText(text);
        // Width wraps the text and height fills the line, with a 10-pixel right margin before the
        // next child of the flex layout.
        final ViewGroup.MarginLayoutParams textParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
        textParams.setMargins(0, 0, 10, 0);
        textView.setLayoutParams(textParams);
        textView.setTextAppearance(getApplicationContext(), R.style.text);

        return textView;
    }

    /**
     * 住所表示用部分を作成し、コンポーネントを追加します<br>
     *
     * @param jusho      住所を表す文字列
     * @param layoutId   FlexboxLayoutのリソースID
     * @param nextEditId 次の編集部品ID
     * @return 次に使う編集部品ID
     */
    public final int addAddressFields(String jusho
            , int layoutId
            , int nextEditId) {
        // 住所文字列を一文字ずつ走査する。対象文字の種類に応じて当てはまる
        // コンポーネントを生成し、追加する。
        FlexboxLayout addressFlex = findViewById(layoutId);

        // Start of the template text not yet emitted as a label.
        int from = 0;

        // Each position whose one-character substring equals FULL_SPACE becomes a box, and the
        // text between markers becomes labels, skipping empty ones between adjacent markers.
        // Example: "A" + FULL_SPACE + "B" with nextEditId 1000 adds label "A", box 1000 whose
        // focus goes down to 1001, label "B", and returns 1001.
        for (int i = 0; i < jusho.length(); i++) {
            if (UrlConstants.FULL_SPACE.equals(safeSubstring(jusho, i, 1))) {
                // 入力欄を差し込む位置を見つけた。
                if (from < i) {
                    // 直前までの文字列をテキスト部品に詰める
                    TextView text = createTextLabel(safeSubstring(jusho, from, i - from));
                    addressFlex.addView(text);
                }

                EditText edit;
                int nextId = nextEditId + 1;

                TextInputLayout editLayout =
                        (TextInputLayout) LayoutInflater.from(this)
                                .inflate(R.layout.text_input_layout, null);
                // The wrapper id is the box id times 100 so readFlexboxText can recover the box id
                // by dividing by 100, e.g. box 1001 sits in wrapper 100100.
                editLayout.setId(nextEditId * 100);
                edit = editLayout.findViewById(R.id.editText);
                edit.setId(nextEditId);
                // Each box points its downward focus at the next id; for the last box that id
                // belongs to no box, and onCreate redirects it to the first phone box.
                edit.setNextFocusDownId(nextId);
                addressFlex.addView(editLayout);

                // Skips the marker itself so it never appears in a label.
                from = i + 1;
                nextEditId = nextId;
            }
        }

        // Emits the text after the last marker, or the whole template when it holds no marker.
        if (from < jusho.length()) {
            TextView text = createTextLabel(safeSubstring(jusho, from, jusho.length() - from));
            addressFlex.addView(text);
        }

        // Equals the argument when the template has no marker.
        return nextEditId;
    }

    /**
     * フレックスレイアウトからテキストを読み込みます。
     *
     * @param layoutId フレックスレイアウトのリソースID
     * @return 読み込んだ結果の連接
     */
    public final String readFlexboxText(int layoutId) {
        FlexboxLayout addressFlex = findViewById(layoutId);
        String result = "";
        // Walks the children in layout order, so labels and box contents are joined in template
        // order, each converted to full-width before being appended.
        for (int i = 0; i < addressFlex.getChildCount(); i++) {
            View component = addressFlex.getChildAt(i);
            String text;
            if (component instanceof TextInputLayout) {
                // 入力ボックス
                int componentId = component.getId();
                // Recovers the inner EditText id from the wrapper id set in addAddressFields, e.g.
                // wrapper 100000 gives box 1000.
                text = DialogHelper.toText(((TextView) component.findViewById(componentId / 100)).getText());
            } else {
                // テキストラベル
                text = DialogHelper.toText(((TextView) component).getText());
            }

            // 半角文字を全角文字に変換する。
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < text.length(); j++) {
                Character ch = text.charAt(j);
                // Half-width katakana lie from U+FF61 to U+FF9F; only chars in this range are
                // looked up in KANA_TABLE.
                if (ch.compareTo('｡') >= 0 && ch.compareTo('ﾟ') <= 0) {
                    // 半角カナが対象。変換表の先頭88件と照合する。
                    int k;
                    // Takes the first of the 88 entries whose source string starts at position j,
                    // and advances j past the whole matched source so a multi-char source is
                    // consumed once.
                    for (k = 0; k < 88; k++) {
                        if (text.substring(j).startsWith(DialogHelper.KANA_TABLE[k][0])) {
                            sb.append(DialogHelper.KANA_TABLE[k][1]);
                            j += DialogHelper.KANA_TABLE[k][0].length() - 1;
                            break;
                        }
                    }

                    // k below 88 means a replacement was appended; otherwise the kana falls
                    // through and is copied unchanged.
                    if (k < 88) {
                        // 変換実施済み。
                        continue;
                    }
                }

                sb.append(ch);
            }
            char[] chars = sb.toString().toCharArray();
            for (int j = 0; j < chars.length; j++) {
                // A half-width space becomes an ideographic space, and any other char below 0x7F
                // is shifted by 0xFEE0 into the full-width forms block, e.g. 'A' (0x41) becomes
                // 0xFF21; chars at or above 0x7F, including kana, are kept.
                if (chars[j] == ' ') {
                    // 半角空白文字。
                    chars[j] = '　';
                } else if (chars[j] < '\177') {
                    // 半角文字。
                    chars[j] = (char) (chars[j] + '\uFEE0');
                }
            }
            String converted = new String(chars);

            result = result.concat(converted);
        }

        return result;
    }

    /**
     * 指定した入力欄にエラー表示を設定します。
     */
    public final void showEmptyErrors(TextInputLayout... layouts) {
        // Each layout gets error state with a one-space message; when it has exactly two children,
        // the second is hidden.
        for (TextInputLayout layout : layouts) {
            layout.setError(" ");
            if (layout.getChildCount() == 2) {
                layout.getChildAt(1).setVisibility(View.GONE);
            }
        }
    }

    /**
     * 入力内容を数値に変換します。
     * <p>
     * 空文字の場合は0を返します。
     *
     * @param item 入力内容
     * @return 数値
     */
    public final int toIntOrZero(final Object item) {
        int result = 0;
        // Blank text gives 0; anything else goes to Integer.parseInt, so "007" gives 7, while
        // non-numeric text or a value outside int range throws NumberFormatException.
        if ("".equals(DialogHelper.toText(item))) {
            return result;
        } else {
            result = Integer.parseInt(DialogHelper.toText(item));
        }
        return result;
    }

    /**
     * 数値文字列が0なら空文字に、それ以外は数値として整えた文字列に変換します。
     *
     * @param item 入力内容
     * @return 変換後の文字列
     */
    public final String zeroToBlank(final String item) {
        String result = null;
        // null and "" are returned unchanged; a numeric string is normalised, e.g. "000" gives ""
        // and "012" gives "12"; non-numeric text throws NumberFormatException.
        if (null != item && item.length() > 0) {
            if (Integer.valueOf(item) == 0) {
                result = "";
            } else {
                result = Integer.valueOf(item).toString();
            }
        } else {
            result = item;
        }
        return result;
    }

    /**
     * 電話番号が正しいかを調べる。
     *
     * @param phoneNumber 調べる対象の電話番号文字列
     * @return 引数の文字列が正しい電話番号だった場合にtrue、そうでない場合にfalse
     */
    public final boolean isPhoneNumber(final String phoneNumber) {
        // First form is eleven digits: 0, a digit 1-9, 0, then eight digits, e.g. 09012345678.
        Boolean isPhoneNumber1 = phoneNumber.matches("^0[1-9]0[0-9]{8}$");
        if (isPhoneNumber1) {
            return true;
        }
        // Second form is ten digits: 0, three digits 1-9, then six digits, e.g. 0312345678;
        // neither form allows hyphens, and a null argument throws.
        Boolean isPhoneNumber2 = phoneNumber.matches("^0[1-9]{3}[0-9]{6}$");
        return isPhoneNumber2;
    }


    /**
     * Returns offset chars from beginIndex, or "" when they would run past the end, e.g. ("abc",
     * 2, 1) gives "c" and ("abc", 2, 2) gives "".
     */
    public final String safeSubstring(final String target
            , final int beginIndex
            , final int offset) {
        if (target.length() < beginIndex + offset) {
            return "";
        }

        return target.substring(beginIndex, beginIndex + offset);
    }

    /**
     * 引数がSJISで1バイトの文字、または許可範囲内の2バイト文字1文字だったらtrueを返します。
     * それ以外はfalse。
     *
     * @param str 検査対象文字列
     * @return true:許可された1文字が入力
     */
    public final boolean isFullWidthChar(final String str) {

        // In Shift_JIS a character takes one or two bytes, so the byte count separates the cases
        // below.
        byte[] ss = str.getBytes(Charset.forName("SJIS"));

        // 1文字でない場合false
        if (ss.length > 2) {
            return false;
        }
        // 1バイト文字の場合、true
        if (ss.length == 1) {
            return true;
        }
        // Masks each byte with 0xff to undo sign extension and joins them high byte first, e.g.
        // bytes 0x90 and 0x40 give 0x9040; two single-byte characters also reach here and are
        // tested against the same ranges.
        int code = ((0x00ff & ss[0]) << 8) | (0x00ff & ss[1]);
        return 0x8140 <= code && 0x84be >= code || 0x889f <= code && 0xeaa4 >= code;
    }

    /**
     * テキスト欄を空にして非表示にします。
     */
    public final void clearAndHide(final TextView view) {
        // setText(null) leaves the view with empty text, so later reads get "" rather than the old
        // value.
        view.setText(null);
        view.setVisibility(View.GONE);
    }


    // 確認画面へ遷移する。
    public static void startConfirmActivity(final Jsdc060Activity parent) {
        // Static and given the activity; it reads every input view, so it must run after onCreate.
        // phone2 keeps its "-" joins only when some part is filled: three blank parts give "--",
        // which replaceAll turns into "", the value Jsdc070Activity treats as absent.
        Intent intent = new Intent(parent, Jsdc070Activity.class);

        ConfirmFormData data = new ConfirmFormData();
        // Blank count boxes become 0; other text must parse as an int, as in toIntOrZero.
        data.type10Count = parent.toIntOrZero(parent.type10Edit.getText());
        data.type11OneYearCount = parent.toIntOrZero(parent.type11OneYearEdit.getText());
        data.type11ThreeYearCount = parent.toIntOrZero(parent.type11ThreeYearEdit.getText());
        data.type11FiveYearCount = parent.toIntOrZero(parent.type11FiveYearEdit.getText());
        data.type14Count = parent.toIntOrZero(parent.type14Edit.getText());
        data.type15ACount = parent.toIntOrZero(parent.type15AEdit.getText());
        data.type15BCount = parent.toIntOrZero(parent.type15BEdit.getText());
        data.type15CCount = parent.toIntOrZero(parent.type15CEdit.getText());

        // 免許証番号
        data.licenseNo = DialogHelper.toText(parent.licenseNoView.getText());
        // 郵便番号
        data.zipCode = DialogHelper.toText(parent.zipCode1Edit.getText()) + DialogHelper.toText(parent.zipCode2Edit.getText());
        // 住所
        data.address = parent.readFlexboxText(R.id.createAddressLayout);
        // 氏名
        data.applicantName = parent.readFlexboxText(R.id.nameLayout);
        // 氏名カナ
        ZipParam param = (ZipParam) parent.getIntent().getSerializableExtra("intent_param_key");
        // Kana name and birthday come from the ZipParam extra this activity was started with, not
        // from any view.
        data.applicantKanaName = param.kanaName;
        // 生年月日
        data.birthday = param.birthday;
        // 依頼者電話番号1
        data.phone1 = DialogHelper.toText(parent.phone1FirstEdit.getText()) + "-" + DialogHelper.toText(parent.phone1SecondEdit.getText()) + "-" + DialogHelper.toText(parent.phone1ThirdEdit.getText());
        // 依頼者電話番号2
        data.phone2 = (DialogHelper.toText(parent.phone2FirstEdit.getText()) + "-" + DialogHelper.toText(parent.phone2SecondEdit.getText()) + "-" + DialogHelper.toText(parent.phone2ThirdEdit.getText())).replaceAll("--", "");
        // 英字氏名要否
        data.nameEngRequested = parent.needNameEngCheckBox.isChecked() ? 1 : 0;
        // 英字氏名
        data.nameEng = DialogHelper.toText(parent.nameEngEdit.getText());
        // 届出警察署
        data.policeStation = DialogHelper.toText(parent.policeStationView.getText());
        // メールアドレス
        data.mailAddress = DialogHelper.toText(parent.mailAddressView.getText());

        // The whole form travels as one Serializable extra under the same key this activity read
        // its own input from.
        intent.putExtra("intent_param_key", data);
        parent.startActivity(intent);
    }

    @Override
    public final String getTitleText() {
        return getString(R.string.read_ic_title);
    }

    @Override
    public final Boolean shouldShowHomeUp() {
        return Boolean.TRUE;
    }
}

/*
 * Reads an identity card over NFC, shows the name, birthday, address, card number and issuer it
 * got, and passes them to a lookup whose reply carries a zipcode. In onNewIntent, the reader's
 * result code picks a passport task, a residence card task or a direct PIN-based card read; the
 * direct read reports through onReadComplete or showError. onReadComplete fills the shared
 * contents array and the kana and birthday fields, showResult lists contents, and toZipParam
 * copies them into a ZipParam. onDataReceived takes the lookup reply and, on success, opens
 * Jsdc060Activity with that parameter. contents, kana, birthday and mailAddress are carried across
 * recreation through the saved-instance bundle.
 */
package jp.or.zaltatro.shinsei.ixsavan.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import state.NfcStateUtil;

import com.google.android.material.textfield.TextInputLayout;

import nfc.reader.CardErrorException;
import nfc.reader.NfcCardReader;
import nfc.reader.NfcException;
import nfc.reader.NfcSetup;
import nfc.reader.PassportReadTask;
import nfc.reader.ReadRequest;
import nfc.reader.ReaderListener;
import nfc.reader.ResidenceCardReadTask;

import app.ixsavan.handler.BaseIxsavanActivity;
import app.ixsavan.handler.GenericClickListener;
import app.ixsavan.handler.ScanDialogListener;
import app.ixsavan.handler.ScanStartClickListener;
import app.ixsavan.handler.ZipcodeSearchClickListener;

import card.CardInfo;
import adapter.AddressAdapter;
import common.DialogHelper;
import model.ZipParam;

import java.security.InvalidParameterException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.or.zaltatro.shinsei.ixsavan.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Jsdc050Activity extends BaseIxsavanActivity implements ReaderListener {

    /**
     * Code passed to ScanDialogListener when the lookup reply cannot be parsed as JSON.
     */
    public static final int ERROR_NONE = 0;

    public Button startButton = null;                  // 読取開始ボタン
    public EditText passwordText = null;               // PWF入力テキスト
    public TextInputLayout passwordField = null;       // PWFテキスト
    public AlertDialog dialog = null;                  // ダイアログ
    /**
     * showError and onReadComplete do nothing while this is true, and showError sets it back to
     * true after showing a message.
     */
    public boolean idle = true;                        // 待ち受け停止中かどうか

    /**
     * Display rows filled by onReadComplete: 0 normalized name, 1 formatted birthday, 2 normalized
     * address, 3 card number, 4 issuer. Starts as five nulls, so a null first entry means nothing
     * has been read yet.
     */
    public String[] contents = new String[5];
    public String kana = null;                          //取得したふりがな
    public String birthday = null;                      //取得した生年月日
    public String mailAddress = null;                      //メールアドレス

    /**
     * Supplies the resultCode that picks the read path, the PIN inputs, the results map, the NFC
     * setup used in onPause, and a back-reference that is cast to this activity for callbacks.
     */
    public ReadRequest reader = null;                  // NFCデータ読み込みクラス
    public CardInfo cardInfo = new CardInfo();         // カードから取得した情報格納先

    @Override
    public final DialogInterface.OnClickListener createCancelListener() {
        return new ScanDialogListener(this, 1);
    }

    @Override
    public final String getTitleText() {
        return getString(R.string.accept_title);
    }

    @Override
    public final Boolean shouldShowHomeUp(){
        return true;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jsdc050);

        if (savedInstanceState != null) {
            // getStringArray gives null when the key is absent, so the result is only shown when a
            // saved array exists and its first row was filled.
            contents = savedInstanceState.getStringArray("contents");
            if (contents != null && contents[0] != null) {
                kana = savedInstanceState.getString("kana");
                birthday = savedInstanceState.getString("birthday");
                mailAddress = savedInstanceState.getString("mailAddress");
                showResult();
            }
        }

        passwordText = findViewById(R.id.password_text);
        passwordField = findViewById(R.id.password_textField);
        startButton =  findViewById(R.id.read_ic_start);
        // Runs after the restore above, so the intent extra replaces any saved mail address.
        mailAddress =  getIntent().getStringExtra("intent_param_key");

        // [次へ]ボタン押下処理
        Button button = findViewById(R.id.read_ic_next);
        button.setOnClickListener(new ZipcodeSearchClickListener(this));

        // [読取開始]ボタン押下処理
        startButton.setOnClickListener(new ScanStartClickListener(this));
    }

    /**
     * 読取結果から郵便番号検索用のパラメータを作成する
     */
    public final ZipParam toZipParam(){
        // Index 1 is skipped because it holds the formatted birthday; the unformatted birthday
        // field is sent instead.
        ZipParam p = new ZipParam();
        p.nameText = contents[0];
        p.addressText = contents[2];
        p.licenseNo = contents[3];
        p.policeStation = contents[4];
        p.birthday = birthday;
        p.kanaName = kana;
        p.mailAddress = mailAddress;
        return p;
    }

    @Override
    public final void onDataReceived(byte[] buf) {
        try{
            hideProgress();
            // The reply bytes are decoded with the platform default charset before JSON parsing.
            JSONObject obj = new JSONObject(new String(buf));
            // A returnCd of 0 is the only success; the zipcode is attached to a fresh ZipParam
            // built from the current contents.
            if( obj.getInt("returnCd") == 0 ){
                String zipcode = obj.getString("zipcode");
                Intent intent = new Intent(Jsdc050Activity.this, Jsdc060Activity.class);
                ZipParam param = toZipParam();
                param.zipCode = zipcode;
                intent.putExtra("intent_param_key", param);
                startActivity(intent);
            } else {
                // A nonzero returnCd shows the same message as a parse failure, but with a
                // GenericClickListener as the dismiss handler.
                String msg = getString(R.string.EMS001E);
                DialogHelper.showError(this, msg, new GenericClickListener(this, 1));
            }
        }catch (JSONException e) {
            String msg = getString(R.string.EMS001E);
            DialogHelper.showError(this, msg, new ScanDialogListener(this, Jsdc050Activity.ERROR_NONE));
        }
    }

    /**
     * NFCタグ検出時の読取処理
     * @param intent Intent
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // State 2 starts a passport task, 3 a residence card task, and 0 reads the card right
        // here; other states do nothing.
        switch (NfcStateUtil.getState(reader.resultCode)) {
            case 2: {
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                // A missing tag reports error 9, which showError has no case for, so the shown
                // text is empty.
                if (tag == null) {
                    ((Jsdc050Activity)reader.reader).showError(9, null);
                } else {
                    Handler handler = new Handler(Looper.getMainLooper());
                    PassportReadTask task = new PassportReadTask(reader, tag, handler);
                    task.execute();
                }
                break;
            }
            case 3: {
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                if (tag == null) {
                    ((Jsdc050Activity)reader.reader).showError(9, null);
                } else {
                    Handler handler = new Handler(Looper.getMainLooper());
                    ResidenceCardReadTask rc = new ResidenceCardReadTask(reader, tag, handler);
                    rc.execute();
                }
                break;
            }
            case 0: {
                // 暗証番号が渡されていなければ例外
                if (reader.inputs.length == 0) throw new InvalidParameterException("PIN番号が渡されていない");

                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                if (tag == null) {
                    ((Jsdc050Activity)reader.reader).showError(9, null);
                } else {
                    try {
                        NfcCardReader cardReader = new NfcCardReader(tag, reader.reader);

                        // 暗証番号を設定
                        if (reader.inputs.length >= 1 && reader.inputs[0] != null) cardReader.pin1 = reader.inputs[0];
                        if (reader.inputs.length >= 2 && reader.inputs[1] != null) cardReader.pin2 = reader.inputs[1];

                        // カードより情報を読み取る
                        reader.results = cardReader.execute();
                        // 次の処理
                        ((Jsdc050Activity)reader.reader).onReadComplete();

                    } catch (NfcException e) {
                        // nfcエラー
                        int error = 3;
                        // msg stays null for the fixed-code errors 1 to 4 and 8, whose messages
                        // take no parameter.
                        String msg = null;
                        if (e instanceof CardErrorException) {
                            // Whole-message codes are checked first. The remaining codes match
                            // only the text after the first four characters, and those four
                            // characters become msg.
                            if (e.getMessage().equals("E_VERIFY2")) {
                                error = 2;
                            } else if (e.getMessage().equals("E_VERIFY1")) {
                                error = 1;
                            } else if (e.getMessage().equals("E_LOCKED")) {
                                error = 3;
                            } else if (e.getMessage().equals("E_LOCKING")) {
                                error = 4;
                            } else if (e.getMessage().equals("E_TAGLOST")) {
                                error = 8;
                            } else if (e.getMessage().substring(4).equals("E_EXECUTE")) {
                                error = 5;
                                msg = e.getMessage().substring(0, 4);
                            } else if (e.getMessage().substring(4).equals("E_INSPECTION")) {
                                error = 7;
                                msg = e.getMessage().substring(0, 4);
                            } else if (e.getMessage().substring(4).equals("E_ACCESS_KEY")) {
                                error = 6;
                                msg = e.getMessage().substring(0, 4);
                            } else {
                                // Unrecognized card errors become 10, and their full message is
                                // shown through the same template as error 5.
                                error = 10;
                                msg = e.getMessage();
                            }
                        } else {
                            // Any NfcException that is not a CardErrorException becomes 11, and
                            // its message is added in parentheses after EMS001E.
                            error = 11;
                            msg = e.getMessage();
                        }
                        // エラー画面表示
                        ((Jsdc050Activity)reader.reader).showError(error, msg);
                    }
                }
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();

        // 画面を閉じる際は反応しなくする
        if (reader != null) {
            NfcSetup nfc = reader.nfcSetup;
            if (nfc != null) {
                // Stops foreground dispatch so tags found while the screen is paused are not
                // routed here.
                nfc.adapter.disableForegroundDispatch(nfc.activity);
            }
        }
    }

    /**
     * NFC読み取りエラー
     * @param error エラーコード
     * @param msg エラーメッセージ
     */
    public final void showError(int error, String msg) {
        // Returns without changes when the lifecycle is at least RESUMED or when idle is already
        // true.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED) || idle) return;

        Intent resultIntent = new Intent();
        String errMsg = "";

        // Zero is rejected with a NullPointerException before any message is chosen.
        if (error == 0) {
            throw new NullPointerException();
        }

        // Codes 6 and 9 have no case and fall to the default, which leaves the message empty.
        switch (error) {
            case 1:
                errMsg = getString(R.string.EMS011E);
                break;
            case 2:
                errMsg = getString(R.string.EMS012E);
                break;
            case 3:
                errMsg = getString(R.string.EMS013E);
                break;
            case 4:
                errMsg = getString(R.string.EMS014E);
                break;
            case 5:
            case 10:
                errMsg = getString(R.string.EMS008E);
                // "{0}" in the template is replaced by msg, which is the four-character prefix for
                // error 5 or the full message for error 10.
                errMsg = errMsg.replace("{0}", msg);
                break;
            case 7:
                errMsg = getString(R.string.EMS009E);
                errMsg = errMsg.replace("{0}", msg);
                break;
            case 8:
                errMsg = getString(R.string.EMS010E);
                break;
            case 11:
                errMsg = getString(R.string.EMS001E);
                errMsg += "(" + msg + ")";
                break;
            default:
                errMsg = "";
                break;
        }

        // 結果送信
        setResult(Activity.RESULT_CANCELED, resultIntent);
        // エラーメッセージ表示

        TextView tv = findViewById(R.id.errMsg);
        tv.setText(errMsg);
        tv.setVisibility(View.VISIBLE);

        // 待ち受け無効
        idle = true;
        // ダイアログを閉じる
        dialog.dismiss();
    }

    /**
     * カードから情報読み込み成功
     */
    public final void onReadComplete() {
        // Uses the same lifecycle and idle guard as showError.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED) || idle) return;

        // NFC結果を受け取る
        Map<?, ?> list = reader.results;
        // With no results map, cardInfo becomes null and nothing below runs, so the dialog stays
        // open and no result is shown.
        if (list == null) {
            cardInfo = null;
        } else {
            cardInfo = new CardInfo();

            // Values are looked up by fixed integer keys in the reader's results map, and toString
            // fails if a key is absent.
            cardInfo.name = list.get(18).toString();
            cardInfo.kana = list.get(19).toString();
            cardInfo.birthday = list.get(22).toString();
            cardInfo.address = list.get(23).toString();
            list.get(24).toString();
            list.get(27).toString();
            byte[] entryB1 = (byte[])list.get(177);
            list.get(178).toString();
            byte[] entryB6 = (byte[])list.get(182);
            byte[] entry5F40 = (byte[])list.get(24384);
            cardInfo.cardNumber = list.get(33).toString();
            cardInfo.issuer = list.get(32).toString();
            byte[] df1Ef01 = (byte[])list.get("DF1_EF01");
            byte[] df1Ef02 = (byte[])list.get("DF1_EF02");
            byte[] df2Ef01 = (byte[])list.get("DF2_EF01");

            if (df1Ef01 != null && df1Ef02 != null && df2Ef01 != null) {
                byte[] combined = new byte[df1Ef01.length + df1Ef02.length + df2Ef01.length];
                System.arraycopy(df1Ef01, 0, combined, 0, df1Ef01.length);
                System.arraycopy(df1Ef02, 0, combined, df1Ef01.length, df1Ef02.length);
                System.arraycopy(df2Ef01, 0, combined, df1Ef01.length + df1Ef02.length, df2Ef01.length);
            }

            // 先頭が0x11の場合は変更履歴を取得
            byte[] historyFlag = (byte[])list.get(80);
            // The four history lists are filled only when the first byte of entry 80 matches.
            // Otherwise they stay unset, and the plain fields are used below.
            if (historyFlag != null && historyFlag.length > 0 && historyFlag[0] == 17) {
                cardInfo.issuerHistory = reader.valuesFor(new int[]{81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95});
                cardInfo.nameHistory = reader.valuesFor(new int[]{96, 97, 98, 99, 100, 101, 102, 103});
                cardInfo.kanaHistory = reader.valuesFor(new int[]{104, 105, 106, 107, 108, 109, 110, 111});
                cardInfo.addressHistory = reader.valuesFor(new int[]{112, 113, 114, 115, 116, 117, 118, 119});
            }
        }

        if (cardInfo != null) {
            // 履歴がある場合は最新の値を使用する
            List kanaHistory = cardInfo.kanaHistory;
            String kanaValue;
            // Sorts the history ascending and takes the last entry, dropping its first seven and
            // last five characters. For example, a 20-character entry keeps characters 7 to 14, so
            // eight characters remain.
            if (kanaHistory != null && kanaHistory.size() != 0) {
                Collections.sort(kanaHistory);
                String last = (String) kanaHistory.get(kanaHistory.size() - 1);
                kanaValue = last.substring(7, last.length() - 5);
            } else {
                kanaValue = cardInfo.kana;
            }
            kana = kanaValue;
            birthday = cardInfo.birthday;

            String[] items = new String[5];

            List nameHistory = cardInfo.nameHistory;
            String nameValue;
            if (nameHistory != null && nameHistory.size() != 0) {
                Collections.sort(nameHistory);
                String last = (String) nameHistory.get(nameHistory.size() - 1);
                nameValue = last.substring(7, last.length() - 5);
            } else {
                nameValue = cardInfo.name;
            }
            // The name and address are passed through DialogHelper.normalize, while the card
            // number is stored unchanged.
            items[0] = DialogHelper.normalize(nameValue);
            items[1] = DialogHelper.formatBirthday(birthday);

            List addressHistory = cardInfo.addressHistory;
            String addressValue;
            if (addressHistory != null && addressHistory.size() != 0) {
                Collections.sort(addressHistory);
                String last = (String) addressHistory.get(addressHistory.size() - 1);
                addressValue = last.substring(7, last.length() - 5);
            } else {
                addressValue = cardInfo.address;
            }
            items[2] = DialogHelper.normalize(addressValue);
            items[3] = cardInfo.cardNumber;

            List issuerHistory = cardInfo.issuerHistory;
            String issuerValue;
            if (issuerHistory != null && issuerHistory.size() != 0) {
                Collections.sort(issuerHistory);
                // Unlike the other histories, only the first seven characters are removed here,
                // and the trailing characters are kept.
                String last = ((String) issuerHistory.get(issuerHistory.size() - 1)).substring(7);
                String lastChar = last.substring(last.length() - 1);
                StringBuilder builder;
                String suffix;
                // 末尾の文字に応じて「公安委員会」の表記を補う
                if ("公".equals(lastChar)) {
                    builder = new StringBuilder(last);
                    suffix = "安委員会";
                } else if ("安".equals(lastChar)) {
                    builder = new StringBuilder(last);
                    suffix = "委員会";
                } else {
                    builder = new StringBuilder(last);
                    suffix = "方面公安委員会";
                }
                issuerValue = builder.append(suffix).toString();
            } else {
                issuerValue = cardInfo.issuer;
            }
            items[4] = issuerValue;

            // contents is replaced as a whole, so toZipParam and onSaveInstanceState see the new
            // rows together.
            contents = items;
            dialog.dismiss();// ダイアログ終了
            showResult();
        }
    }

    public final void showResult (){
        // Called from onCreate after a restore and from onReadComplete after a read. Each call
        // installs a fresh non-scrolling layout manager and an adapter over the current contents.
        LinearLayout resultLayout = findViewById(R.id.read_ic_result);
        resultLayout.setVisibility(View.VISIBLE);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        NonScrollLayoutManager layoutManager = new NonScrollLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(new AddressAdapter(contents));
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // contents is written together with kana, birthday and mailAddress, so onCreate can
        // restore all four from one check.
        if (contents != null) {
            outState.putStringArray("contents", contents);
            outState.putString("kana", kana);
            outState.putString("birthday", birthday);
            outState.putString("mailAddress", mailAddress);
        }
    }
}

/*
 * Agreement screen: keeps the mail address passed from the top screen and wires four agree
 * checkboxes, four decline buttons, a contact button and the next button. One
 * AgreementCheckListener is shared by all four agree boxes, and the tests show that next is
 * enabled only while all four are checked. The next button is handed to NfcCheckClickListener. The
 * tests show it gives a notice when NFC is missing or off, and otherwise opens Jsdc050Activity
 * with the address.
 */
package jp.or.zaltatro.shinsei.ixsavan.activity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.CompoundButton;

import app.ixsavan.handler.AgreementCheckListener;
import app.ixsavan.handler.BaseIxsavanActivity;
import app.ixsavan.handler.ContactClickListener;
import app.ixsavan.handler.ExportOptionListener;
import app.ixsavan.handler.NfcCheckClickListener;
import jp.or.zaltatro.shinsei.ixsavan.R;

/**
 * 同意事項の確認画面: 四つの同意がそろうと次へ進める。
 */
public class Jsdc040Activity extends BaseIxsavanActivity {

    public Button nextButton = null;            // 次へボタン
    public CompoundButton option1Check = null;  // 同意する（1〜4）
    public CompoundButton option2Check = null;
    public CompoundButton option3Check = null;
    public CompoundButton option4Check = null;
    public String intentParam = null;           // メールアドレス

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jsdc040);

        // Null when the screen is started without this extra; Jsdc010Activity always supplies it,
        // at the least as an empty string.
        intentParam = getIntent().getStringExtra("intent_param_key");

        nextButton = findViewById(R.id.agree_next);
        option1Check = findViewById(R.id.option1Check);
        option2Check = findViewById(R.id.option2Check);
        option3Check = findViewById(R.id.option3Check);
        option4Check = findViewById(R.id.option4Check);

        // 同意する: 四つそろったときだけ次へを押せる
        AgreementCheckListener agreementListener = new AgreementCheckListener(this);
        option1Check.setOnCheckedChangeListener(agreementListener);
        option2Check.setOnCheckedChangeListener(agreementListener);
        option3Check.setOnCheckedChangeListener(agreementListener);
        option4Check.setOnCheckedChangeListener(agreementListener);

        // 同意しない: それぞれのお知らせを表示する
        ExportOptionListener exportListener = new ExportOptionListener(this);
        ((CompoundButton) findViewById(R.id.option1_NG)).setOnCheckedChangeListener(exportListener);
        ((CompoundButton) findViewById(R.id.option2_NG)).setOnCheckedChangeListener(exportListener);
        ((CompoundButton) findViewById(R.id.option3_NG)).setOnCheckedChangeListener(exportListener);
        ((CompoundButton) findViewById(R.id.option4_NG)).setOnCheckedChangeListener(exportListener);

        // The tests show that the contact button brings up the JMS008I notice.
        findViewById(R.id.agree_contact).setOnClickListener(new ContactClickListener(this));
        nextButton.setOnClickListener(new NfcCheckClickListener(this));
    }

    @Override
    public final String getTitleText() {
        return getString(R.string.agree_title);
    }

    @Override
    public final Boolean shouldShowHomeUp() {
        return Boolean.TRUE;
    }
}

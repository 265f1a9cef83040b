/*
 * Top screen: inflates its layout, hooks the mail information button to MailClickListener, and on
 * start passes the typed mail address to Jsdc040Activity.
 */
package jp.or.zaltatro.shinsei.ixsavan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import app.ixsavan.handler.BaseIxsavanActivity;
import app.ixsavan.handler.MailClickListener;
import common.DialogHelper;
import jp.or.zaltatro.shinsei.ixsavan.R;

/**
 * トップ画面: メールアドレスを入力して申請を開始する。
 */
public class Jsdc010Activity extends BaseIxsavanActivity {

    public EditText mailAddressText = null; // メールアドレス

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jsdc010);

        // Views exist only after setContentView, so the lookups must follow it.
        mailAddressText = findViewById(R.id.top_mail_address);

        // [メールアドレスの登録について]ボタン押下処理
        Button mailButton = findViewById(R.id.top_mail);
        mailButton.setOnClickListener(new MailClickListener(this));

        // [申請を開始する]ボタン押下処理: 入力したメールアドレスを同意画面へ渡す
        Button startButton = findViewById(R.id.top_start);
        startButton.setOnClickListener(view -> {
            Intent intent = new Intent(this, Jsdc040Activity.class);
            // toText turns a null Editable into "", so the extra is never null; the key must match
            // the one Jsdc040Activity reads.
            intent.putExtra("intent_param_key", DialogHelper.toText(mailAddressText.getText()));
            startActivity(intent);
        });
    }

    @Override
    public final String getTitleText() {
        return getString(R.string.app_name);
    }

    @Override
    public final Boolean shouldShowHomeUp() {
        return Boolean.FALSE;
    }
}

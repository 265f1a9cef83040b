/*
 * Shows the completed application from the reply JSON text that Jsdc070Activity passes as an
 * intent extra: name, econNo, formatted charge with 円, reception time and payment limit. The url
 * entry is kept in redirectUrl, and the pay button gets an OpenUrlClickListener holding this
 * activity. When parsing fails an error dialog appears, yet the button and back handler are still
 * set up.
 */
package jp.or.zaltatro.shinsei.ixsavan.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import jp.or.zaltatro.shinsei.ixsavan.R;

import app.ixsavan.handler.BaseIxsavanActivity;
import app.ixsavan.handler.NfcSettingsListener;
import app.ixsavan.handler.OpenUrlClickListener;

import common.DialogHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 申請完了画面用アクティビティ。
 */
public class Jsdc080Activity extends BaseIxsavanActivity {
    public static final int initialZero = 0;

    /**
     * Stays null when parsing fails before the url entry is read.
     */
    public String redirectUrl = null;

    /**
     * Activity生成処理。
     *
     * @param savedInstanceState アクティビティ復元情報。
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_jsdc080);

        // A missing key makes get throw JSONException, so entries after it are not shown while
        // views filled earlier keep their text.
        try {
            // 前画面から引継いだパラメータを使い返却JSONをJSONObjectに変換
            final String param = getIntent().getStringExtra("intent_param_key");
            final JSONObject jsonObject = new JSONObject(param);

            // 氏名
            TextView textName = findViewById(R.id.complete_name);
            textName.setText(DialogHelper.toText(jsonObject.get("name")));

            // 決済番号
            TextView textEconId = findViewById(R.id.complete_econ_id);
            textEconId.setText(DialogHelper.toText(jsonObject.get("econNo")));

            // 料金
            TextView textCharge = findViewById(R.id.complete_charge);
            textCharge.setText(DialogHelper.formatAmount(DialogHelper.toText(jsonObject.get("charge"))) + " 円");

            // 受付日時
            TextView textSysDt = findViewById(R.id.complete_sys_dt);
            textSysDt.setText(DialogHelper.formatDate(jsonObject.get("systemDateTime")));

            // お支払い期限
            TextView textLimitDay = findViewById(R.id.complete_pay_limit_day);
            textLimitDay.setText(DialogHelper.formatDate(jsonObject.get("payLimitDay")));

            // 支払い用URL
            redirectUrl = DialogHelper.toText(jsonObject.get("url"));

        } catch (JSONException e) {
            // 応答の解析に失敗した場合のエラー
            final String message = getString(R.string.EMS001E);
            final DialogInterface.OnClickListener onClickListener =
                    new NfcSettingsListener(this, 1);
            DialogHelper.showError(this, message, onClickListener);
        }

        // ボタンイベントの生成。
        final Button payButton = findViewById(R.id.complete_econ_next);
        // Attached even after a parse error, when redirectUrl may still be null.
        payButton.setOnClickListener(new OpenUrlClickListener(this));

        // 戻る操作のハンドラを登録。
        registerBackHandler(this);
    }

    @Override
    public final String getTitleText() {
        return getString(R.string.top_title);
    }

    @Override
    public final Boolean shouldShowHomeUp() {
        return Boolean.FALSE;
    }
}

/*
 * Displays read-only the ConfirmFormData that Jsdc060Activity put in the intent, then handles the
 * server's reply to registration. Count rows are made visible only for counts above zero, and a
 * group label is moved onto the first visible row of the type 11 and type 15 groups. Zip, phone
 * and English name values are formatted for display. The register button gets a
 * RegisterClickListener holding this activity, and onDataReceived turns the JSON reply into either
 * a move to Jsdc080Activity or an error dialog.
 */
package jp.or.zaltatro.shinsei.ixsavan.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.or.zaltatro.shinsei.ixsavan.R;

import app.ixsavan.handler.BaseIxsavanActivity;
import app.ixsavan.handler.NavigateHomeListener;
import app.ixsavan.handler.NavigateHomeOrRetryListener;
import app.ixsavan.handler.RegisterClickListener;

import common.DialogHelper;

import org.json.JSONException;
import org.json.JSONObject;

import model.ConfirmFormData;

/**
 * 申請内容確認画面用アクティビティ。
 */
public class Jsdc070Activity extends BaseIxsavanActivity {
    public static final int initialZero = 0;
    /**
     * Public field, filled in onCreate from the intent extra.
     */
    public ConfirmFormData formData;

    /**
     * Activity生成処理。
     *
     * @param savedInstanceState アクティビティ復元情報。
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_jsdc070);

        formData =
                (ConfirmFormData) getIntent().getSerializableExtra("intent_param_key");

        // フォームからのデータを読み込み、画面に表示していく。
        boolean isFirst = true;

        if (formData.type10Count > 0) {
            showConfirmRow(R.id.confirmType10, R.id.confirmType10Row, toSafeString(formData.type10Count));
        }

        // isFirst stays true while no type 11 row is shown; the type 10 row above does not touch
        // it. When the one-year row is hidden, the first shown of the three- and five-year rows
        // takes the type 11 label, e.g. counts 0, 2, 3 label the three-year row only.
        if (formData.type11OneYearCount > 0) {
            // 該当欄を表示し、値を設定。
            showConfirmRow(R.id.confirmType11_1Year, R.id.confirmType11_1YearRow, toSafeString(formData.type11OneYearCount));
            isFirst = false;
        }
        if (formData.type11ThreeYearCount > 0) {
            // 該当欄を表示し、値を設定。
            showConfirmRow(R.id.confirmType11_3Year, R.id.confirmType11_3YearRow, toSafeString(formData.type11ThreeYearCount));

            if (isFirst) {
                TextView typeElevenLabel = findViewById(R.id.confirmType11_3YearLabel);
                typeElevenLabel.setText(getText(R.string.create_certificate_type_11));
                isFirst = false;
            }
        }
        if (formData.type11FiveYearCount > 0) {
            // 該当欄を表示し、値を設定。
            showConfirmRow(R.id.confirmType11_5Year, R.id.confirmType11_5YearRow, toSafeString(formData.type11FiveYearCount));

            if (isFirst) {
                TextView typeElevenLabel = findViewById(R.id.confirmType11_5YearLabel);
                typeElevenLabel.setText(getText(R.string.create_certificate_type_11));
            }
        }

        if (formData.type14Count > 0) {
            showConfirmRow(R.id.confirmType14, R.id.confirmType14Row, toSafeString(formData.type14Count));
        }

        // Reset so the type 15 group gets the same treatment: with A hidden, the first shown of B
        // and C takes the type 15 label.
        isFirst = true;

        if (formData.type15ACount > 0) {
            // 該当欄を表示し、値を設定。
            showConfirmRow(R.id.confirmType15_A, R.id.confirmType15_ARow, toSafeString(formData.type15ACount));
            isFirst = false;
        }

        if (formData.type15BCount > 0) {
            // 該当欄を表示し、値を設定。
            showConfirmRow(R.id.confirmType15_B, R.id.confirmType15_BRow, toSafeString(formData.type15BCount));

            if (isFirst) {
                TextView typeFifteenLabel = findViewById(R.id.confirmType15_BLabel);
                typeFifteenLabel.setText(getText(R.string.create_certificate_type_15));
                isFirst = false;
            }
        }

        if (formData.type15CCount > 0) {
            // 該当欄を表示し、値を設定。
            showConfirmRow(R.id.confirmType15_C, R.id.confirmType15_CRow, toSafeString(formData.type15CCount));

            if (isFirst) {
                TextView typeFifteenLabel = findViewById(R.id.confirmType15_CLabel);
                typeFifteenLabel.setText(getText(R.string.create_certificate_type_15));
            }
        }

        TextView view = findViewById(R.id.confirmLicenseNo);
        view.setText(toSafeString(formData.licenseNo));

        view = findViewById(R.id.confirmZipCode);
        String zipCode = formData.zipCode;
        // zipCode must hold at least three chars or substring throws; "1234567" shows as
        // "123－4567".
        view.setText(zipCode.substring(0, 3) + "－" + zipCode.substring(3));

        view = findViewById(R.id.confirmAddress);
        view.setText(formData.address);

        view = findViewById(R.id.confirmApplicantName);
        view.setText(formData.applicantName);

        view = findViewById(R.id.confirmApplicantBirthday);
        view.setText(DialogHelper.formatBirthday(formData.birthday));

        view = findViewById(R.id.confirmApplicantPhone1);
        // Each "-" joiner becomes a full-width hyphen, e.g. "03-1234-5678" shows as
        // "03－1234－5678".
        view.setText(formData.phone1.replace("-", "－"));

        view = findViewById(R.id.confirmApplicantPhone2);

        // An empty phone2, produced when all three boxes were blank, leaves the view's visibility
        // as the layout set it.
        if (!"".equals(formData.phone2)) {
            // 存在する場合のみ表示。
            view.setVisibility(View.VISIBLE);
            view.setText(formData.phone2.replace("-", "－"));
        }

        TextView eigoName = findViewById(R.id.confirmNameEng);
        TextView eigoHope = findViewById(R.id.confirm_hope);
        // Only 1 counts as requested; any other value shows the refusal text and hides the name
        // view.
        if (formData.nameEngRequested == 1) {
            // 英字氏名要望有の場合のみ、表示
            eigoHope.setText("希望する");
            eigoName.setText(formData.nameEng);
        } else {
            eigoHope.setText("希望しない");
            eigoName.setText("");
            eigoName.setVisibility(View.GONE);
        }

        view = findViewById(R.id.confirmPoliceStationName);
        view.setText(formData.policeStation);

        view = findViewById(R.id.confirmMailAddress);
        view.setText(formData.mailAddress);

        final Button registerButton = findViewById(R.id.confirm_next);
        registerButton.setOnClickListener(new RegisterClickListener(this));
    }

    /**
     * 通信結果を受け取った時に呼ばれる。
     *
     * @param data 受信したJSONデータ
     */
    @Override
    public final void onDataReceived(final byte[] data) {
        // Runs before any branch, so the progress display is gone on parse errors too.
        hideProgress();

        try {
            // new String(byte[]) decodes with the platform default charset.
            final String jsonString = new String(data);
            JSONObject json = new JSONObject(jsonString);
            // getInt throws JSONException when returnCd is missing or not numeric, which lands in
            // the catch below.
            int resultValue =
                    json.getInt("returnCd");

            // 1の場合は完了画面へ遷移、-1と-9の場合はエラーを表示
            if (resultValue == 1) {

                Intent intent = new Intent(this, Jsdc080Activity.class);
                // Passes the raw JSON text on; Jsdc080Activity parses it again for its own fields.
                intent.putExtra("intent_param_key", jsonString);
                startActivity(intent);
            } else {
                String errorMessage;
                DialogInterface.OnClickListener onClickListener;

                // -9 and -1 get different messages and listeners; any code other than 1, -1 or -9
                // shows nothing.
                if (resultValue == -9) {
                    errorMessage = getString(R.string.JMS016E);
                    onClickListener = new NavigateHomeListener(this, 0);
                    DialogHelper.showError(this, errorMessage, onClickListener);
                } else if (resultValue == -1) {
                    errorMessage = getString(R.string.JMS017E);
                    onClickListener = new NavigateHomeOrRetryListener(this, 0);
                    DialogHelper.showError(this, errorMessage, onClickListener);
                }

            }

        } catch (JSONException e) {

            // 応答の解析に失敗
            final String serverErrMsg = getString(R.string.JMS016E);
            // A malformed reply reuses the -9 message but with the home-or-retry listener, given 1
            // instead of 0.
            DialogInterface.OnClickListener listener =
                    new NavigateHomeOrRetryListener(this, 1);
            DialogHelper.showError(this, serverErrMsg, listener);
        }


    }

    /**
     * 任意のデータを安全に文字列に変換します。
     */
    public final String toSafeString(final Object data) {
        // The int counts passed above are boxed and never null; a null argument gives "".
        if (null == data) {
            return "";
        } else {
            return data.toString();
        }
    }

    /**
     * 該当欄を表示し、値を設定します。
     *
     * @param id    表示する項目のid
     * @param rowId 表示する行のid
     * @param value 設定する値
     */
    public final void showConfirmRow(int id, int rowId, String value) {

        // Shows the whole row first, then writes the value into the item inside it.
        findViewById(rowId).setVisibility(View.VISIBLE);
        ((TextView) findViewById(id)).setText(value);

    }

    @Override
    public final String getTitleText() {
        return getString(R.string.create_title);
    }

    @Override
    public final Boolean shouldShowHomeUp() {
        return Boolean.TRUE;
    }

    @Override
    public final DialogInterface.OnClickListener createCancelListener() {
        return new NavigateHomeListener(this, 1);
    }
}

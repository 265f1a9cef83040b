/*
 * Validates every input block of the Jsdc060Activity form on one tap and opens the confirmation
 * screen only when nothing fails. Each block clears its own error text and layout errors, checks
 * its fields, writes a message and marks layouts through showEmptyErrors. focusView keeps the
 * first failing field in block order; it gets focus at the end, and any non-null value cancels the
 * move. Several fields are rewritten in place (zeroToBlank, whitespace removal, trim), so the user
 * sees the cleaned values after the tap.
 */
package app.ixsavan.handler;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.text.MessageFormat;

import common.BaseClickListener;
import common.DialogHelper;
import jp.or.zaltatro.shinsei.ixsavan.R;
import jp.or.zaltatro.shinsei.ixsavan.activity.Jsdc060Activity;

public final class SubmitClickListener extends BaseClickListener {

    public final Jsdc060Activity activity;

    public SubmitClickListener(Jsdc060Activity activity) { this.activity = activity; }

    @Override
    public void onSingleClick(View view)
    {
        // The type error is cleared first so a message from an earlier tap does not remain once a
        // type is filled in.
        TextView typeError = activity.findViewById(R.id.typeError);
        activity.clearAndHide(typeError);

        // zeroToBlank runs on all eight type counts before the emptiness test, so any value it
        // blanks counts as not entered.
        activity.type10Edit.setText(activity.zeroToBlank(activity.type10Edit.getText().toString()));
        activity.type11OneYearEdit.setText(activity.zeroToBlank(activity.type11OneYearEdit.getText().toString()));
        activity.type11ThreeYearEdit.setText(activity.zeroToBlank(activity.type11ThreeYearEdit.getText().toString()));
        activity.type11FiveYearEdit.setText(activity.zeroToBlank(activity.type11FiveYearEdit.getText().toString()));
        activity.type14Edit.setText(activity.zeroToBlank(activity.type14Edit.getText().toString()));
        activity.type15AEdit.setText(activity.zeroToBlank(activity.type15AEdit.getText().toString()));
        activity.type15BEdit.setText(activity.zeroToBlank(activity.type15BEdit.getText().toString()));
        activity.type15CEdit.setText(activity.zeroToBlank(activity.type15CEdit.getText().toString()));

        // フォーカスイベント
        View focusView = null;

        // 獲得済専門資格が一つも入力されていない場合
        String errorType = activity.getString(R.string.JMS001E);
        // targetType supplies the MessageFormat arguments for the JMS001E pattern; later blocks
        // reassign both it and errorType for their own messages.
        String[] targetType = new String[]{"証明書種別", "入力"};
        // The error appears only when all eight type fields are empty; one filled field is enough
        // to pass.
        if(activity.type10Edit.getText().toString().length() <= 0 &&
                activity.type11OneYearEdit.getText().toString().length() <= 0 &&
                activity.type11ThreeYearEdit.getText().toString().length() <= 0 &&
                activity.type11FiveYearEdit.getText().toString().length() <= 0 &&
                activity.type14Edit.getText().toString().length() <= 0 &&
                activity.type15AEdit.getText().toString().length() <= 0 &&
                activity.type15BEdit.getText().toString().length() <= 0 &&
                activity.type15CEdit.getText().toString().length() <= 0) {

            typeError.setText(MessageFormat.format(errorType, targetType));
            typeError.setVisibility(View.VISIBLE);
            // type10Edit is the first field checked, so when set here it keeps the focus over
            // every later error.
            focusView = activity.type10Edit;
        }

        /**
         * 郵便番号バリデーション
         **/
        // 郵便番号(3桁)＋郵便番号(4桁)に入力がない場合
        // The two zip parts are joined and tested as one string. An empty result means both parts
        // are empty.
        String zipCode = activity.zipCode1Edit.getText().toString()
                + activity.zipCode2Edit.getText().toString();
        // The zip error, both layout errors and the focus choice are reset before checking, so an
        // earlier failure doesn't linger.
        TextView zipError = activity.findViewById(R.id.zipError);
        activity.clearAndHide(zipError);
        activity.zipCode1Layout.setErrorEnabled(false);
        activity.zipCode2Layout.setErrorEnabled(false);
        // Example: "123" and "4567" join to 7 characters and pass; "123" and "45" join to 5 and
        // fail with JMS004E.
        if (zipCode.length() <= 0) {
            errorType = activity.getString(R.string.JMS001E);
            targetType = new String[]{"郵便番号", "入力"};
            zipError.setText(MessageFormat.format(errorType, targetType));
            zipError.setVisibility(View.VISIBLE);
            // フォーカス制御
            if (focusView == null) focusView = activity.zipCode1Edit;
            activity.showEmptyErrors(activity.zipCode1Layout, activity.zipCode2Layout);
        } else if(zipCode.length()!=7) {
            // 郵便番号の値(3桁＋4桁)が７桁でない場合
            zipError.setText(activity.getString(R.string.JMS004E));
            zipError.setVisibility(View.VISIBLE);
            // フォーカス制御
            if(activity.zipCode1Edit.getText().length() < 3){
                if (focusView == null) focusView = activity.zipCode1Edit;
                activity.showEmptyErrors(activity.zipCode1Layout);
            }
            if(activity.zipCode2Edit.getText().length() < 4){
                if (focusView == null) focusView = activity.zipCode2Edit;
                activity.showEmptyErrors(activity.zipCode2Layout);
            }
        }

        /**
         * 住所代替文字バリデーション
         **/
        if (activity.addressNextId > activity.defaultFocusId) {

            TextView addressError = activity.findViewById(R.id.createAddressError);
            activity.clearAndHide(addressError);

            for (int j= activity.defaultFocusId; j< activity.addressNextId; j++){
                EditText address = activity.findViewById(j);
                // Each field's TextInputLayout sits at the field id times 100, for example field 5
                // uses layout 500.
                TextInputLayout addressLayout = activity.findViewById(j*100);
                addressLayout.setErrorEnabled(false);
                // Remove whitespace
                address.setText(address.getText().toString().replaceAll("\\s+", ""));
                if(address.getText().toString().length()==0){
                    errorType = activity.getString(R.string.JMS001E);
                    targetType = new String[]{"住所の代替文字", "入力"};
                    addressError.setText(MessageFormat.format(errorType, targetType));
                    addressError.setVisibility(View.VISIBLE);
                    // フォーカス制御
                    if (focusView == null) focusView = address;
                    activity.showEmptyErrors(addressLayout);
                } else if(!activity.isFullWidthChar(address.getText().toString())){
                    // 住所が全角文字で入力されていない場合 && メッセージが未表示の場合
                    if( DialogHelper.isEmpty((addressError.getText()))){
                        errorType = activity.getString(R.string.JMS023E);
                        targetType = new String[]{"住所の" + address.getText().toString()};
                        addressError.setText(MessageFormat.format(errorType, targetType));
                        addressError.setVisibility(View.VISIBLE);
                    }
                    // フォーカス制御
                    if (focusView == null) focusView = address;
                    activity.showEmptyErrors(addressLayout);
                }
            }
        }

        /**
         * 氏名代替文字バリデーション
         **/
        if (activity.nameNextId > activity.addressStartId) {

            TextView nameError = activity.findViewById(R.id.createNameError);
            activity.clearAndHide(nameError);

            for (int j= activity.addressStartId; j< activity.nameNextId; j++){
                EditText name = activity.findViewById(j);
                TextInputLayout nameLayout = activity.findViewById(j*100);
                nameLayout.setErrorEnabled(false);
                // Remove whitespace
                name.setText(name.getText().toString().replaceAll("\\s+", ""));
                if(name.getText().toString().length()==0){
                    errorType = activity.getString(R.string.JMS001E);
                    targetType = new String[]{"氏名の代替文字", "入力"};
                    nameError.setText(MessageFormat.format(errorType, targetType));
                    nameError.setVisibility(View.VISIBLE);
                    // フォーカス制御
                    if (focusView == null) focusView = name;
                    activity.showEmptyErrors(nameLayout);
                } else if(!activity.isFullWidthChar(name.getText().toString())){
                    // 氏名が全角文字で入力されていない場合 && メッセージが未表示の場合
                    if( DialogHelper.isEmpty((nameError.getText()))){
                        errorType = activity.getString(R.string.JMS023E);
                        targetType = new String[]{"氏名の" + name.getText().toString()};
                        nameError.setText(MessageFormat.format(errorType, targetType));
                        nameError.setVisibility(View.VISIBLE);
                    }
                    // フォーカス制御
                    if (focusView == null) focusView = name;
                    activity.showEmptyErrors(nameLayout);
                }
            }
        }

        /**
         * 連絡先電話番号1バリデーション
         *  値がない場合
         **/
        TextView phone1Error = activity.findViewById(R.id.phone1Error);
        activity.clearAndHide(phone1Error);
        activity.phone1FirstLayout.setErrorEnabled(false);
        activity.phone1SecondLayout.setErrorEnabled(false);
        activity.phone1ThirdLayout.setErrorEnabled(false);
        // The three phone parts are joined and judged as one string, so an empty join means no
        // part was filled.
        String phone1 = activity.phone1FirstEdit.getText().toString()
                + activity.phone1SecondEdit.getText().toString()
                + activity.phone1ThirdEdit.getText().toString();
        // Phone 1 is required: an empty join fails with JMS001E, otherwise isPhoneNumber decides
        // on the joined string and all three layouts are marked together.
        if (phone1.length() <= 0) {
            errorType = activity.getString(R.string.JMS001E);
            targetType = new String[]{"連絡先電話番号", "入力"};
            phone1Error.setText(MessageFormat.format(errorType, targetType));
            phone1Error.setVisibility(View.VISIBLE);
            // フォーカス制御
            if (focusView == null) focusView = activity.phone1FirstEdit;
            activity.showEmptyErrors(activity.phone1FirstLayout, activity.phone1SecondLayout, activity.phone1ThirdLayout);
        } else if(!activity.isPhoneNumber(phone1)){
            // 連絡先が正しく入力されていない場合
            phone1Error.setText(activity.getString(R.string.JMS019E));
            phone1Error.setVisibility(View.VISIBLE);
            // フォーカス制御
            if (focusView == null) focusView = activity.phone1FirstEdit;
            activity.showEmptyErrors(activity.phone1FirstLayout, activity.phone1SecondLayout, activity.phone1ThirdLayout);
        }

        /**
         * 連絡先電話番号2バリデーション
         *  入力がある場合のみ
         **/
        TextView phone2Error = activity.findViewById(R.id.phone2Error);
        activity.clearAndHide(phone2Error);
        activity.phone2FirstLayout.setErrorEnabled(false);
        activity.phone2SecondLayout.setErrorEnabled(false);
        activity.phone2ThirdLayout.setErrorEnabled(false);
        String phone2 = activity.phone2FirstEdit.getText().toString()
                + activity.phone2SecondEdit.getText().toString()
                + activity.phone2ThirdEdit.getText().toString();
        // Phone 2 is optional: an all-empty number passes, and only a non-empty join is checked
        // with isPhoneNumber.
        if (phone2.length() > 0 && !activity.isPhoneNumber(phone2)) {
            // 連絡先が正しく入力されていない場合
            phone2Error.setText(activity.getString(R.string.JMS019E));
            phone2Error.setVisibility(View.VISIBLE);
            // フォーカス制御
            if (focusView == null) focusView = activity.phone2FirstEdit;
            activity.showEmptyErrors(activity.phone2FirstLayout, activity.phone2SecondLayout, activity.phone2ThirdLayout);
        }

        /**
         * 英文氏名バリデーション
         **/
        activity.nameEngLayout.setErrorEnabled(false);
        // Space Trim
        activity.nameEngEdit.setText(activity.nameEngEdit.getText().toString().trim());
        String nameEng = activity.nameEngEdit.getText().toString();
        // Unlike the other blocks this message goes onto the layout itself through setError, and
        // an empty name fails only while the checkbox is checked.
        if(activity.needNameEngCheckBox.isChecked() && nameEng.length() <= 0) {
            errorType = activity.getString(R.string.JMS001E);
            targetType = new String[]{"英文氏名", "入力"};
            activity.nameEngLayout.setError(MessageFormat.format(errorType, targetType));
            // フォーカス制御
            if (focusView == null) focusView = activity.nameEngEdit;
        }

        // フォーカス制御
        if (focusView != null) focusView.requestFocus();

        // Any recorded focus view means at least one check failed, so the move to the confirmation
        // screen is cancelled.
        boolean cancel = (focusView != null);

        if (!cancel) {
            // The confirm dialog appears when the English name is requested and every type except
            // type14 is empty; since the all-empty case was already cancelled above, type14 must
            // be the only type entered.
            if(activity.needNameEngCheckBox.isChecked()
                && activity.type10Edit.getText().toString().length() <= 0
                && activity.type11OneYearEdit.getText().toString().length() <= 0
                && activity.type11ThreeYearEdit.getText().toString().length() <= 0
                && activity.type11FiveYearEdit.getText().toString().length() <= 0
                && activity.type15AEdit.getText().toString().length() <= 0
                && activity.type15BEdit.getText().toString().length() <= 0
                && activity.type15CEdit.getText().toString().length() <= 0
            ) {
                // 英文氏名ありで種別14以外が未入力の場合は確認する
                DialogHelper.showConfirm(this.activity, activity.getString(R.string.JMS020I),
                        (dialog, which)->{
                            // クリック後の強制チェックOFF
                            activity.needNameEngCheckBox.setChecked(false);
                            // Accepting unchecks the box before moving on, so the confirmation
                            // screen opens with the English name option off.
                            Jsdc060Activity.startConfirmActivity(activity);
                        }
                );
            } else {
                // With no English name requested, or with some type besides type14 filled, the
                // confirmation screen opens without a dialog.
                Jsdc060Activity.startConfirmActivity(activity);
            }
        }
    }
}

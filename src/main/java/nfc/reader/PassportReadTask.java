/*
 * AsyncTask that reads a passport on a background thread and reports back through the given
 * Handler. doInBackground copies the document number, birth date and expiry date from the request
 * inputs into a PassportReader, runs it, stores the results on the request and posts a
 * SuccessRunnable. On NfcException it frees the reader's native context and posts an ErrorRunnable
 * with a result code derived from the exception message.
 */
package nfc.reader;

import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Handler;

import com.fujitsu.mobile_phone.trusteyelib.OpenSSLNative;

import java.security.InvalidParameterException;

/**
 * パスポートリードタスク
 */
public final class PassportReadTask extends AsyncTask<Void, Void, Void> {
    public final ReadRequest request;
    public final Tag tag;
    public final Handler handler;

    public PassportReadTask(ReadRequest request, Tag tag, Handler handler) {
        super();
        this.request = request;
        this.tag = tag;
        this.handler = handler;
    }

    @Override
    public final Void doInBackground(Void... params) {
        PassportReader reader = null;
        try {
            // inputs must hold at least three entries, each a String or null; this check only
            // rejects an empty array. InvalidParameterException is not an NfcException, so it
            // escapes the catch below.
            if (this.request.inputs.length == 0)
                throw new InvalidParameterException("パスポート番号が渡されていない");

            reader = new PassportReader(tag, request.reader);
            if(this.request.inputs[0] != null){
                reader.documentNumber = (String)this.request.inputs[0];
            }
            if(this.request.inputs[1] != null){
                reader.birthDate = (String)this.request.inputs[1];
            }
            if(this.request.inputs[2] != null){
                reader.expiryDate = (String)this.request.inputs[2];
            }
            // Results are written to the shared request before the success runnable is posted, so
            // the listener can read them when it runs.
            this.request.results = reader.execute();
            final int resultCode = this.request.resultCode;
            handler.post(new SuccessRunnable(this, resultCode));

        } catch (NfcException ex) {
            // readData destroys its native context only when it returns; a failed read's is destroyed here.
            if (reader != null) {
                OpenSSLNative.destroy(reader.nativeHandle);
            }

            // 11 is the code for an NfcException that is not a CardErrorException.
            int resultCode = 11;
            String msg = ex.getMessage();
            if (ex instanceof CardErrorException) {
                // A CardErrorException message must contain "E_"; the text from there on selects
                // the code. Example: "read failed E_ACCESS_KEY" gives code 6 and message "read
                // failed ".
                int point = ex.getMessage().indexOf("E_");
                if (ex.getMessage().substring(point).equals("E_TAGLOST")) {
                    // A lost tag reports code 8 with no message text.
                    resultCode = 8;
                    msg = null;
                } else if (ex.getMessage().substring(point).equals("E_EXECUTE")) {
                    resultCode = 5;
                    msg = ex.getMessage().substring(0, point);
                } else if (ex.getMessage().substring(point).equals("E_ACCESS_KEY")) {
                    resultCode = 6;
                    msg = ex.getMessage().substring(0, point);
                } else if (ex.getMessage().substring(point).equals("E_INSPECTION")) {
                    resultCode = 7;
                    msg = ex.getMessage().substring(0, point);
                } else {
                    // An unrecognised E_ suffix gives code 10 and keeps the whole message.
                    resultCode = 10;
                    msg = ex.getMessage();
                }
            }
            handler.post(new ErrorRunnable(this, resultCode, msg, ex));    //エラー時に実行するrunnable生成
        }
        return null;
    }

    @Override
    public final void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }
}

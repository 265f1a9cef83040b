/*
 * AsyncTask that runs a ResidenceCardReader on a background thread and reports through the
 * Handler. It stores the reader's results on the request and posts ReaderSuccessTask, or on
 * NfcException posts ReaderErrorTask with a result code mapped from the exception message as in
 * the passport task.
 */
package nfc.reader;

import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Handler;

import java.security.InvalidParameterException;

/**
 * 在留カードリードタスク
 */
public final class ResidenceCardReadTask extends AsyncTask<Void, Void, Void> {
    public final ReadRequest request;
    public final Tag tag;
    public final Handler handler;

    public ResidenceCardReadTask(ReadRequest request, Tag tag, Handler handler) {
        super();
        this.request = request;
        this.tag = tag;
        this.handler = handler;
    }

    @Override
    public final Void doInBackground(Void... params) {
        try {
            // Only inputs[0] is read below, so a non-empty array is enough; this runtime exception
            // is not caught by the NfcException handler.
            if (this.request.inputs.length == 0)
                throw new InvalidParameterException("在留カード番号が渡されていない");

            final ResidenceCardReader reader = new ResidenceCardReader(tag, request.reader);
            if(this.request.inputs[0] != null){
                String cardNumber = (String)this.request.inputs[0];
            }

            this.request.results = reader.execute();
            final int resultCode = this.request.resultCode;
            handler.post(new ReaderSuccessTask(this, resultCode));

        } catch (NfcException ex) {
            int resultCode = 11;
            String msg = ex.getMessage();
            if (ex instanceof CardErrorException) {
                // A CardErrorException message must contain "E_": E_TAGLOST gives 8 with no
                // message, E_EXECUTE 5, E_ACCESS_KEY 6, E_INSPECTION 7 (text before the suffix),
                // any other suffix 10, and plain NfcException 11.
                int point = ex.getMessage().indexOf("E_");
                if (ex.getMessage().substring(point).equals("E_TAGLOST")) {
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
                    resultCode = 10;
                    msg = ex.getMessage();
                }
            }
            handler.post(new ReaderErrorTask(this, resultCode, msg, ex));
        }
        return null;
    }

    @Override
    public final void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }
}

/*
 * Posted to the task's Handler when a read fails; run casts the request's listener to
 * Jsdc050Activity and passes it the error code and message.
 */
package nfc.reader;

import jp.or.zaltatro.shinsei.ixsavan.activity.Jsdc050Activity;

/**
 * 失敗通知
 */
public final class ErrorRunnable implements Runnable {
    public final PassportReadTask owner;
    public final int errorCode;
    public final String message;
    /**
     * Kept alongside the code and message; run passes on only those two.
     */
    public final Exception cause;
    public ErrorRunnable(PassportReadTask owner, int resultCode, String msg, Exception cause) {
        this.owner = owner;
        this.message = msg;
        this.errorCode = resultCode;
        this.cause = cause;
    }

    @Override
    public final void run() {
        Jsdc050Activity jsdc050Activity = (Jsdc050Activity) this.owner.request.reader;
        jsdc050Activity.showError(errorCode, message);  //エラーコールバック呼び出し
    }
}

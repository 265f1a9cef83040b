/*
 * Posted to the task's Handler after a successful read; run casts the request's listener to
 * Jsdc050Activity and calls onReadComplete, passing no result code.
 */
package nfc.reader;

import jp.or.zaltatro.shinsei.ixsavan.activity.Jsdc050Activity;

/**
 * 成功通知
 */
public final class SuccessRunnable implements Runnable {
    public final PassportReadTask owner;
    public final int resultCode;
    public SuccessRunnable(PassportReadTask owner, int resultCode) {
        this.owner = owner;
        this.resultCode = resultCode;
    }

    @Override
    public final void run() {
        Jsdc050Activity jsdc050Activity = (Jsdc050Activity) this.owner.request.reader;
        jsdc050Activity.onReadComplete();   //成功コールバック呼び出し
    }
}

/*
 * Runnable that reports a finished read by calling onReadComplete on the reader of the owner's
 * request; that reader must be a Jsdc050Activity, or the cast throws ClassCastException.
 */
package nfc.reader;

import jp.or.zaltatro.shinsei.ixsavan.activity.Jsdc050Activity;

public final class ReaderSuccessTask implements Runnable {
	public final int resultCode;
	public final ResidenceCardReadTask owner;

	public ReaderSuccessTask(ResidenceCardReadTask owner, int resultCode) {
		this.owner = owner;
		this.resultCode = resultCode;
	}

	public void run() {
		((Jsdc050Activity)this.owner.request.reader).
			onReadComplete();
	}
}

/*
 * Holds an error code, message and cause. When run, it casts the owning task's request.reader to
 * Jsdc050Activity and calls showError with the code and message; cause is not used by run.
 */
package nfc.reader;

import jp.or.zaltatro.shinsei.ixsavan.activity.Jsdc050Activity;

public final class ReaderErrorTask implements Runnable {
	public final int errorCode;
	public final String message;
	public final ResidenceCardReadTask owner;
	public final Exception cause;

	public ReaderErrorTask(ResidenceCardReadTask owner, int errorCode, String message, Exception cause)
	{
		this.owner = owner;
		this.errorCode = errorCode;
		this.message = message;
		this.cause = cause;
	}

	public void run()
	{
		((Jsdc050Activity)owner.request.reader).
			showError(errorCode, message);
	}
}

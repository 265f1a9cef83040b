package nfc.reader;

import jp.or.zaltatro.shinsei.ixsavan.activity.Jsdc050Activity;

public final class ReaderErrorTask implements Runnable {
	public final int errorCode;
	public final String message;
	public final ResidenceCardReadTask reader;
	public final Exception cause;

	public ReaderErrorTask(ResidenceCardReadTask reader, int errorCode, String message, Exception cause)
	{
		this.reader = reader;
		this.errorCode = errorCode;
		this.message = message;
		this.cause = cause;
	}

	public void run()
	{
		ReaderListener h = reader.request.reader;
		((Jsdc050Activity)h).
			showError(errorCode, message);
	}
}

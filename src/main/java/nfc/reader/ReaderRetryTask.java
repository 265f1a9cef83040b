package nfc.reader;

import jp.or.zaltatro.shinsei.ixsavan.activity.Jsdc050Activity;

public final class ReaderRetryTask implements Runnable {
	public final int index;
	public final ResidenceCardReadTask reader;

	public ReaderRetryTask(ResidenceCardReadTask reader, int index) {
		this.reader = reader;
		this.index = index;
	}

	public void run() {
		((Jsdc050Activity)this.reader.request.reader).
			onReadComplete();
	}
}

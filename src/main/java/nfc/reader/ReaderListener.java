package nfc.reader;

/**
 * 読取結果を受け取る画面: 読取タスクはこれを Jsdc050Activity として呼び戻す。
 */
public interface ReaderListener {
}

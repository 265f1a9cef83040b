/*
 * Maps a read request's result code to a reader state: code 1 becomes 0, and any other code is
 * returned unchanged.
 */
package state;

/**
 * 読取要求の結果コードから、JSDC050 が読取方法を選ぶ状態を求める。
 */
public final class NfcStateUtil {
    /**
     * 1 (ScanStartClickListener) is state 0, the licence reader; 2 (passport) and 3 (residence
     * card) keep their code.
     */
    public static int getState(int code) {
        return code == 1 ? 0 : code;
    }
}

/*
 * Shared state for one read: the inputs and listener go in, and the read task stores results and
 * the caller-set resultCode is reported back.
 */
package nfc.reader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ReadRequest {
    //パスポート番号等
    public CharSequence[] inputs = null;
    //NFC設定
    public NfcSetup nfcSetup;
    //リーダーリスナー
    public ReaderListener reader;
    //読み取り結果格納
    public Map results;
    //結果コード
    public int resultCode;

    /**
     * Collects string forms of the result values whose keys appear in group, in group order;
     * missing keys are skipped, so {3, 1} with only key 1 present yields one string. results must
     * be set first.
     */
    public final List<String> valuesFor(int[] group) {
        final ArrayList<String> keys = new ArrayList<String>();
        for (int i = 0; i < group.length; i++) {
            if (this.results.containsKey(group[i]))
                keys.add(this.results.get(group[i]).toString());
        }
        return keys;
    }
}

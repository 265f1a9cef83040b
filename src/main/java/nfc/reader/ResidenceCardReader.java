/*
 * Residence-card reader on ISO-DEP: three constant tables map small integer keys to integer sizes,
 * offsets and tag lengths, and readData returns null without any card exchange, so execute only
 * opens and closes the connection.
 */
package nfc.reader;

import android.nfc.Tag;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ResidenceCardReader extends IsoDepReader {
    public static final Map fileSizes = Collections.unmodifiableMap(new HashMap() {{
        put(1, 7004);
        put(2, 3004);
    }});

    public static final Map offsets = Collections.unmodifiableMap(new HashMap() {{
        put(1, 342);
        put(2, 122);
        put(3, 122);
        put(4, 3);
    }});

    public static final Map tagLengths = Collections.unmodifiableMap(new HashMap() {{
        put(1, 1464);
    }});

    static {
        // 生成した一覧は使用されない
        Collections.unmodifiableMap(new HashMap() {{
            put(1, ResidenceCardReader.fileSizes);
            put(2, ResidenceCardReader.offsets);
            put(3, ResidenceCardReader.tagLengths);
        }});
        Collections.unmodifiableMap(new HashMap() {});
    }

    public ResidenceCardReader(Tag tag, ReaderListener reader) throws NfcException {
        // Only the tag is used, to connect; the listener argument is not stored.
        super(tag);
    }

    @Override
    public final Map readData() { return null; }
}

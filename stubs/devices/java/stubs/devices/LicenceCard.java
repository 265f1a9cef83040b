// A stand-in for a device: the licence IC card (a Japanese driving licence's chip), reached through
// the IsoDep shadow LicenceCardIsoDep. Its MF holds PIN 1 and PIN 2 (three tries each); DF1 and DF2
// (selected by AID) hold EFs of the card's fixed sizes, filled with the TLV records a caller gives
// and FF after them. It answers SELECT (MF, DF, EF), VERIFY (a query or a check: 63Cn with the tries
// left, 63C0 once locked) and READ BINARY at an offset, reading only after the PINs the EF needs.
package stubs.devices;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class LicenceCard {
    static LicenceCard current;
    static final byte[] OK = {(byte) 0x90, 0};
    /** EF sizes by DF and EF number. */
    static final int[][] SIZES = {{}, {0, 0x370, 0x52, 0x108, 0x280, 0x297, 0x100, 0x242}, {0, 0x7D5}};

    /** The EFs' contents by DF number << 8 | EF number. */
    public final Map<Integer, byte[]> files = new HashMap<>();
    /** The tries left of PIN 1 and PIN 2; 0 is locked. */
    public final int[] triesLeft = {3, 3};
    /** The commands the card answers before it leaves the field; each after that loses the tag. */
    public int answersLeft = Integer.MAX_VALUE;
    final String[] pins;
    final boolean[] verified = new boolean[2];
    int df = -1, ef = -1;

    public LicenceCard(String pin1, String pin2) {
        pins = new String[]{pin1, pin2};
    }

    /** Writes the records into EF {@code ef} of DF {@code df}. */
    public LicenceCard file(int df, int ef, byte[]... records) {
        byte[] content = new byte[SIZES[df][ef]];
        Arrays.fill(content, (byte) 0xFF);
        int pos = 0;
        for (byte[] record : records) {
            System.arraycopy(record, 0, content, pos, record.length);
            pos += record.length;
        }
        files.put(df << 8 | ef, content);
        return this;
    }

    /** A record: the tag (two bytes past 0xFF), the length (0x82 and two bytes from 0x80), the value. */
    public static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tag > 0xFF) out.write(tag >> 8);
        out.write(tag);
        if (value.length >= 0x80) {
            out.write(0x82);
            out.write(value.length >> 8);
        }
        out.write(value.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    /** Brings the card into the field, powered afresh, and gives the tag that the phone sees. */
    public Tag tag() {
        current = this;
        df = ef = -1;
        Arrays.fill(verified, false);
        return Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0L);
    }

    byte[] transceive(byte[] apdu) throws TagLostException {
        if (answersLeft-- <= 0) throw new TagLostException();
        int p1p2 = (apdu[2] & 0xFF) << 8 | apdu[3] & 0xFF;
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
        if (apdu[0] != 0) return sw(0x6E00);
        switch (apdu[1]) {
            case (byte) 0xA4: return select(p1p2, data);
            case 0x20: return verify(p1p2 - 0x81, data);
            case (byte) 0xB0: return read(p1p2, apdu.length == 5 && apdu[4] != 0 ? apdu[4] & 0xFF : 256);
            default: return sw(0x6D00);
        }
    }

    byte[] select(int p1p2, byte[] data) {
        if (p1p2 == 0 && data.length == 0) {
            df = 0;
        } else if (p1p2 == 0x040C) {
            int n = data.length == 16 ? data[5] : 0;
            byte[] aid = Arrays.copyOf(new byte[]{(byte) 0xA0, 0, 0, 2, 0x31, (byte) n}, 16);
            if (n < 1 || n > 2 || !Arrays.equals(data, aid)) return sw(0x6A82);
            df = n;
        } else if (p1p2 == 0x020C && data.length == 2) {
            int id = (data[0] & 0xFF) << 8 | data[1] & 0xFF;
            if (df < 1 || id > 0xFF || !files.containsKey(df << 8 | id)) return sw(0x6A82);
            ef = id;
            return OK;
        } else {
            return sw(0x6A86);
        }
        ef = -1;
        return OK;
    }

    byte[] verify(int pin, byte[] data) {
        if (pin < 0 || pin > 1 || df != 0) return sw(0x6A88);
        if (data.length == 0 || triesLeft[pin] == 0) return sw(0x63C0 | triesLeft[pin]);
        verified[pin] = new String(data, StandardCharsets.US_ASCII).equals(pins[pin]);
        if (!verified[pin]) return sw(0x63C0 | --triesLeft[pin]);
        triesLeft[pin] = 3;
        return OK;
    }

    byte[] read(int offset, int length) {
        byte[] file = files.get(df << 8 | ef);
        if (ef < 0) return sw(0x6986);
        if (!verified[0] || (df == 2 || ef == 2) && !verified[1]) return sw(0x6982);
        if (offset >= file.length) return sw(0x6B00);
        int end = Math.min(file.length, offset + length);
        byte[] answer = Arrays.copyOfRange(file, offset, end + 2);
        answer[end - offset] = (byte) 0x90;
        answer[end - offset + 1] = 0;
        return answer;
    }

    static byte[] sw(int status) {
        return new byte[]{(byte) (status >> 8), (byte) status};
    }
}

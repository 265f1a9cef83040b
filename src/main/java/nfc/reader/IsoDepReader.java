/*
 * Base for ISO-DEP card readers: the constructor opens the connection, subclasses implement
 * readData, and execute runs readData once and then closes the IsoDep in a finally block, even
 * when readData throws. buildCommand assembles command bytes for subclasses.
 */
package nfc.reader;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * リーダー抽象クラス
 */
public abstract class IsoDepReader {
    public IsoDep isoDep;

    //コンストラクタ
    public IsoDepReader(Tag tag) throws NfcException {
        try {
            // connect happens here, so the reader holds an open connection from construction until
            // execute closes it.
            this.isoDep = IsoDep.get(tag);
            this.isoDep.connect();
        }
        catch (IOException e) {
            throw new NfcException(e);
        }
    }

    //16進数へ変換
    public final String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }

    //commandBytes作成
    public final byte[] buildCommand(byte[] header, byte[] data, byte[] expectedLength) {
        //header + data to command
        ByteBuffer buf = ByteBuffer.allocate(header.length + data.length);
        buf.put(header);
        buf.put(data);
        // With no expected-length bytes, header and data are returned unchanged, so any length
        // byte for the data must already be inside data.
        if (expectedLength.length == 0) {
            return buf.array();
        }
        //プロトコル書式に則って、ヘッダ、データ長、Le を繋ぐ
        ByteBuffer le = ByteBuffer.allocate(buf.array().length + 1 + expectedLength.length);
        le.put(buf.array());
        // This byte counts the expectedLength bytes, not the data: header 00 A4 04 0C, no data,
        // expectedLength {00} gives 00 A4 04 0C 01 00.
        le.put((byte) expectedLength.length);
        le.put(expectedLength);
        return le.array();
    }

    public final Map execute() throws NfcException {
        try {
            return readData();
        }
        finally {
            try {
                // Close failures are only logged, so they never replace readData's result or
                // exception.
                this.isoDep.close();
            }
            catch (IOException ignored) {
                Log.getStackTraceString(ignored);
            }
        }
    }

    public abstract Map readData() throws NfcException;
}

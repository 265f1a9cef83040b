/*
 * Checked exception for NFC read failures, built from a message or a wrapped cause.
 */
package nfc.reader;

public class NfcException extends Exception {
    public NfcException(String msg) {
        super(msg);
    }
    public NfcException(Throwable inner) {
        super(inner);
    }
}

/*
 * Checked NfcException subtype for card-side failures, carrying only a message.
 */
package nfc.reader;

public final class CardErrorException extends NfcException {
    public CardErrorException(String message) {
        super(message);
    }
}

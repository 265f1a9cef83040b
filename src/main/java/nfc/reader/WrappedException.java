/*
 * Unchecked wrapper that carries any Throwable as its cause.
 */
package nfc.reader;

/**
 * 例外ラップ用
 */
public final class WrappedException extends RuntimeException {
    public WrappedException(Throwable inner) {
        super(inner);
    }
}

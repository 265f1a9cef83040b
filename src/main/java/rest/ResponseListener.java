package rest;

/* --------------------------------------------------------------------- */
public interface ResponseListener {
    /* --------------------------------------------------------------------- */
    // Called on the main thread with the reply's bytes; a failed call gives bytes that are no
    // JSON.
    void onDataReceived(byte[] data);
}

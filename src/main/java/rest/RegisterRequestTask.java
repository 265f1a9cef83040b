/*
 * Sends one form-encoded request on a background thread and returns the raw reply bytes to a
 * ResponseListener on the main thread. Callers set the static serverHost and apiVersion, which
 * every task shares, then add parameters, set the listener and execute. Parameters go in the query
 * string for GET and in the body for POST. Every reply is returned as bytes, error pages included,
 * and a network failure becomes the exception's text.
 */
package rest;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/* --------------------------------------------------------------------- */
public final class RegisterRequestTask extends AsyncTask<Void, Void, byte[]> {
    /* --------------------------------------------------------------------- */
    public static String apiVersion;

    /* --------------------------------------------------------------------- */
    public static String serverHost;

    /* --------------------------------------------------------------------- */
    public ResponseListener listener;

    /* --------------------------------------------------------------------- */
    public final String path;

    /* --------------------------------------------------------------------- */
    public final boolean useGet;

    /* --------------------------------------------------------------------- */
    public final StringBuilder parameters = new StringBuilder();

    /* --------------------------------------------------------------------- */
    public RegisterRequestTask(String path, boolean useGet) {
        this.path = path;
        this.useGet = useGet;
    }

    /* --------------------------------------------------------------------- */
    public final void addParameter(String name, String value) throws UnsupportedEncodingException {
        // Form-encoded in UTF-8; a null value is sent as empty.
        if (parameters.length() > 0) {
            // The separator goes only between pairs: adding ("a", "x y") then ("b", null) gives
            // "a=x+y&b=", because URLEncoder turns a space into '+'.
            parameters.append('&');
        }
        parameters.append(URLEncoder.encode(name, "UTF-8")).append('=')
                .append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
    }

    /* --------------------------------------------------------------------- */
    @Override
    public final byte[] doInBackground(Void... params) {
        // The system property ixsavan.server.url, when set, replaces https://<serverHost>.
        String base = System.getProperty("ixsavan.server.url", "https://" + serverHost);
        try {
            // With GET and no parameters the URL ends in a bare "?"; path is appended after a
            // slash, so a leading slash in path gives a double slash.
            URL url = new URL(base + "/" + path + (useGet ? "?" + parameters : ""));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Connecting may take up to 15 s and each read up to 30 s; exceeding either throws an
            // IOException, which is handled below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("X-Api-Version", apiVersion);
            if (!useGet) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(parameters.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // Codes of 400 and above are read from the error stream, which can be null; the loop's
            // null check then yields an empty array.
            try (InputStream in = connection.getResponseCode() < 400
                    ? connection.getInputStream() : connection.getErrorStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; in != null && (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return body.toByteArray();
            } finally {
                // Runs after the body is read, and also on any failure while reading it.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Not JSON, so every listener turns it into its error dialog.
            return String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
    }

    /* --------------------------------------------------------------------- */
    @Override
    public final void onPostExecute(byte[] result) {
        // Without a listener, the result is dropped.
        if (listener != null) {
            listener.onDataReceived(result);
        }
    }
}

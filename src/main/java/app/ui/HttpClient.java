/*
 * Sends one HTTP request through HttpURLConnection and keeps its outcome in two fields: the body
 * text of the last answer, error bodies included, and the exception message when no answer came.
 * Both public methods go through request, which resets the fields first, so the getters only
 * describe the most recent call. Concurrent calls on one instance would overwrite each other's
 * fields.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/*
    HttpClient pošle požadavek a podrží si text poslední odpovědi (i chybové) nebo popis chyby.
 */

public class HttpClient {

    private String responseText = "";
    private String error;

    public String getResponseText() {
        return responseText;
    }

    public String getError() {
        return error;
    }

    /** Returns the HTTP status, or -1 when no answer came (getError tells why). */
    public int postForm(String url, String body, String contentType) {
        return request(url, null, contentType, body);
    }

    /** A null json sends a GET. */
    public int postJson(String url, String authorizationOrNull, String jsonOrNull) {
        return request(url, authorizationOrNull, "application/json; charset=UTF-8", jsonOrNull);
    }

    /**
     * A null body sends a GET with no Content-Type. Any body, even an empty one, switches to POST
     * and is written as UTF-8. Connecting may take 10 s and reading 15 s; running out of either
     * time throws, and the method then returns -1.
     */
    private int request(String url, String authorization, String contentType, String body) {
        responseText = "";
        error = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            if (authorization != null)
                conn.setRequestProperty("Authorization", authorization);
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            // From 400 up the body comes from the error stream, which can be null when the server
            // sent no body; responseText then stays "".
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in != null) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                try (InputStream is = in) {
                    for (int n; (n = is.read(chunk)) > 0; )
                        buf.write(chunk, 0, n);
                }
                responseText = new String(buf.toByteArray(), StandardCharsets.UTF_8);
            }
            return status;
        } catch (Exception err) {
            // getMessage can be null, so getError may return null even after a failure.
            error = err.getMessage();
            return -1;
        } finally {
            // disconnect runs on every path, including the returns inside the try and the catch.
            if (conn != null)
                conn.disconnect();
        }
    }
}

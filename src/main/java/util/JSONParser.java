/*
 * Sends blocking HTTP POSTs with HttpURLConnection and returns the response body as a UTF-8
 * string. Fields go either URL-encoded or as multipart with one file attached. Both paths build
 * the whole body in memory and then share post(), so they must run off the main thread.
 */
package util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;

public class JSONParser {
    private static final String BOUNDARY = "----JokesFormBoundary";
    /**
     * The context argument is not used.
     */
    public JSONParser(Context context) {
    }

    public String execPostScriptJSON(String url, List<NameValuePair> pairs) throws IOException {
        StringBuilder form = new StringBuilder();
        for (NameValuePair pair : pairs) {
            if (form.length() > 0) form.append('&');
            // Names and values are encoded separately, so pairs (a, "x y") and (b, "1") give
            // "a=x+y&b=1".
            form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        return post(url, "application/x-www-form-urlencoded", form.toString().getBytes("UTF-8"));
    }

    public String execMultiPartPostScriptJSON(String url, List<NameValuePair> pairs, String mimeType,
                                              String filePath, String fileField) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (NameValuePair pair : pairs) {
            // Each field becomes its own part. Values are written as plain UTF-8 text without any
            // escaping.
            body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + pair.getName()
                    + "\"\r\n\r\n" + pair.getValue() + "\r\n").getBytes("UTF-8"));
        }
        File file = new File(filePath);
        // The file part takes its filename from the last segment of the path and declares the
        // caller's MIME type.
        body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\""
                + file.getName() + "\"\r\nContent-Type: " + mimeType + "\r\n\r\n").getBytes("UTF-8"));
        // The whole file is read into memory.
        body.write(Files.readAllBytes(file.toPath()));
        // The trailing "--" after the boundary marks the end of the multipart body.
        body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        return post(url, "multipart/form-data; boundary=" + BOUNDARY, body.toByteArray());
    }

    private String post(String url, String contentType, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", contentType);
        // Closing the output stream finishes the request body before the response is read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        // HttpURLConnection throws IOException here for error status codes, so only successful
        // bodies are returned.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) answer.write(buffer, 0, n);
            return answer.toString("UTF-8");
        } finally {
            // Disconnecting in finally releases the connection whether reading succeeds or throws.
            connection.disconnect();
        }
    }
}

/*
 * Turns name/value pairs into an application/x-www-form-urlencoded body, POSTs it with
 * HttpURLConnection and reads the whole response as UTF-8 text. The connection is disconnected in
 * finally whether reading succeeds or throws. Failures reach the caller as IOException.
 */
package unique.packagename.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Posts name/value pairs as a form to a web service URL and returns the answer as text.
 */
public class HttpRequester {

    public String post(List<NameValuePair> pairs, String url) throws IOException {
        StringBuilder form = new StringBuilder();
        for (NameValuePair pair : pairs) {
            // '&' goes only between pairs; for example (a,"x y") and (b,"1") give "a=x+y&b=1".
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            // setDoOutput must be set before getOutputStream, or no request body can be written.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // HttpURLConnection throws an IOException here when the status is an error.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Copies the body in chunks of up to 1024 bytes until read reports the end of the
            // stream.
            while ((n = in.read(buffer)) > 0) {
                answer.write(buffer, 0, n);
            }
            in.close();
            // Decoding happens once all the bytes are in, so a multi-byte character split across
            // two chunks still comes out whole.
            return answer.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}

// Stand-in for the HTTP library's request builder (a renamed library, not served): a real form
// POST over HttpURLConnection with the client's timeouts, answered on the main thread. A relative
// or empty URL resolves against the base URL in the system property "xd.server.url".
package networking;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import networkerror.NetworkError;
import networklistener.ResponseCallback;
import networkpriority.RequestPriority;
import okhttp3.OkHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class RequestBuilder {
    public static final String BASE_URL_PROPERTY = "xd.server.url";

    private static OkHttpClient client = new OkHttpClient();

    private final String url;
    private final StringBuilder body = new StringBuilder();

    private RequestBuilder(String url) {
        this.url = url;
    }

    /**
     * The context is ignored here; the client is kept only for its connect, read and write
     * timeouts.
     */
    public static void initialize(Context context, OkHttpClient httpClient) {
        client = httpClient;
    }

    public static RequestBuilder post(String url) {
        return new RequestBuilder(url);
    }

    public RequestBuilder addBodyParameter(String key, String value) {
        if (body.length() > 0) {
            body.append('&');
        }
        body.append(URLEncoder.encode(key, StandardCharsets.UTF_8)).append('=')
                .append(URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8));
        return this;
    }

    /**
     * Unlike the library, which queues requests by priority, this stub ignores the priority, and
     * every request starts its own thread at once.
     */
    public RequestBuilder setPriority(RequestPriority priority) {
        return this;
    }

    public RequestBuilder build() {
        return this;
    }

    public void getAsString(ResponseCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(new URL(System.getProperty(BASE_URL_PROPERTY, "http://127.0.0.1/")), url).openConnection();
                connection.setConnectTimeout(client.connectTimeoutMillis());
                // HttpURLConnection has no write timeout; a slow write is bounded by the read timeout.
                connection.setReadTimeout(Math.max(client.readTimeoutMillis(), client.writeTimeoutMillis()));
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                String text = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
                if (code / 100 == 2) {
                    main.post(() -> callback.onResponse(text));
                } else {
                    // Unlike the library, where the detail is the bare word, the detail here has
                    // the status code, or the exception in the catch below, after it, so equality
                    // checks against the bare word fail.
                    main.post(() -> callback.onError(new NetworkError("responseFromServerError " + code, text)));
                }
            } catch (Exception e) {
                main.post(() -> callback.onError(new NetworkError("connectionError " + e, "")));
            }
        }).start();
    }

    private static String read(InputStream in) throws java.io.IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            stream.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }
}

// Stand-in for the HTTP library's client (a renamed library, not served): it only keeps the
// timeouts that networking.RequestBuilder applies to its connections.
package httpclient;

import java.util.concurrent.TimeUnit;

public class HttpClient {
    int connectTimeoutMs;
    int readTimeoutMs;
    int writeTimeoutMs;

    public Builder newBuilder() {
        return new Builder(this);
    }

    public int connectTimeoutMillis() {
        return connectTimeoutMs;
    }

    public int readTimeoutMillis() {
        // HttpURLConnection has no write timeout; a slow write is bounded by the read timeout.
        return Math.max(readTimeoutMs, writeTimeoutMs);
    }

    public static class Builder {
        private final HttpClient client = new HttpClient();

        Builder(HttpClient from) {
            client.connectTimeoutMs = from.connectTimeoutMs;
            client.readTimeoutMs = from.readTimeoutMs;
            client.writeTimeoutMs = from.writeTimeoutMs;
        }

        public Builder connectTimeout(long timeout, TimeUnit unit) {
            client.connectTimeoutMs = (int) unit.toMillis(timeout);
            return this;
        }

        public Builder readTimeout(long timeout, TimeUnit unit) {
            client.readTimeoutMs = (int) unit.toMillis(timeout);
            return this;
        }

        public Builder writeTimeout(long timeout, TimeUnit unit) {
            client.writeTimeoutMs = (int) unit.toMillis(timeout);
            return this;
        }

        public HttpClient build() {
            return client;
        }
    }
}

package weldevel.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

/**
 * Calls of the Magento 2 REST API made with the bearer token of token() (none while it is
 * empty). The HTTP client uses the JVM's default SSL context (javax.net.ssl.trustStore) and name
 * resolution (jdk.net.hosts.file). A failed connection throws UncheckedIOException.
 */
public abstract class MagentoHttpComponent {

    /**
     * Shared with the caller, which may pass one client to several components.
     */
    protected final HttpClient http;

    protected MagentoHttpComponent(HttpClient http) {
        this.http = http;
    }

    public abstract String token();

    public abstract String baseUri();

    /** The reply body of a GET. */
    public String getSecured(String url) {
        return send(request(url).GET());
    }

    /** The reply body of a POST of json. */
    public String postSecure(String url, String json) {
        return send(request(url).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)));
    }

    /** The reply body of a DELETE. */
    protected String deleteSecure(String url) {
        return send(request(url).DELETE());
    }

    /** False for no reply, a reply that is not JSON, and Magento's error object {"message":...}. */
    public boolean validate(String json) {
        if (json == null || json.isBlank()) {
            return false;
        }
        try {
            // Any other JSON counts as valid, including arrays, numbers and quoted strings. An
            // object with a message key counts as an error even when that message is null.
            return !(JSON.parse(json) instanceof Map<?, ?> map && map.containsKey("message"));
        } catch (JSONException e) {
            return false;
        }
    }

    private HttpRequest.Builder request(String url) {
        // URI.create throws IllegalArgumentException for a malformed url.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url));
        String token = token();
        // A null or empty token sends no Authorization header.
        if (token != null && !token.isEmpty()) {
            builder.header("Authorization", "Bearer " + token);
        }
        return builder;
    }

    private String send(HttpRequest.Builder request) {
        try {
            // The body is returned whatever the HTTP status, so errors show only through the body
            // (see validate).
            return http.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before throwing, so callers higher up can still see
            // it.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}

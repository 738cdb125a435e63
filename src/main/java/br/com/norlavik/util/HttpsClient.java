/*
 * Opens an HTTPS GET connection to one URL when constructed and exposes its response code. It uses
 * an explicit proxy from the https.proxyHost and https.proxyPort system properties, or else the
 * JVM's default proxy selection. The constructor sets usingProxy before opening the connection,
 * because initializeConnection reads it. An I/O or URI error is reported to Bugsnag, and a failed
 * open leaves the connection null, which getResponseCode reports as -1.
 */
package br.com.norlavik.util;

import br.com.norlavik.infra.BugsnagManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpsClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpsClient.class);
    private final String urlString;
    private HttpsURLConnection connection;
    private boolean usingProxy;

    public HttpsClient(String urlString) {
        this.urlString = urlString;
        this.usingProxy = detectProxy();
        initializeConnection();
    }

    public boolean isUsingProxy() {
        return this.usingProxy;
    }

    /**
     * The request is sent on the first call. -1 covers a connection that never opened or was
     * closed, and an IOException while reading the code.
     */
    public int getResponseCode() {
        if (connection == null) {
            return -1;
        }
        try {
            return connection.getResponseCode();
        } catch (IOException e) {
            BugsnagManager.notify(e);
            return -1;
        }
    }

    /**
     * Nulling the field makes later getResponseCode calls return -1 and repeated close calls do
     * nothing.
     */
    public void close() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    /**
     * True if https.proxyHost is set and non-empty; otherwise true only if the default
     * ProxySelector's first choice for the URL is something other than NO_PROXY.
     */
    private boolean detectProxy() {
        // Verifica propriedades explicitamente definidas
        String proxyHost = System.getProperty("https.proxyHost");

        if (proxyHost != null && !proxyHost.isEmpty()) {
            return true;
        }

        // Verifica ProxySelector padrão
        try {
            URI uri = new URI(urlString);
            Proxy proxy = ProxySelector.getDefault().select(uri).stream()
                    .findFirst()
                    .orElse(Proxy.NO_PROXY);
            return proxy != Proxy.NO_PROXY;
        } catch (URISyntaxException e) {
            BugsnagManager.notify(e);
            return false;
        }
    }

    private void initializeConnection() {
        try {
            URL url = new URL(urlString);
            // When the proxy was found only through ProxySelector, https.proxyHost is unset and
            // openConnection() below goes through that same default ProxySelector.
            String proxyHost = System.getProperty("https.proxyHost");
            if (usingProxy && proxyHost != null && !proxyHost.isEmpty()) {
                // The port defaults to 80 when https.proxyPort is unset; a non-numeric value makes
                // parseInt throw NumberFormatException out of the constructor.
                String proxyPort = System.getProperty("https.proxyPort", "80");
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort)));
                connection = (HttpsURLConnection) url.openConnection(proxy);
            } else {
                connection = (HttpsURLConnection) url.openConnection();
            }

            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
        } catch (IOException e) {
            BugsnagManager.notify(e);
            connection = null;
        }
    }
}

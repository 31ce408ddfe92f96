/*
 * Sends GET requests and form-encoded POST requests through HttpURLConnection and returns the
 * reply body as UTF-8 text. Both paths end in readBody, which reads the whole input stream and
 * then disconnects, whether or not the read succeeded.
 */
package com.miriria.f27f.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;

/**
 * Plain HTTP calls to the provider. A reply other than 2xx, or a timeout (SocketTimeoutException),
 * reaches the caller as an IOException.
 */
public class HttpUtil {

    public static String sendGetRequest(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Each header entry becomes a request property, and this path sets no timeouts, so the
        // connection keeps its defaults.
        headers.forEach(connection::setRequestProperty);
        return readBody(connection);
    }

    /**
     * Posts the params form-encoded.
     */
    public static String sendPostRequestWithParam(Map<String, String> params, String url, int connectTimeout, int readTimeout)
            throws IOException {
        // Keys and values are URL-encoded separately and joined with &. For example, a=1 and b="x
        // y" give a=1&b=x+y, in the map's iteration order. A null value makes URLEncoder throw
        // NullPointerException.
        String form = params.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                        + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The body is written and its stream closed before readBody asks for the input stream,
        // which is where the reply is read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return readBody(connection);
    }

    private static String readBody(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}

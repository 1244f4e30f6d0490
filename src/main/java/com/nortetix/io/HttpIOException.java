/*
 * Carries the details of a failed HTTP request as an IOException: the URL, the response code, an
 * optional error string and the response headers. Two constructors set the fields and the other
 * two delegate to them, one passing a null message and one building the message from the cause.
 */
package com.nortetix.io;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class HttpIOException extends IOException {
    private static final long serialVersionUID = 5141008280309147154L;

    private final URL requestUrl;
    @Nullable
    private final String errorString;
    private final int responseCode;
    @Nullable
    private final Map<String, List<String>> headers;

    public URL getRequestUrl() {
        return requestUrl;
    }

    @Nullable
    public String getErrorString() {
        return errorString;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Nullable
    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public HttpIOException(URL requestUrl, String errorString, int responseCode, Map<String, List<String>> headers) {
        this((String) null, requestUrl, errorString, responseCode,headers);
    }

    public HttpIOException(String message, URL requestUrl, @Nullable String errorString, int responseCode,
                           @Nullable Map<String, List<String>> headers) {
        super(message);
        this.requestUrl = requestUrl;
        this.errorString = errorString;
        this.responseCode = responseCode;
        // Null becomes an empty map and other maps are copied, so getHeaders never returns null
        // for an instance built here, and later adding or removing keys in the caller's map does
        // not change this one.
        this.headers = headers == null ? new HashMap<>() : new HashMap<>(headers);
    }

    public HttpIOException(Throwable cause, URL requestUrl, @Nullable String errorString, int responseCode,
                           @Nullable Map<String, List<String>> headers) {
        // Example: code 503 and a cause whose message is "timed out" give "HTTP 503: timed out".
        this("HTTP " + responseCode + ": " + cause.getMessage(), cause, requestUrl, errorString, responseCode,
                headers);
    }

    public HttpIOException(String message, Throwable cause, URL requestUrl, @Nullable String errorString,
                           int responseCode, @Nullable Map<String, List<String>> headers) {
        super(message, cause);
        this.requestUrl = requestUrl;
        this.errorString = errorString;
        this.responseCode = responseCode;
        this.headers = headers == null ? new HashMap<>() : new HashMap<>(headers);
    }

}

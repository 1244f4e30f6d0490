/* Not part of the Dropbox SDK: a requestor that points the SDK's api and content hosts at a local base URL, where
 * DropboxStandIn answers. DropboxModel uses it only when the system property com.nortetix.ftpeek.dropbox.baseUrl is set. */
package com.nortetix.ftpeek;

import com.dropbox.core.http.StandardHttpRequestor;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Sends what the Dropbox SDK addresses to https://api.dropboxapi.com/... and https://content.dropboxapi.com/...
 * to the same path under a base URL such as http://127.0.0.1:8080.
 */
public class LocalDropboxRequestor extends StandardHttpRequestor
{
    private final String baseUrl;

    public LocalDropboxRequestor(String baseUrl)
    {
        super(Config.DEFAULT_INSTANCE);
        this.baseUrl = baseUrl;
    }

    @Override
    protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming) throws IOException
    {
        return super.prepRequest(url.replaceFirst("^https://[^/]+", baseUrl), headers, streaming);
    }
}

package org.dmfs.android.davpush.http;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * Apache HTTP client request interceptor that adds a Push-Client-Id header to all requests.
 */
public final class ClientIdInterceptor implements HttpRequestInterceptor {

    private final String clientId;


    public ClientIdInterceptor(String clientId) {
        this.clientId = clientId;
    }


    @Override
    public void process(HttpRequest request, HttpContext context) {
        // setHeader overwrites an existing push-client-id header instead of adding a second one.
        request.setHeader("push-client-id", clientId);
    }
}

/*
 * Captures a request's URL and headers so the request can be printed: the constructor copies them
 * from an Apache HttpUriRequest, and the method can be set afterwards.
 */
package io.talk.beta.talkiomobile.api;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;

public class Request {

    public enum HttpMethod {GET, POST}

    private HttpMethod method;
    private byte[] body;
    private String requestUrl;
    private Header[] headers;

    public Request(HttpUriRequest httpRequest) throws IOException {
        // Converting the URI to a URL can throw MalformedURLException, which is why the
        // constructor declares IOException.
        requestUrl = httpRequest.getURI().toURL().toString();
        headers = httpRequest.getAllHeaders();
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public String getBodyAsString() {
        // A null body prints as a placeholder text, so toString never shows the word null for it.
        return (body != null) ? new String(body) : "<didn't set>";
    }

    public byte[] getBodyAsByteArray() {
        return body;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public void setMethod(HttpMethod method) {
        this.method = method;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // Headers are joined with no separator between them, e.g. A:1 and B:2 become A:1B:2.
        for (Header header : headers) {
            stringBuilder.append(header.getName());
            stringBuilder.append(':');
            stringBuilder.append(header.getValue());
        }
        return "Request{" +
                "requestUrl='" + requestUrl + '\'' +
                ", body=" + getBodyAsString() +
                ", method=" + method +
                ", headers=" + stringBuilder.toString() +
                '}';
    }
}

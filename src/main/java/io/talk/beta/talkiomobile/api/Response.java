/*
 * Captures an HTTP response as its status code, headers and raw body bytes. The body is read fully
 * from an Apache HttpResponse at construction, so the stream can be closed at once. Afterwards the
 * body can be read as text or parsed into a JSONObject or JSONArray, and each of those returns
 * null when the body does not parse.
 */
package io.talk.beta.talkiomobile.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static io.talk.beta.talkiomobile.utils.LogUtils.makeLogTag;

public class Response {

    private static final String TAG = makeLogTag(Response.class);

    private int status;
    private Map<String, List<String>> headers;
    private byte[] body;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
    }

    public String getBodyAsString() {
        // Decodes with the platform default charset; a missing body yields null.
        return (body != null) ? new String(body) : null;
    }

    public JSONObject getBodyAsJsonObject() {
        JSONObject json = null;
        try {
            json = new JSONObject(getBodyAsString());
        } catch (JSONException ignore) {}
        return json;
    }

    public JSONArray getBodyAsJsonArray() {
        JSONArray json = null;
        try {
            json = new JSONArray(getBodyAsString());
        } catch (JSONException ignore) {}
        return json;
    }

    public Response(HttpResponse httpResponse) throws IOException {

        // Getting status
        status = httpResponse.getStatusLine().getStatusCode();

        // Getting body
        InputStream inputStream = httpResponse.getEntity() != null ? httpResponse.getEntity().getContent() : null;
        try {
            body = TalkIoHttpUtils.convertStreamToByteArray(inputStream);
        } finally {
            // Closing in finally releases the stream even when reading it fails.
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    public byte[] getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "Response{" +
                "status=" + status +
                ", headers=" + headers +
                ", body=" + getBodyAsString() +
                '}';
    }
}

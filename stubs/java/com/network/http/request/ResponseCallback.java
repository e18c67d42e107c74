// Stand-in for the outside HTTP helper library's callback (not served by any registry).
package com.network.http.request;

import org.json.JSONObject;

/** Called on the main thread when a request of {@link HttpRequestBuilder} ends. */
public interface ResponseCallback {

    /** {@code parsed} is the body as JSON when the response type is 1, else null. */
    void onSuccess(JSONObject parsed, String body);

    /** {@code code} is the HTTP status, or 0 when no response came. */
    void onFailure(int code, String body);
}

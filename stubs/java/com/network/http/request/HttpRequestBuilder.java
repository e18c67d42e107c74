// Stand-in for the outside HTTP helper library (not served by any registry), written over Volley.
// The system property "standin.baseUrl" (e.g. http://127.0.0.1:8089), when set, replaces scheme,
// host and port of every request URL, so runs reach the stand-in server on this machine.
package com.network.http.request;

import android.content.Context;
import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/** Builds one form request (POST by default; method 0 = GET, 1 = POST) and sends it. */
public class HttpRequestBuilder {

    private static RequestQueue queue;

    private final Context context;
    private String url;
    private int method = 1;
    private int timeout = 20;
    private int retryCount;
    private int responseType;
    private Map<String, String> params = new HashMap<>();
    private Map<String, String> headers = new HashMap<>();

    public HttpRequestBuilder(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public HttpRequestBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public HttpRequestBuilder setMethod(int method) {
        this.method = method;
        return this;
    }

    /** In seconds. */
    public HttpRequestBuilder setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public HttpRequestBuilder setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    /** 1 = JSON: the body is also handed over parsed. */
    public HttpRequestBuilder setResponseType(byte responseType) {
        this.responseType = responseType;
        return this;
    }

    public HttpRequestBuilder setParams(Map<String, String> params) {
        this.params = params;
        return this;
    }

    public HttpRequestBuilder setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public void send(final ResponseCallback callback) {
        Uri uri = Uri.parse(url);
        String base = System.getProperty("standin.baseUrl");
        if (base != null && !base.isEmpty()) {
            Uri b = Uri.parse(base);
            uri = uri.buildUpon().scheme(b.getScheme()).encodedAuthority(b.getEncodedAuthority()).build();
        }
        if (method == 0 && params != null) {
            Uri.Builder builder = uri.buildUpon();
            for (Map.Entry<String, String> e : params.entrySet()) builder.appendQueryParameter(e.getKey(), e.getValue());
            uri = builder.build();
        }
        StringRequest request = new StringRequest(method == 0 ? Request.Method.GET : Request.Method.POST, uri.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String body) {
                        JSONObject parsed = null;
                        if (responseType == 1) {
                            try {
                                parsed = new JSONObject(body);
                            } catch (Exception e) {
                                parsed = new JSONObject();
                            }
                        }
                        callback.onSuccess(parsed, body);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse r = error.networkResponse;
                        String body = r == null ? String.valueOf(error) : new String(r.data, Charset.forName(HttpHeaderParser.parseCharset(r.headers, "UTF-8")));
                        callback.onFailure(r == null ? 0 : r.statusCode, body);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                return method == 0 ? null : params;
            }

            @Override
            public Map<String, String> getHeaders() {
                return headers == null ? new HashMap<String, String>() : headers;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String body = new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
                return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(timeout * 1000, retryCount, 1f));
        request.setShouldCache(false);
        synchronized (HttpRequestBuilder.class) {
            if (queue == null) queue = Volley.newRequestQueue(context);
        }
        queue.add(request);
    }
}

/*
 * Volley takes the content type and the body from the MultipartEntity this request owns, and both
 * use its single boundary, so they match. The reply bytes are decoded as UTF-8 regardless of any
 * charset header. Delivery then passes JSON replies to MyJsonObjectRequest.kickIfTokenRefused
 * before calling the listener.
 */
package com.obtania.salesmanage.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obtania.salesmanage.logic.MyJsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * A POST whose multipart/form-data body is filled through getMultiPartEntity() before the request
 * is queued; the reply is handed on as a UTF-8 string.
 */
public class MultipartRequest extends Request<String> {
    private final Response.Listener<String> listener;
    private final MultipartEntity entity = new MultipartEntity();

    public MultipartRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
    }

    public MultipartEntity getMultiPartEntity() {
        return entity;
    }

    @Override
    public String getBodyContentType() {
        return entity.getContentType();
    }

    @Override
    public byte[] getBody() {
        // The body is rebuilt on each call from the parts added so far.
        return entity.toByteArray();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        return Response.success(new String(response.data, StandardCharsets.UTF_8),
                HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        try {
            // When this returns true, the listener is not called at all.
            if (MyJsonObjectRequest.kickIfTokenRefused(new JSONObject(response))) {
                return;
            }
        } catch (JSONException e) {
            // not JSON: the listener gets it as it is
        }
        // Reached for non-JSON text and for JSON that the token check let through.
        listener.onResponse(response);
    }
}

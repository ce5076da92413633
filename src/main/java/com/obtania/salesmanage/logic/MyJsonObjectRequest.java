package com.obtania.salesmanage.logic;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obtania.salesmanage.ui.activity.LoginOutActivity;
import com.obtania.salesmanage.utils.Constants;
import com.obtania.salesmanage.utils.SharePreferencesUtil;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The app's JSON request (GET unless a method is given, POST with a form). A reply saying the
 * token is refused signs the user out (LoginOutActivity.onKick) instead of reaching the listener.
 */
public class MyJsonObjectRequest extends JsonObjectRequest {
    /** The envelope's result when the server refuses the token; its message is shown at login. */
    public static final int RESULT_TOKEN_REFUSED = -1;
    /** The urlencoded form sent as the body ("name=value&..."), or null for none. */
    private String form;

    public MyJsonObjectRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    public MyJsonObjectRequest(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(url, jsonRequest, listener, errorListener);
    }

    public MyJsonObjectRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, null, listener, errorListener);
    }

    /** A POST of the form as its body, which keeps values such as a password out of the URL. */
    public static MyJsonObjectRequest postForm(String url, String form, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        MyJsonObjectRequest request = new MyJsonObjectRequest(Method.POST, url, listener, errorListener);
        request.form = form;
        return request;
    }

    @Override
    public String getBodyContentType() {
        return form == null ? super.getBodyContentType() : "application/x-www-form-urlencoded; charset=UTF-8";
    }

    @Override
    public byte[] getBody() {
        return form == null ? super.getBody() : form.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        if (!kickIfTokenRefused(response)) {
            super.deliverResponse(response);
        }
    }

    /**
     * Signs out when the reply refuses the token of a signed-in user; true if it did. Once signed
     * out no token is stored, so later refused replies (or a failed login) are delivered as usual.
     */
    public static boolean kickIfTokenRefused(JSONObject response) {
        if (response.optInt("result", 0) != RESULT_TOKEN_REFUSED
                || TextUtils.isEmpty(SharePreferencesUtil.getInstance().getStringValue(Constants.USERTOKEN))) {
            return false;
        }
        LoginOutActivity.onKick(response.optString("message"));
        return true;
    }
}

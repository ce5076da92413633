/*
 * Singleton entry point for sales requests. Building the singleton takes the shared queue from
 * HelperVolley, which creates that queue if it does not exist yet. processAction takes an action
 * code, an argument and Volley listeners for JSON success and error.
 */
package com.obtania.salesmanage.logic;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.obtania.salesmanage.utils.Constants;

import org.json.JSONObject;

public class SalesLogic {
    private static SalesLogic sSingleton;
    private final String TAG = "SalesLogic";

    private RequestQueue requestQueue = null;
    /**
     * Built once when the class initializes, so later changes to Constants.currentDomain are not
     * seen here. LOGINURL holds the same string.
     */
    public static String BASE_URL = "http://" + Constants.currentDomain + "/index.php?r=app/login";
    public static String LOGINURL = BASE_URL;


    private SalesLogic() {
        requestQueue = HelperVolley.getInstance().getRequestQueue();
    }

    public static synchronized SalesLogic getInstance() {
        if (sSingleton == null) {
            sSingleton = new SalesLogic();
        }
        return sSingleton;
    }


    public void processAction(int action, Object arg0, final Response.Listener<JSONObject> listener,
                              final Response.ErrorListener errorListener) {

    }
}

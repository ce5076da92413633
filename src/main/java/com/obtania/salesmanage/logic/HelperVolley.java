/*
 * Keeps one process-wide Volley request queue behind a lazily created singleton. init builds the
 * queue from a given context. If init was never called, getRequestQueue builds it on first use
 * from the SalesApp context. Calling init later replaces the queue. ProxyHurlStack is a HurlStack
 * that opens every connection through one fixed HTTP proxy.
 */
package com.obtania.salesmanage.logic;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.obtania.salesmanage.SalesApp;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

public class HelperVolley {
    private RequestQueue requestQueue = null;
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private volatile static HelperVolley instance;

    private HelperVolley() {

    }

    public static HelperVolley getInstance() {
        if (instance == null) {
            synchronized (HelperVolley.class) {
                if (instance == null)
                    instance = new HelperVolley();
            }
        }
        return instance;
    }

    public void init(Context context) {
        requestQueue = Volley.newRequestQueue(context);
    }

    public RequestQueue getRequestQueue() {

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(SalesApp.getContext());
        }
        return requestQueue;
    }

    public static class ProxyHurlStack extends HurlStack {
        private final InetSocketAddress proxy;

        public ProxyHurlStack(String host, int port) {
            // The host name is resolved once, when the stack is built.
            proxy = new InetSocketAddress(host, port);
        }

        @Override
        protected HttpURLConnection createConnection(URL url) throws IOException {
            return (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, proxy));
        }
    }
}

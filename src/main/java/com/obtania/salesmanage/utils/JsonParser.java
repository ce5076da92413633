package com.obtania.salesmanage.utils;

import com.google.gson.Gson;

/**
 * One shared Gson that fills the app's models from the server's JSON.
 */
public class JsonParser {
    private static final JsonParser sInstance = new JsonParser();
    private final Gson gson = new Gson();

    private JsonParser() {
    }

    public static JsonParser getInstance() {
        return sInstance;
    }

    public <T> T convertJsonToObj(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }
}

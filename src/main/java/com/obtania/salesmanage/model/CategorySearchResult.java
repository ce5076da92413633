/*
 * Parses a JSON response into a list of search results by walking data.customers and turning each
 * entry into display-ready strings with label prefixes and defaults. A null input, or a missing
 * data or customers node, yields an empty list rather than an error, while malformed JSON text
 * throws JSONException.
 */
package com.obtania.salesmanage.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategorySearchResult implements Serializable {
    public String cid;
    public String companyName;
    public String mainProduct;
    public String similarCount;
    public boolean canAdd;
    /**
     * convert never sets viewType, so parsed results keep the default 0.
     */
    public int viewType;

    public static List<CategorySearchResult> convert(String jsonString) throws JSONException {
        List<CategorySearchResult> resultList = new ArrayList<>();
        if (jsonString == null) return resultList;

        JSONObject jsonObject = new JSONObject(jsonString);
        JSONObject dataObject = jsonObject.optJSONObject("data");
        if (dataObject == null) return resultList;

        JSONArray customers = dataObject.optJSONArray("customers");
        if (customers == null) return resultList;

        for (int i = 0; i < customers.length(); i++) {
            JSONObject item = customers.optJSONObject(i);
            CategorySearchResult result = new CategorySearchResult();
            result.cid = item.optString("cid","");
            result.companyName = item.optString("name","-");
            result.mainProduct = "主营产品: " + item.optString("c_product","-");
            result.similarCount = "付费同行数: " + item.optString("peer_num","-");
            // canAdd is true only when add_plan is the string "1"; an absent add_plan, "0" or any
            // other value gives false.
            result.canAdd = "1".equals(item.optString("add_plan",""));

            resultList.add(result);
        }
        return resultList;
    }
}

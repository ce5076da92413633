/*
 * Builds ten sample Customers with identical fields, except that the ninth constructor argument
 * takes the loop index 0 to 9. They fill the customer list adapter without real data.
 */
package com.obtania.salesmanage.utils;

import com.obtania.salesmanage.model.Customers;

import java.util.ArrayList;

public class MakeFakedata {
    public static final boolean TAG = false;

    public static ArrayList<Customers> makeCustomeradapterdata() {
        ArrayList<Customers> arrayList = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            Customers customers = new Customers("123", "示例公司", "张三", "12434654", "333333", "湖南长沙市天心区一栋", "化工", 0, i, "2464", "44646"
                    , "还剩几天就掉进公海了");
            arrayList.add(customers);
        }
        return arrayList;
    }
}

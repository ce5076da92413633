/*
 * Carries one mutable type string and nothing else.
 */
package com.obtania.salesmanage.model;

public class EvenBeans {
    String type;


    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}

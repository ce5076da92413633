/*
 * Pairs a Turnout_modles UserListBean with one Character name. setName takes a primitive char that
 * is boxed, and getName returns null until it is set.
 */
package com.obtania.salesmanage.model;

public class NameandValue {
    Turnout_modles.DataBean.UserListBean bean;
    Character name;

    public Character getName() {
        return name;
    }

    public void setName(char name) {
        this.name = name;
    }

    public Turnout_modles.DataBean.UserListBean getBean() {
        return bean;
    }

    public void setBean(Turnout_modles.DataBean.UserListBean bean) {
        this.bean = bean;
    }
}

package com.obtania.salesmanage.ui.view.regionselectview;

import java.util.List;

/**
 * One region (province, city, district or area) as the server sends it: {id, name, child}. child
 * holds the next level; RegionSelectDialog2 also caches fetched children there.
 */
public class RegionBean {
    public String id;
    public String name;
    public List<RegionBean> child;

    public RegionBean() {
    }

    public RegionBean(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<RegionBean> getChild() {
        return child;
    }
}

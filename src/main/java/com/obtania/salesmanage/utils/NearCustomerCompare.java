/*
 * Sorts customers by their straight-line distance from a fixed centre point, nearest first, using
 * the Baidu map DistanceUtil.
 */
package com.obtania.salesmanage.utils;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.obtania.salesmanage.model.Customers;

import java.util.Comparator;

public class NearCustomerCompare implements Comparator<Customers> {
    private final LatLng centerLatLng;

    public NearCustomerCompare(LatLng centerLatLng) {
        this.centerLatLng = centerLatLng;
    }

    @Override
    public int compare(Customers oc, Customers tc) {
        // Latitude and longitude are stored as strings and parsed again on every comparison. A
        // non-numeric value throws NumberFormatException and a null value throws
        // NullPointerException, which stops the sort.
        Double od = DistanceUtil.getDistance(centerLatLng, new LatLng(Double.parseDouble(oc.getLat()), Double.parseDouble(oc.getLng())));
        Double td = DistanceUtil.getDistance(centerLatLng, new LatLng(Double.parseDouble(tc.getLat()), Double.parseDouble(tc.getLng())));
        return Double.compare(od, td);//o-t 升序, t-o 降序
    }
}

// Stand-in for Baidu Location SDK: one position report (Android's WGS-84 coordinates; empty address fields when unknown).
package com.baidu.location;

/**
 * Holds one fix; getCoorType always says wgs84, whatever type the option set, where the real SDK
 * reports the type requested.
 */
public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeNetWorkException = 63;
    public static final int TypeCacheLocation = 65;
    public static final int TypeOffLineLocation = 66;
    public static final int TypeNetWorkLocation = 161;

    double latitude, longitude;
    float radius;
    int locType;
    String addrStr = "", city = "", district = "", street = "";

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    public float getRadius() { return radius; }

    public int getLocType() { return locType; }

    public String getCoorType() { return "wgs84"; }

    public String getAddrStr() { return addrStr; }

    public String getCity() { return city; }

    public String getDistrict() { return district; }

    public String getStreet() { return street; }
}

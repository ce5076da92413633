// Stand-in for Baidu Map SDK: a keyword search in a city.
package com.baidu.mapapi.search.poi;

public class PoiCitySearchOption {
    String city = "", keyword = "";
    int pageCapacity = 10, pageNum;

    public PoiCitySearchOption city(String city) { this.city = city; return this; }

    public PoiCitySearchOption keyword(String keyword) { this.keyword = keyword; return this; }

    public PoiCitySearchOption pageCapacity(int n) { pageCapacity = n; return this; }

    public PoiCitySearchOption pageNum(int n) { pageNum = n; return this; }
}

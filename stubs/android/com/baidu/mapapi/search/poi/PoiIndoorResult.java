// Stand-in for Baidu Map SDK: a result type of the listener; this search never produces one.
package com.baidu.mapapi.search.poi;

public class PoiIndoorResult {
}

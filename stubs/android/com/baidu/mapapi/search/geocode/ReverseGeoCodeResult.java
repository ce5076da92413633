// Stand-in for Baidu Map SDK: a result type of the listener; reverse geocoding is never requested.
package com.baidu.mapapi.search.geocode;

public class ReverseGeoCodeResult {
}

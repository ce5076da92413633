// Stand-in for Baidu Map SDK: the start/end of a route request (not used, as no route is opened here).
package com.baidu.mapapi.utils.route;

import com.baidu.mapapi.model.LatLng;

public class RouteParaOption {
    public enum EBusStrategyType { bus_recommend_way }

    public RouteParaOption startPoint(LatLng p) { return this; }

    public RouteParaOption startName(String s) { return this; }

    public RouteParaOption endPoint(LatLng p) { return this; }

    public RouteParaOption endName(String s) { return this; }

    public RouteParaOption busStrategyType(EBusStrategyType t) { return this; }
}

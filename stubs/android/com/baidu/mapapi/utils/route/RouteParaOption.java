// Stand-in for Baidu Map SDK: the start and end (points and names) of a route request.
package com.baidu.mapapi.utils.route;

import com.baidu.mapapi.model.LatLng;

public class RouteParaOption {
    public enum EBusStrategyType { bus_recommend_way }

    LatLng start, end;
    String startName, endName;

    public RouteParaOption startPoint(LatLng p) { start = p; return this; }

    public RouteParaOption startName(String s) { startName = s; return this; }

    public RouteParaOption endPoint(LatLng p) { end = p; return this; }

    public RouteParaOption endName(String s) { endName = s; return this; }

    public RouteParaOption busStrategyType(EBusStrategyType t) { return this; }
}

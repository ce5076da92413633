// Stand-in for Baidu Map SDK: a circle outline (width, colour); circles are not drawn here.
package com.baidu.mapapi.map;

public class Stroke {
    public Stroke(int width, int color) {
    }
}

package com.obtania.salesmanage.ui.view.regionselectview;

/**
 * How many levels RegionSelectDialog2 offers: province/city/zone, or also the area below the zone.
 */
public enum RegionLevel {
    LEVEL_THREE,
    LEVEL_FOUR
}

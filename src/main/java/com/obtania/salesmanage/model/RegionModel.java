package com.obtania.salesmanage.model;

/** getregion response: export countries or branch cities, same shape as AreaModel. */
public class RegionModel extends AreaModel {
}

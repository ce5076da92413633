package com.obtania.salesmanage.ui.view.regionselectview;

import java.util.List;

/**
 * Feeds RegionSelectDialog2 and hears each pick. The dialog reads the provinces on every show; the
 * lists returned by the selection callbacks are not used by it (it shows the bean's cached children
 * or fetches them).
 */
public interface OnRegionDataSetListener {
    List<RegionBean> setProvinceList();

    List<RegionBean> setOnProvinceSelected(RegionBean province);

    List<RegionBean> setOnCitySelected(RegionBean city);

    String setOnZoneSelected(RegionBean zone);

    void setOnAreaSelected(RegionBean area);
}

// Stand-in for Baidu Location SDK: keeps the location settings (LocationClient uses the scan span and the address flag).
package com.baidu.location;

/**
 * Only scanSpan and isNeedAddress take effect; coordinate type, GPS flag and the rest are stored
 * and ignored.
 */
public class LocationClientOption {
    public enum LocationMode { Hight_Accuracy }

    LocationMode locationMode = LocationMode.Hight_Accuracy;
    String coorType = "gcj02";
    int scanSpan;
    boolean isNeedAddress, openGps, locationNotify, isNeedLocationDescribe, isNeedLocationPoiList;
    boolean ignoreKillProcess = true, ignoreCacheException, enableSimulateGps;

    public void setLocationMode(LocationMode mode) { locationMode = mode; }

    public void setCoorType(String type) { coorType = type; }

    public void setScanSpan(int ms) { scanSpan = ms; }

    public void setIsNeedAddress(boolean b) { isNeedAddress = b; }

    public void setOpenGps(boolean b) { openGps = b; }

    public void setLocationNotify(boolean b) { locationNotify = b; }

    public void setIsNeedLocationDescribe(boolean b) { isNeedLocationDescribe = b; }

    public void setIsNeedLocationPoiList(boolean b) { isNeedLocationPoiList = b; }

    public void setIgnoreKillProcess(boolean b) { ignoreKillProcess = b; }

    public void SetIgnoreCacheException(boolean b) { ignoreCacheException = b; }

    public void setEnableSimulateGps(boolean b) { enableSimulateGps = b; }
}

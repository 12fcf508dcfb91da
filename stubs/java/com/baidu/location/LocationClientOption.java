// Stand-in for the Baidu location SDK's LocationClientOption (the real SDK is not served here).
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode {
        Hight_Accuracy
    }

    int scanSpan;
    boolean openGps;
    boolean needAddress;

    /** Fixes come as the platform gives them (WGS84); the stand-in map draws them as they are. */
    public void setCoorType(String coorType) {
    }

    /** The network provider is always asked, and GPS too when setOpenGps(true). */
    public void setLocationMode(LocationMode mode) {
    }

    /** Milliseconds between fixes. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    /** Every fix is handed on; there is nothing more to notify. */
    public void setLocationNotify(boolean notify) {
    }

    /** Looks the city up with the platform's Geocoder for each fix. */
    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }
}

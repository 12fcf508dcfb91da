// Stand-in for the Baidu location SDK's BDLocation: one fix (the real SDK is not served here).
package com.baidu.location;

public class BDLocation {
    private final double latitude;
    private final double longitude;
    private final float direction;
    private final String city;

    BDLocation(double latitude, double longitude, float direction, String city) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.direction = direction;
        this.city = city;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Bearing in degrees, 0 when the platform gave none. */
    public float getDirection() {
        return direction;
    }

    /** The city the platform's Geocoder names, or null when address lookup is off or it names none. */
    public String getCity() {
        return city;
    }
}

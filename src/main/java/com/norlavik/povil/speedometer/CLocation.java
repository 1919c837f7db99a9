package com.norlavik.povil.speedometer;

import android.location.Location;

/**
 * A copy of a fix whose speed is given in km/h, or in mph when metric units are off.
 */
public class CLocation extends Location {

    private boolean bUseMetricUnits;

    public CLocation(Location location, boolean bUseMetricUnits) {
        super(location);
        this.bUseMetricUnits = bUseMetricUnits;
    }

    public void setUseMetricunits(boolean bUseMetricUnits) {
        this.bUseMetricUnits = bUseMetricUnits;
    }

    /**
     * The fix's speed in m/s converted to km/h (x 3.6) or to mph (x 3600 / 1609.344).
     */
    @Override
    public float getSpeed() {
        if (bUseMetricUnits) return (float) (super.getSpeed() * 3.6);
        return (float) (super.getSpeed() * 3600 / 1609.344);
    }
}

package com.norlavik.povil.speedometer;

import android.location.GpsStatus;
import android.location.LocationListener;

/**
 * The location and GPS status callbacks that MainActivity receives.
 */
public interface IBaseGpsListener extends LocationListener, GpsStatus.Listener {
}

package com.norlavik.povil.speedometer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app under Robolectric and plays the phone's part: grants the location permission,
 * feeds each fix of the track file (-Dtrack, a line a fix: latitude,longitude,speed in m/s) about
 * a second apart, and prints the main screen after each.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("track", "stubs/track.csv")))) {
            String[] f = line.split(",");
            shadowOf(lm).simulateLocation(fix(Double.parseDouble(f[0]), Double.parseDouble(f[1]), Float.parseFloat(f[2])));
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("speed " + main.speedometerView.getFrontview().getText() + " "
                    + main.speedometerView.getSpeedhourview().getText()
                    + " | max " + text(main, R.id.maxSpeed) + " | avg " + text(main, R.id.averageSpeed)
                    + " | odometer " + text(main, R.id.odometer));
        }
    }

    /** A GPS fix as the phone gives it, stamped now. */
    static Location fix(double latitude, double longitude, float speed) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setSpeed(speed);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    private static CharSequence text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText();
    }
}

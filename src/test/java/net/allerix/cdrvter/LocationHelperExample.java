/*
 * Runs LocationHelper against Robolectric's shadow LocationManager, which the fused-provider stub
 * forwards to. Each simulated GPS fix is followed by draining the main looper, the looper create()
 * ran on, so that the helper's callback runs; the getters are then printed, and finally the
 * provider is disabled. Nothing is asserted, so the run passes whatever the helper reports.
 */
package net.allerix.cdrvter;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Does the part of the app's native side: starts the helper, polls it while the phone's GPS gives
 * two fixes and then goes off, and stops it. Run it with: mvn -q test -Dtest=LocationHelperExample
 */
@RunWith(RobolectricTestRunner.class)
public class LocationHelperExample
{
    @Test
    public void run()
    {
        Context context = RuntimeEnvironment.getApplication();
        ShadowLocationManager gps = shadowOf(context.getSystemService(LocationManager.class));
        LocationHelper helper = new LocationHelper(context);
        helper.create();

        double[][] fixes = {{48.1374, 11.5755, 2.5, 12}, {48.1380, 11.5762, 3.25, 8}};
        for (int i = 0; i < fixes.length; i++)
        {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(fixes[i][0]);
            location.setLongitude(fixes[i][1]);
            location.setSpeed((float) fixes[i][2]);
            location.setAccuracy((float) fixes[i][3]);
            // Elapsed times of 1 s and 2 s keep the fixes one second apart, which matches the 1000
            // ms interval that LocationHelperTest checks create() asks for.
            location.setElapsedRealtimeNanos((i + 1) * 1_000_000_000L);
            gps.simulateLocation(location);
            shadowOf(getMainLooper()).idle();
        }
        // Only the second fix shows here, since the helper keeps the latest one.
        System.out.println("latitude " + helper.getLatitude() + ", longitude " + helper.getLongitude()
                + ", speed " + helper.getSpeed() + ", accuracy " + helper.getAccuracy()
                + ", valid " + helper.isValid());

        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(getMainLooper()).idle();
        System.out.println("GPS off: valid " + helper.isValid());
        helper.stop();
    }
}

/*
 * Checks LocationHelper through Robolectric's shadow LocationManager, which the fused-provider
 * stub feeds. fix() builds GPS locations with rising elapsed times, push() hands them over and
 * drains the main looper so the queued callbacks run, and assertFix() compares all four getters.
 * JUnit builds a new instance for each test, so each test's fixes start again at one second.
 */
package net.allerix.cdrvter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest
{
    private final ShadowLocationManager _gps =
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
    private final LocationHelper _helper = new LocationHelper(RuntimeEnvironment.getApplication());
    private long _elapsedSeconds;

    /** A fix one second after the one before, so that a 1000 ms request lets it through. */
    private Location fix(double latitude, double longitude, float speed, float accuracy)
    {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        location.setAccuracy(accuracy);
        location.setElapsedRealtimeNanos(++_elapsedSeconds * 1_000_000_000L);
        return location;
    }

    private void push(Location... batch)
    {
        // One call with the whole batch reaches the stub's list overload, so the helper sees the
        // batch as a single LocationResult.
        _gps.simulateLocation(LocationManager.GPS_PROVIDER, batch);
        shadowOf(getMainLooper()).idle();
    }

    private void assertFix(double latitude, double longitude, float speed, float accuracy)
    {
        // A delta of 0 demands exact equality. The floats used, such as 3.5, 12.25 and 4.5, are
        // exact in binary, so widening them to double changes nothing.
        assertEquals(latitude, _helper.getLatitude(), 0);
        assertEquals(longitude, _helper.getLongitude(), 0);
        assertEquals(speed, _helper.getSpeed(), 0);
        assertEquals(accuracy, _helper.getAccuracy(), 0);
    }

    @Test
    public void createAsksForHighAccuracyUpdatesEverySecondOnTheCallersLooper()
    {
        HandlerThread caller = new HandlerThread("caller");
        caller.start();
        new Handler(caller.getLooper()).post(_helper::create);
        shadowOf(caller.getLooper()).idle();
        // Pausing the caller's looper keeps the callback for the next fix queued there.
        shadowOf(caller.getLooper()).pause();

        LocationRequest request = _gps.getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
        assertEquals(1000, request.getIntervalMillis());
        assertEquals(LocationRequest.QUALITY_HIGH_ACCURACY, request.getQuality());
        push(fix(1, 2, 3, 4));
        // push() drains only the main looper, so the helper stays invalid until the caller's
        // looper runs. This shows that updates arrive on the looper create() ran on.
        assertFalse(_helper.isValid());
        shadowOf(caller.getLooper()).idle();
        assertTrue(_helper.isValid());
        caller.quit();
    }

    @Test
    public void keepsTheLatestFixAndTheLastOfABatch()
    {
        _helper.create();

        push(fix(48.1, 11.5, 3.5f, 7f));
        assertFix(48.1, 11.5, 3.5f, 7f);
        // The first fix of the batch must be passed over in favour of the last.
        push(fix(1, 2, 3, 4), fix(52.5, 13.4, 12.25f, 4.5f));
        assertFix(52.5, 13.4, 12.25f, 4.5f);
    }

    @Test
    public void isValidOnlyBetweenAFixAndUnavailability()
    {
        assertFalse(_helper.isValid());
        _helper.create();
        assertFalse(_helper.isValid());

        push(fix(1, 2, 3, 4));
        assertTrue(_helper.isValid());
        _gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(getMainLooper()).idle();
        assertFalse(_helper.isValid());
        // Re-enabling sends nothing to the helper; only the next fix makes it valid again.
        _gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        push(fix(5, 6, 7, 8));
        assertTrue(_helper.isValid());
    }

    @Test
    public void aNullResultOrAFailedCopyClearsValidity() throws Exception
    {
        _helper.create();
        // The callback is read by reflection so the test can hand it what LocationManager cannot
        // deliver: a null result, and a batch ending in null.
        Field field = LocationHelper.class.getDeclaredField("mLocationCallback");
        field.setAccessible(true);
        LocationCallback callback = (LocationCallback) field.get(_helper);

        push(fix(1, 2, 3, 4));
        callback.onLocationResult(null);
        assertFalse(_helper.isValid());
        push(fix(5, 6, 7, 8));
        // The fix pushed just before makes the helper valid again, so the false that follows comes
        // from this batch.
        callback.onLocationResult(LocationResult.create(Arrays.asList(fix(9, 10, 11, 12), null)));
        assertFalse(_helper.isValid());
    }

    @Test
    public void stopEndsUpdatesAndDoesNothingBeforeCreate()
    {
        _helper.stop();
        _helper.create();
        push(fix(1, 2, 3, 4));

        _helper.stop();
        // The listener was removed, so this fix never arrives and the first one stays.
        push(fix(5, 6, 7, 8));
        assertFix(1, 2, 3, 4);
    }
}

/*
 * Keeps the latest fix from the fused location provider so other threads can poll it. create()
 * registers a callback with a one-second, high-accuracy request, and stop() unregisters it. The
 * callback copies each delivered location into four fields, each locked on its own rather than as
 * a set, and then raises a volatile validity flag. The getters and isValid() read that shared
 * state.
 */
package net.allerix.cdrvter;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.List;
import java.util.concurrent.Semaphore;

public class LocationHelper
{
    private static String TAG = "LOCATION";

    private Context              _context;
    /**
     * Starts false. The callback writes it and isValid() reads it; volatile lets polling threads
     * see changes without locking.
     */
    private volatile boolean     _isValid = false;

    private double               _latitude;
    private double               _longitude;
    private float                _accuracy;
    private float                _speed;
    /**
     * Each semaphore has one permit and acts as a mutex for one field, held only around a single
     * read or write.
     */
    private Semaphore            _latitudeSem  = new Semaphore(1);
    private Semaphore            _longitudeSem = new Semaphore(1);
    private Semaphore            _accuracySem = new Semaphore(1);
    private Semaphore            _speedSem = new Semaphore(1);

    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback            mLocationCallback;
    private LocationRequest             mLocationRequest;


    /**
     * Constructors
     */
    public LocationHelper(Context context)
    {
        _context = context;

        Log.v(TAG, "LocationHelper");
    }

    /**
     * Start Location updates
     */
    public void create()
    {
        // stop() checks this client for null, so calling stop() before create() does nothing.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(_context);

        mLocationCallback = new LocationCallback()
                {
                    @Override
                    public void onLocationAvailability(LocationAvailability locationAvailability)
                    {
                        // Only unavailability clears the flag here; availability returning does
                        // not set it, so the flag waits for the next successful result.
                        if (!locationAvailability.isLocationAvailable())
                        {
                            _isValid = false;
                        }
                    }

                    @Override
                    public void onLocationResult(LocationResult locationResult)
                    {
                        try
                        {
                            if (locationResult == null)
                            {
                                _isValid = false;
                            }
                            else
                            {
                                /* Copy all data to variables */
                                List<Location> locations = locationResult.getLocations();
                                // Each location in the batch overwrites the fields in list order,
                                // so the last entry's values remain. For an empty list the fields
                                // keep their old values, yet the flag below is still set true.
                                for (Location location : locations)
                                {
                                    setLatitude(location.getLatitude());
                                    setLongitude(location.getLongitude());
                                    setSpeed(location.getSpeed());
                                    setAccuracy(location.getAccuracy());
                                }

                                _isValid = true;
                            }
                        }
                        catch (Throwable e)
                        {
                            _isValid = false;
                        }
                    }
                };

        mLocationRequest = new LocationRequest();
                           // The interval is in milliseconds, so 1000 asks for roughly one update
                           // per second.
                           mLocationRequest.setInterval(1000);
                           mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Looper.myLooper() is the calling thread's looper, so callbacks run on the thread that
        // called create().
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
        Log.v(TAG, "requestLocationUpdates");
    }

    public void stop()
    {
        if (mFusedLocationClient != null)
        {
            // Removes the same callback instance registered in create(); the stored values and the
            // flag are left unchanged.
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            Log.v(TAG, "removeLocationUpdates");
        }
    }

    public double getLatitude()
    {
        // An uninterruptible wait means a getter always returns a value, even if its thread is
        // interrupted.
        _latitudeSem.acquireUninterruptibly();
        double _out = _latitude;
        _latitudeSem.release();
        return _out;
    }

    public double getLongitude()
    {
        _longitudeSem.acquireUninterruptibly();
        double _out = _longitude;
        _longitudeSem.release();
        return _out;
    }

    public float getAccuracy()
    {
        _accuracySem.acquireUninterruptibly();
        float _out = _accuracy;
        _accuracySem.release();
        return _out;
    }

    public float getSpeed()
    {
        _speedSem.acquireUninterruptibly();
        float _out = _speed;
        _speedSem.release();
        return _out;
    }

    private void setLatitude(double latitude)
    {
        try
        {
             // An interruptible wait: if interrupted, the catch swallows it, the new value is
             // dropped, and the previous one stays.
             _latitudeSem.acquire();
            _latitude = latitude;
             _latitudeSem.release();
        }
        catch (InterruptedException e) {}
    }

    private void setLongitude(double longitude)
    {
        try
        {
             _longitudeSem.acquire();
            _longitude = longitude;
             _longitudeSem.release();
        }
        catch (InterruptedException e) {}
    }

    private void setAccuracy(float accuracy)
    {
        try
        {
            _accuracySem.acquire();
            _accuracy = accuracy;
            _accuracySem.release();
        }
        catch (InterruptedException e) {}
    }

    private void setSpeed(float speed)
    {
        try
        {
            _speedSem.acquire();
            _speed = speed;
            _speedSem.release();
        }
        catch (InterruptedException e) {}
    }

    /**
     * True once a result has been copied without error, until unavailability, a null result or a
     * copy failure clears it.
     */
    public boolean isValid()
    {
        return _isValid;
    }
}

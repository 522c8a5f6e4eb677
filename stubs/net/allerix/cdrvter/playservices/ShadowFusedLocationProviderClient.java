/*
 * Stand-in for the fused location provider that the Google Play services app serves on a phone; the
 * app is not here. Updates are handed on to the device's GPS provider in LocationManager at the
 * request's interval and priority, on the given looper: each fix or batch reaches the callback as a
 * LocationResult, and the provider being disabled as an unavailable LocationAvailability.
 */
package net.allerix.cdrvter.playservices;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(FusedLocationProviderClient.class)
public class ShadowFusedLocationProviderClient extends ShadowGoogleApi
{
    /** The SafeParcel field of LocationAvailability that holds the location status. */
    private static final int LOCATION_STATUS_FIELD = 4;
    /** isLocationAvailable() is true only below this status. */
    private static final int LOCATION_STATUS_UNAVAILABLE = 1000;

    private LocationManager                               _locationManager;
    private final Map<LocationCallback, LocationListener> _listeners = new HashMap<>();

    @Implementation
    protected void __constructor__(Context context)
    {
        _locationManager = context.getSystemService(LocationManager.class);
    }

    @Implementation
    protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper)
    {
        LocationListener listener = new LocationListener()
                {
                    @Override
                    public void onLocationChanged(Location location)
                    {
                        onLocationChanged(Collections.singletonList(location));
                    }

                    @Override
                    public void onLocationChanged(List<Location> locations)
                    {
                        callback.onLocationResult(LocationResult.create(locations));
                    }

                    @Override
                    public void onProviderDisabled(String provider)
                    {
                        callback.onLocationAvailability(unavailable());
                    }
                };
        // Only LocationManager's GPS provider is used, and only the request's interval and
        // priority are passed on. The real fused provider also draws on network sources and
        // honours the request's other settings.
        _listeners.put(callback, listener);
        // Android's location qualities have the same values as the fused provider's priorities.
        _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                new android.location.LocationRequest.Builder(request.getInterval())
                        .setQuality(request.getPriority()).build(),
                new Handler(looper)::post, listener);
        // Here the task has always already succeeded, unlike the real client's task, which
        // completes only after Google Play services answers and can fail.
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> removeLocationUpdates(LocationCallback callback)
    {
        LocationListener listener = _listeners.remove(callback);
        if (listener != null)
        {
            _locationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    private static LocationAvailability unavailable()
    {
        Parcel parcel = Parcel.obtain();
        try
        {
            int header = SafeParcelWriter.beginObjectHeader(parcel);
            SafeParcelWriter.writeInt(parcel, LOCATION_STATUS_FIELD, LOCATION_STATUS_UNAVAILABLE);
            SafeParcelWriter.finishObjectHeader(parcel, header);
            parcel.setDataPosition(0);
            return LocationAvailability.CREATOR.createFromParcel(parcel);
        }
        finally
        {
            parcel.recycle();
        }
    }
}

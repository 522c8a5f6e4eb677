/*
 * Stand-in for the Google Play services app's side of GoogleApi, the parent of every Play services
 * client: the real constructor reaches that app at once, and the app is not here. This one connects
 * to nothing, so that a client such as FusedLocationProviderClient can be built under Robolectric.
 */
package net.allerix.cdrvter.playservices;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApi.class)
public class ShadowGoogleApi
{
    /**
     * All four arguments are dropped, whereas the real constructor keeps them.
     */
    @Implementation
    protected void __constructor__(Context context, Api<?> api, Api.ApiOptions options, GoogleApi.Settings settings)
    {
    }
}

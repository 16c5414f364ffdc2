// Stand-in for the MoPub SDK, which no registry serves: only what MopubIntegrationUtils calls.
package com.mopub.mobileads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public enum MoPubErrorCode
{
    /**
     * One code only; the SDK's enum lists many.
     */
    NO_CONNECTION;

    /**
     * The stand-in's ad request: null (loaded) when the device has an active network, else the error.
     */
    static MoPubErrorCode request(Context context)
    {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected() ? null : NO_CONNECTION;
    }
}

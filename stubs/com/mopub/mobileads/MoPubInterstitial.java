// Stand-in for the MoPub SDK's interstitial, which no registry serves: a load answers on the main
// looper as MoPubView's does; the ad is ready from a successful load until show(), which reports
// it shown and, as the stand-in closes at once, dismissed.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MoPubInterstitial
{
    public interface InterstitialAdListener
    {
        void onInterstitialLoaded(MoPubInterstitial interstitial);
        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);
        void onInterstitialShown(MoPubInterstitial interstitial);
        void onInterstitialClicked(MoPubInterstitial interstitial);
        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final Activity activity;
    private final String adUnitId;
    private InterstitialAdListener listener;
    private boolean ready;

    public MoPubInterstitial(Activity activity, String adUnitId)
    {
        this.activity = activity;
        this.adUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener)
    {
        this.listener = listener;
    }

    public void load()
    {
        // Decides from network state alone and ignores the ad unit id, where the SDK requests an
        // ad for that id.
        new Handler(Looper.getMainLooper()).post(() -> {
            MoPubErrorCode error = MoPubErrorCode.request(activity);
            ready = error == null;
            if (ready) listener.onInterstitialLoaded(this);
            else listener.onInterstitialFailed(this, error);
        });
    }

    public boolean isReady()
    {
        return ready;
    }

    public void show()
    {
        if (!ready) return;
        ready = false;
        listener.onInterstitialShown(this);
        listener.onInterstitialDismissed(this);
    }
}

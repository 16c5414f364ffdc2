// Stand-in for the MoPub SDK's banner, which no registry serves: a plain solid box whose load
// answers on the main looper, loaded with an active network and failed without one.
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout
{
    public interface BannerAdListener
    {
        void onBannerLoaded(MoPubView banner);
        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);
        void onBannerClicked(MoPubView banner);
        void onBannerExpanded(MoPubView banner);
        void onBannerCollapsed(MoPubView banner);
    }

    private String adUnitId;
    private BannerAdListener listener;

    public MoPubView(Context context)
    {
        super(context);
        setBackgroundColor(Color.DKGRAY);
    }

    public void setAdUnitId(String adUnitId)
    {
        this.adUnitId = adUnitId;
    }

    public void setBannerAdListener(BannerAdListener listener)
    {
        this.listener = listener;
    }

    public void loadAd()
    {
        // Fetches nothing and never reads the ad unit id; the SDK requests a creative for that id
        // and shows it.
        new Handler(Looper.getMainLooper()).post(() -> {
            MoPubErrorCode error = MoPubErrorCode.request(getContext());
            if (error == null) listener.onBannerLoaded(this);
            else listener.onBannerFailed(this, error);
        });
    }
}

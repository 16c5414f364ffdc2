/*
 * Wires a banner and an interstitial ad into an activity's lifecycle, keeping every object in
 * static fields shared across activities. onCreate reads the ad unit ids and banner placement from
 * manifest meta-data, then builds the banner, the interstitial and a full-screen RelativeLayout
 * holding the banner, and onStart attaches that layout to the activity's content. The interstitial
 * is only shown once a 60-second countdown has finished. onPause stops the countdown and saves the
 * show flag, and onResume restarts the countdown from the saved remaining time. onCreate must run
 * first, since onStart, loadMopubAd and showInterstitial dereference the fields it fills.
 */
package com.norreVel.AntiTerrorAssault3D;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import java.util.Timer;
import java.util.TimerTask;

public class MopubIntegrationUtils
{
    public static final String TAG = "_MOPUB_";

    public static final String MOPUB_BANNER_AD_UNIT_ID_METADATA_NAME = "com.norreVel.AntiTerrorAssault3D.standartAdUnitId";
    /**
     * Both ad unit ids must have exactly this many characters;
     * getRequiredStringMetaDataFromManifest throws for any other length.
     */
    public static final int MOPUB_AD_UNIT_ID_LENGTH = 32;
    /**
     * Built in onCreate, then loaded by loadMopubAd and placed inside customLayout.
     */
    public static MoPubView mopubView = null;

    public static final String MOPUB_INTERSTITIAL_AD_UNIT_METADATA_NAME = "com.norreVel.AntiTerrorAssault3D.interstitialAdUnitId";
    /**
     * Sets how long each countdown runs, and the remaining time is reset to it whenever a
     * countdown finishes.
     */
    private static final int INTERSTITIAL_COOLDOWN = 60000; //in milliseconds
    /**
     * Delay before a failed interstitial load is retried once by interstitialAdListener.
     */
    private static final int MOPUB_INTERSTITIAL_FAILLOAD_REFRESH_RATE = 10000; //in milliseconds
    public static MoPubInterstitial mopubInterstitial = null;

    private static CountDownTimer interstitialCanShowTimer;
    /**
     * Remaining cooldown, refreshed by each onTick so onResume can continue where onPause stopped;
     * for example, pausing with 42000 left makes the next onResume start a 42-second countdown.
     */
    private static long interstitialCanShowTimerMillisUntilFinished = INTERSTITIAL_COOLDOWN;   //in milliseconds
    /**
     * Becomes true only when a countdown finishes; showInterstitial clears it on a show and
     * onPause clears it, so each finished countdown allows at most one interstitial.
     */
    private static boolean interstitialCanShow;
    /**
     * Keeps the show flag across a pause, because onPause forces the live flag to false.
     */
    private static boolean interstitialCanShowMemory;

    /**
     * Integer meta-data codes -1, 0 and 1 select the placement; a missing horizontal entry
     * defaults to 0 (center) and a missing vertical entry to 1 (bottom).
     */
    public static final String H_POSITION = "com.norreVel.AntiTerrorAssault3D.hPosition";
    public static final String V_POSITION = "com.norreVel.AntiTerrorAssault3D.vPosition";
    public static CustomLayout customLayout = null;

    /**
     * Each piece is created while its static field is null or was built for another activity, so
     * later calls with the same activity reuse the objects and a recreated one, e.g. after a
     * rotation, gets its own instead of holding on to the destroyed one.
     */
    public static void onCreate(Activity activity)
    {
        // Stays false on the very first call because mopubView is still null, so the null checks
        // below decide that case.
        boolean newActivity = mopubView != null && mopubView.getContext() != activity;
        //<editor-fold desc="Mopub Banner Config">
        if (mopubView == null || newActivity)
        {
            // Throws when the id is missing, empty or of the wrong length, so onCreate stops
            // before any ad object is built.
            String mopubAdUnitId = getRequiredStringMetaDataFromManifest(activity, MOPUB_BANNER_AD_UNIT_ID_METADATA_NAME, MOPUB_AD_UNIT_ID_LENGTH);
            Log.i(TAG, "Mopub Banner AdUnitId: " + mopubAdUnitId);

            mopubView = new MoPubView(activity);
            // RelativeLayout params are required because CustomLayout.addView casts to them;
            // 320x50 dips at density 2.0 give 640x100 pixels.
            mopubView.setLayoutParams(new RelativeLayout.LayoutParams(dipsToIntPixels(320, activity), dipsToIntPixels(50, activity)));
            mopubView.setAdUnitId(mopubAdUnitId);
            mopubView.setBannerAdListener(bannerAdListener);

            loadMopubAd();
        }
        //</editor-fold>

        //<editor-fold desc="Mopub Interstitial Config">
        if (mopubInterstitial == null || newActivity)
        {
            String mopubAdUnitId = getRequiredStringMetaDataFromManifest(activity, MOPUB_INTERSTITIAL_AD_UNIT_METADATA_NAME, MOPUB_AD_UNIT_ID_LENGTH);
            Log.i(TAG, "Mopub Interstitial AdUnitId: " + mopubAdUnitId);

            mopubInterstitial = new MoPubInterstitial(activity, mopubAdUnitId);
            mopubInterstitial.setInterstitialAdListener(interstitialAdListener);

            loadMopubInterstitialAd();
        }
        //</editor-fold>

        //<editor-fold desc="Custom Layout">
        if (customLayout == null || newActivity)
        {
            // Rebuilt for a new activity together with the banner, so the fresh banner goes into a
            // layout owned by that activity.
            customLayout = new CustomLayout(activity);

            // With no manifest entries, vertical code 1 maps to BOTTOM and horizontal code 0 to
            // CENTER, giving a bottom-centered banner.
            CustomLayout.VPosition vPosition = CustomLayout.VPosition.detectPosition(getIntMetaDataFromManifest(activity, V_POSITION, 1));
            CustomLayout.HPosition hPosition = CustomLayout.HPosition.detectPosition(getIntMetaDataFromManifest(activity, H_POSITION, 0));
            customLayout.addView(mopubView, hPosition, vPosition);
        }
        //</editor-fold>
    }

    public static void onStart(Activity activity)
    {
        // A view can have only one parent, so the layout is detached from any earlier content
        // first; adding a view that still has a parent throws IllegalStateException.
        removeFromParent(customLayout);
        // The MATCH_PARENT params returned here make the banner's alignment rules relative to the
        // whole content area.
        activity.addContentView(customLayout, customLayout.generateDefaultLayoutParams());
    }

    public static void onResume(Activity activity)
    {
        interstitialCanShow = interstitialCanShowMemory;
        // When the flag is still false, the countdown resumes from the remaining time; a fresh
        // countdown after a finished one starts from the full 60000 because onFinish reset it.
        if (!interstitialCanShow) startInterstitialCanShowTimer(interstitialCanShowTimerMillisUntilFinished);
        // Shows nothing unless the cooldown is over and an ad has loaded.
        showInterstitial();
    }

    public static void onPause(Activity activity)
    {
        // The remaining time keeps its last ticked value, so the countdown can resume from it
        // later.
        stopInterstitialCanShowTimer();
        interstitialCanShowMemory = interstitialCanShow;
        // Stops showInterstitial from showing anything while the activity is paused.
        interstitialCanShow = false;
    }

    //<editor-fold desc="Mopub Methods">
    public static MoPubView.BannerAdListener bannerAdListener = new MoPubView.BannerAdListener() {

        @Override
        public void onBannerLoaded(MoPubView banner) {
            Log.d(TAG, "onBannerLoaded");
        }

        @Override
        public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
            Log.w(TAG, "onBannerFailed");
        }

        @Override
        public void onBannerClicked(MoPubView banner) {
            Log.d(TAG, "onBannerClicked");
        }

        @Override
        public void onBannerExpanded(MoPubView banner) {
            Log.d(TAG, "onBannerExpanded");
        }

        @Override
        public void onBannerCollapsed(MoPubView banner) {
            Log.d(TAG, "onBannerCollapsed");
        }
    };

    /**
     * A failed load schedules a single delayed retry, and a dismissal loads the next ad so one is
     * ready when the following cooldown ends.
     */
    public static MoPubInterstitial.InterstitialAdListener interstitialAdListener = new MoPubInterstitial.InterstitialAdListener()
    {
        // Non-null while a retry is pending, so further failures in that window schedule no extra
        // retry.
        private Timer interstitialReloadTimer;

        @Override
        public void onInterstitialLoaded(MoPubInterstitial mInterstitial) {
            Log.d(TAG, "onInterstitialLoaded");
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial mInterstitial, MoPubErrorCode errorCode)
        {
            Log.w(TAG, "onInterstitialFailed");
            if (interstitialReloadTimer == null)
            {
                interstitialReloadTimer = new Timer("interstitialReloadTimer");
                TimerTask task = new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        // The Timer task runs on the Timer's own thread, so the load is posted to
                        // the main thread's looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                loadMopubInterstitialAd();
                            }
                        });
                        // Its only task has run, so the Timer's thread is ended.
                        interstitialReloadTimer.cancel();
                        interstitialReloadTimer = null;
                    }
                };
                // Fires once, 10000 ms after the failure.
                interstitialReloadTimer.schedule(task, MOPUB_INTERSTITIAL_FAILLOAD_REFRESH_RATE);
            }
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial mInterstitial) {
            Log.d(TAG, "onInterstitialShown");
        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial mInterstitial) {
            Log.d(TAG, "onInterstitialClicked");
        }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial mInterstitial) {
            Log.d(TAG, "onInterstitialDismissed");
            // Starts loading the next ad straight after one is closed.
            loadMopubInterstitialAd();
        }
    };

    public static void loadMopubAd()
    {
        Log.d(TAG, "loadMopubAd");
        // Needs onCreate to have created mopubView first.
        mopubView.loadAd();
    }

    public static void loadMopubInterstitialAd()
    {
        Log.d(TAG, "loadMopubInterstitialAd");
        mopubInterstitial.load();
    }

    /**
     * Shows only when the cooldown has passed and the ad reports ready; otherwise it just logs,
     * and the flag stays set so a later call can still show.
     */
    public static void showInterstitial()
    {
        Log.d(TAG, "Attempt to show interstitial");
        if (interstitialCanShow)
        {
            if (!mopubInterstitial.isReady())
            {
                Log.d(TAG, "Interstitial isn't ready");
            }
            else
            {
                // Cleared before showing so the same cooldown can't produce a second show.
                interstitialCanShow = false;
                Log.d(TAG, "Show interstitial");
                mopubInterstitial.show();
            }
        }
        else
        {
            // Integer division truncates, so 42999 ms left is logged as 42 seconds; while paused
            // this is the last ticked value.
            Log.d(TAG, "Can't show interstitial, try after " + (interstitialCanShowTimerMillisUntilFinished / 1000) + " seconds");
        }
    }

    private static void startInterstitialCanShowTimer(long millisInFuture)
    {
        Log.d(TAG, "Interstitial can show after " + (millisInFuture / 1000) + " seconds");
        // Cancels any running countdown so only one timer writes the shared fields.
        stopInterstitialCanShowTimer();

        // Ticks every 1000 ms, so the saved remaining time is at most about a second stale when
        // the timer is cancelled.
        interstitialCanShowTimer = new CountDownTimer(millisInFuture, 1000)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                interstitialCanShowTimerMillisUntilFinished = millisUntilFinished;
            }

            @Override
            public void onFinish()
            {
                Log.i(TAG, "Interstitial can show");
                interstitialCanShow = true;                                         //interstitial available now
                interstitialCanShowTimerMillisUntilFinished = INTERSTITIAL_COOLDOWN;//set ads cooldown in case want show ad at now moment
                interstitialCanShowTimer = null;                                    //mark ads timer as finished
            }
        };

        interstitialCanShowTimer.start();
    }

    private static void stopInterstitialCanShowTimer()
    {
        // The field is left set after cancelling; startInterstitialCanShowTimer replaces it with a
        // new timer.
        if (interstitialCanShowTimer != null)
        {
            interstitialCanShowTimer.cancel();
        }
    }
    //</editor-fold>

    //<editor-fold desc="Utils">

    //<editor-fold desc="Position Enums">
    public static class CustomLayout extends RelativeLayout
    {
        public CustomLayout(Activity a)
        {
            super(a);
        }

        /**
         * Adds alignment rules to the child's existing params object, so they need to be
         * RelativeLayout.LayoutParams, and calling this twice on one child accumulates rules.
         */
        public void addView(View child, HPosition hPosition, VPosition vPosition)
        {
            RelativeLayout.LayoutParams layoutParams = ((RelativeLayout.LayoutParams)child.getLayoutParams());

            //horizontal set
            switch (hPosition)
            {
                case LEFT:     layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);    break;
                case CENTER:   layoutParams.addRule(CENTER_HORIZONTAL);                   break;
                case RIGHT:    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);   break;
            }

            //vertical set
            switch (vPosition)
            {
                case TOP:     layoutParams.addRule(ALIGN_PARENT_TOP);        break;
                case CENTER:  layoutParams.addRule(CENTER_VERTICAL);         break;
                case BOTTOM:  layoutParams.addRule(ALIGN_PARENT_BOTTOM);     break;
            }

            super.addView(child, layoutParams);
        }

        public void addView(View child)
        {
            // Overrides the one-argument ViewGroup.addView so plain adds land bottom-center.
            addView(child, HPosition.CENTER, VPosition.BOTTOM);
        }

        @Override
        public ViewGroup.LayoutParams generateDefaultLayoutParams()
        {
            // Fills the parent in both directions; onStart uses this when attaching the layout to
            // the activity content.
            return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        /**
         * toString returns the same lowercase words that detectPosition(String) accepts.
         */
        public static enum VPosition
        {
            TOP("top"),
            CENTER("center"),
            BOTTOM("bottom");

            private String value;

            VPosition(String value)
            {
                this.value = value;
            }

            @Override
            public String toString()
            {
                return value;
            }

            /**
             * Any unknown word maps to BOTTOM; a null string throws NullPointerException from the
             * string switch.
             */
            public static VPosition detectPosition(String string)
            {
                VPosition position;
                switch (string)
                {
                    case "top":     position = TOP;          break;
                    case "center":  position = CENTER;       break;
                    case "bottom":  //fall through
                    default:        position = BOTTOM;       break;
                }

                return position;
            }

            /**
             * -1 maps to TOP and 0 to CENTER; every other value, such as 1 or 5, maps to BOTTOM.
             */
            public static VPosition detectPosition(int integer)
            {
                VPosition position;
                switch (integer)
                {
                    case 1:   //fall through
                    default:  position = BOTTOM;       break;
                    case 0:   position = CENTER;       break;
                    case -1:  position = TOP;          break;
                }

                return position;
            }
        }

        public static enum HPosition
        {
            LEFT("left"),
            CENTER("center"),
            RIGHT("right");

            private String value;

            HPosition(String value)
            {
                this.value = value;
            }

            @Override
            public String toString()
            {
                return value;
            }

            /**
             * "left" and "right" map to their sides; any other word maps to CENTER.
             */
            public static HPosition detectPosition(String string)
            {
                HPosition position;
                switch (string)
                {
                    case "left":   position = LEFT;          break;
                    case "center": //fall through
                    default:       position = CENTER;        break;
                    case "right":  position = RIGHT;         break;
                }

                return position;
            }

            /**
             * -1 maps to LEFT and 1 to RIGHT; every other value maps to CENTER.
             */
            public static HPosition detectPosition(int integer)
            {
                HPosition position;
                switch (integer)
                {
                    default:
                    case 0:    position = CENTER;         break;
                    case -1:   position = LEFT;           break;
                    case 1:    position = RIGHT;          break;
                }

                return position;
            }
        }
    }
    //</editor-fold>

    /**
     * Get density from current context
     * @param context   required current application context
     * @return          density
     */
    private static float getDensity(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.density;
    }

    /**
     * For example, 320 dips at density 1.5 give 480.0 pixels.
     */
    public static float dipsToFloatPixels(float dips, Context context)
    {
        return dips * getDensity(context);
    }

    /**
     * Converts a non-exact number of dips to an exact number of pixels, according to the Resources device density.
     */
    public static int dipsToIntPixels(final float dips, final Context context)
    {
        // The cast truncates, so adding 0.5 rounds to nearest: 50 dips at density 0.75 give 37.5,
        // then 38.0, then 38.
        return (int) (dipsToFloatPixels(dips, context) + 0.5f);
    }

    public static void removeFromParent(View view)
    {
        // Does nothing for a null view or one with no ViewGroup parent.
        if (view != null && view.getParent() != null && view.getParent() instanceof ViewGroup)
        {
            ((ViewGroup)view.getParent()).removeView(view);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Meta data extractor">
    public static int getIntMetaDataFromManifest(Context c, String metaDataName, int defaultValue)
    {
        int result = defaultValue;
        PackageManager pm = c.getPackageManager();
        if (pm != null)
        {
            try
            {
                ApplicationInfo ai = pm.getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;
                if (bundle != null)
                {
                    result = bundle.getInt(metaDataName, defaultValue);
                }
            }
            catch (Exception e) {}
        }
        return result;
    }

    /**
     * Returns the value only after it passes three checks in order: not null, not empty, exact
     * length; for example, a 31-character id throws IllegalArgumentException when 32 is required.
     */
    public static String getRequiredStringMetaDataFromManifest(Context context, String metaDataName, int required_length)
    {
        String metadata;
        try
        {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle b = ai.metaData;
            // Only NameNotFoundException is caught below, so a missing meta-data bundle throws
            // NullPointerException here.
            metadata = b.getString(metaDataName);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, "Metadata doesn't exist. Check your manifest for contains metadata with name = " + metaDataName);
            throw new IllegalStateException("Check your manifest for contains metadata with name = " + metaDataName);
        }

        if (metadata == null)
        {
            Log.e(TAG, "Metadata = null!!! Check your manifest for contains metadata with name = " + metaDataName);
            throw new NullPointerException("Metadata = null!!! Check your manifest for contains metadata with name = " + metaDataName);
        }
        else if (metadata.equals(""))
        {
            Log.e(TAG, "metadata value with name " + metaDataName + " is empty, check your android manifest");
            throw new IllegalArgumentException("metadata value with name " + metaDataName + " is empty, check your android manifest");
        }
        else if (metadata.length() != required_length)
        {
            Log.e(TAG, "metadata value with name " + metaDataName + " has incorrect length, check your android manifest");
            throw new IllegalArgumentException("metadata value with name " + metaDataName + " has incorrect length, check your android manifest");
        }

        return metadata;
    }
    //</editor-fold>
}

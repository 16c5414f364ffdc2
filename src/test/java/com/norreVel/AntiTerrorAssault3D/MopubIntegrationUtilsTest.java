/*
 * Robolectric tests that launch the manifest's launcher activity and check how
 * MopubIntegrationUtils lays out the banner, validates the ad unit ids in manifest metadata, and
 * gates the interstitial behind a cooldown. Each test starts from reset static fields, drives the
 * activity through its lifecycle and moves the paused main looper's clock with idle. Ad loads
 * answer by posting to the main looper, loaded with an active network and failed without, so tests
 * toggle connectivity through the ConnectivityManager shadow. Results are read from the banner's
 * layout rules and from counts of messages logged under the utility's tag.
 */
package com.norreVel.AntiTerrorAssault3D;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mopub.mobileads.MoPubView;
import com.norreVel.AntiTerrorAssault3D.MopubIntegrationUtils.CustomLayout;
import com.norreVel.AntiTerrorAssault3D.MopubIntegrationUtils.CustomLayout.HPosition;
import com.norreVel.AntiTerrorAssault3D.MopubIntegrationUtils.CustomLayout.VPosition;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MopubIntegrationUtilsTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    /** The app's static state outlives a test in Robolectric's sandbox: start each from a fresh app. */
    @Before
    public void freshApp() throws Exception
    {
        // Nulling the banner, interstitial and layout keeps anything tied to an earlier test's
        // activity out of the next launch.
        MopubIntegrationUtils.mopubView = null;
        MopubIntegrationUtils.mopubInterstitial = null;
        MopubIntegrationUtils.customLayout = null;
        setStatic("interstitialCanShowTimer", null);
        // 60000 ms is the full cooldown; the interstitial test's waits of 30 s before pausing and
        // 28 s plus 4 s after resuming are measured against it.
        setStatic("interstitialCanShowTimerMillisUntilFinished", 60000L);
        setStatic("interstitialCanShow", false);
        setStatic("interstitialCanShowMemory", false);
    }

    private static void setStatic(String name, Object value) throws Exception
    {
        Field field = MopubIntegrationUtils.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the manifest's launcher activity through create, start and resume, as a user does. */
    private ActivityController<? extends Activity> launch() throws Exception
    {
        // The class comes from the package's launch intent, so the test follows whichever activity
        // the manifest marks as launcher.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
        // Ad loads post their answers to the main looper, so running the tasks due now logs the
        // loaded or failed callbacks before launch returns.
        idle(Duration.ZERO);
        return controller;
    }

    private static void idle(Duration duration)
    {
        // Moves the main looper's clock forward by the duration and runs every task that falls due
        // on the way, delayed posts included.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static long logged(String message)
    {
        // Counts exact matches among everything logged under the tag so far, so each assertion
        // sees a running total that includes earlier calls.
        return ShadowLog.getLogsForTag(MopubIntegrationUtils.TAG).stream().filter(l -> l.msg.equals(message)).count();
    }

    private Bundle manifestMetaData() throws Exception
    {
        // The live bundle held by the shadow package manager, so removing or replacing keys here
        // changes what the next launch reads.
        return shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData;
    }

    private static RelativeLayout.LayoutParams bannerParams()
    {
        return (RelativeLayout.LayoutParams) MopubIntegrationUtils.mopubView.getLayoutParams();
    }

    @Test
    public void launcherActivityShowsTheBannerPlacedByTheManifestAndReattachesOnTheNextStart() throws Exception
    {
        ActivityController<? extends Activity> controller = launch();
        Activity first = controller.get();
        MoPubView banner = MopubIntegrationUtils.mopubView;
        ViewGroup content = first.findViewById(android.R.id.content);
        assertSame(content, MopubIntegrationUtils.customLayout.getParent());
        assertSame(MopubIntegrationUtils.customLayout, banner.getParent());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, MopubIntegrationUtils.customLayout.getLayoutParams().height);
        // Expected sizes go through the same converter, so the 320 by 50 dp check holds at
        // whatever density the test runs.
        assertEquals(MopubIntegrationUtils.dipsToIntPixels(320, first), bannerParams().width);
        assertEquals(MopubIntegrationUtils.dipsToIntPixels(50, first), bannerParams().height);
        // The manifest says hPosition 0 (CENTER) and vPosition -1 (TOP).
        assertEquals(RelativeLayout.TRUE, bannerParams().getRule(RelativeLayout.CENTER_HORIZONTAL));
        assertEquals(RelativeLayout.TRUE, bannerParams().getRule(RelativeLayout.ALIGN_PARENT_TOP));
        assertEquals(0, bannerParams().getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        assertEquals(1, logged("Mopub Banner AdUnitId: testBannerAdUnitId00000000000000"));
        assertEquals(1, logged("onBannerLoaded"));
        assertEquals(1, logged("onInterstitialLoaded"));

        // A restart keeps the activity: the same banner must be back under the content view, and
        // loadMopubAd must not be logged a second time.
        controller.pause().stop().restart().resume();
        assertSame(banner, MopubIntegrationUtils.mopubView);
        assertSame(content, MopubIntegrationUtils.customLayout.getParent());
        assertEquals(1, logged("loadMopubAd"));

        // A rotation recreates the activity: the new one gets its own banner, interstitial and layout.
        Activity second = controller.recreate().get();
        assertSame(second, MopubIntegrationUtils.mopubView.getContext());
        assertSame(second.findViewById(android.R.id.content), MopubIntegrationUtils.customLayout.getParent());
        // Two interstitial id logs, one per activity instance, show the recreated activity set up
        // its own interstitial.
        assertEquals(2, logged("Mopub Interstitial AdUnitId: testInterstitialAdUnitId00000000"));
    }

    @Test
    public void adUnitIdsThatAreMissingEmptyOrNotThirtyTwoCharactersFailStartUp() throws Exception
    {
        // The three cases share one bundle and run in order, each edit keeping the earlier ones,
        // so each launch fails on the next check.
        Bundle metaData = manifestMetaData();
        metaData.remove(MopubIntegrationUtils.MOPUB_BANNER_AD_UNIT_ID_METADATA_NAME);
        assertStartFails(NullPointerException.class, "Metadata = null!!! Check your manifest for contains metadata with name = com.norreVel.AntiTerrorAssault3D.standartAdUnitId");

        // This banner id has 32 characters, so start-up passes it and fails on the empty
        // interstitial id instead.
        metaData.putString(MopubIntegrationUtils.MOPUB_BANNER_AD_UNIT_ID_METADATA_NAME, "testBannerAdUnitId00000000000000");
        metaData.putString(MopubIntegrationUtils.MOPUB_INTERSTITIAL_AD_UNIT_METADATA_NAME, "");
        assertStartFails(IllegalArgumentException.class, "metadata value with name com.norreVel.AntiTerrorAssault3D.interstitialAdUnitId is empty, check your android manifest");

        // 31 characters, one short of 32, so the length check fails.
        metaData.putString(MopubIntegrationUtils.MOPUB_INTERSTITIAL_AD_UNIT_METADATA_NAME, "testInterstitialAdUnitId0000000");
        assertStartFails(IllegalArgumentException.class, "metadata value with name com.norreVel.AntiTerrorAssault3D.interstitialAdUnitId has incorrect length, check your android manifest");
    }

    private void assertStartFails(Class<? extends Exception> type, String message)
    {
        // The failure may come wrapped by Robolectric's activity controller, hence the search down
        // the cause chain for the expected type.
        Exception thrown = assertThrows(Exception.class, this::launch);
        Throwable cause = thrown;
        while (!type.isInstance(cause) && cause.getCause() != null) cause = cause.getCause();
        // If no cause in the chain matched, the outer exception's text becomes the failure
        // message.
        assertTrue(thrown.toString(), type.isInstance(cause));
        assertEquals(message, cause.getMessage());
        assertEquals(1, logged(message));
    }

    @Test
    public void absentPositionsPlaceTheBannerAtCentreBottom() throws Exception
    {
        manifestMetaData().remove(MopubIntegrationUtils.H_POSITION);
        manifestMetaData().remove(MopubIntegrationUtils.V_POSITION);
        launch();
        assertEquals(RelativeLayout.TRUE, bannerParams().getRule(RelativeLayout.CENTER_HORIZONTAL));
        assertEquals(RelativeLayout.TRUE, bannerParams().getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
    }

    @Test
    public void interstitialShowsOncePerCooldownThatAPauseKeepsAndLoadsTheNextWhenDismissed() throws Exception
    {
        // The 60 s cooldown begins at launch; 30 s of it pass before the pause.
        ActivityController<? extends Activity> controller = launch();
        idle(Duration.ofSeconds(30));
        controller.pause();
        // The 300 s spent paused do not count, so 30 s remain after resume.
        idle(Duration.ofSeconds(300));
        controller.resume();
        // 28 s after resume make 58 of 60, so this call must show nothing.
        idle(Duration.ofSeconds(28));
        MopubIntegrationUtils.showInterstitial();
        assertEquals(0, logged("onInterstitialShown"));

        // 4 more seconds make 62, past the cooldown: the first call shows the ad and the second
        // adds no further showing.
        idle(Duration.ofSeconds(4));
        MopubIntegrationUtils.showInterstitial();
        MopubIntegrationUtils.showInterstitial();
        assertEquals(1, logged("onInterstitialShown"));
        // Two loads: the one at launch and one started when the shown ad was dismissed.
        assertEquals(2, logged("loadMopubInterstitialAd"));
        idle(Duration.ZERO);
        assertTrue(MopubIntegrationUtils.mopubInterstitial.isReady());

        // A new resume starts a new full cooldown.
        controller.pause().resume();
        // 58 s into a fresh 60 s cooldown the call is still blocked; 3 more seconds give 61 and
        // the ad shows.
        idle(Duration.ofSeconds(58));
        MopubIntegrationUtils.showInterstitial();
        assertEquals(1, logged("onInterstitialShown"));
        idle(Duration.ofSeconds(3));
        MopubIntegrationUtils.showInterstitial();
        assertEquals(2, logged("onInterstitialShown"));
    }

    @Test
    public void failedLoadIsRetriedOnceAfterTenSecondsAndTheAdShowsWhenReady() throws Exception
    {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network every load answers with a failure once the looper runs.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Wall-clock time, since the retry is awaited with Thread.sleep rather than by moving the
        // looper clock.
        long failedAt = System.nanoTime();
        ActivityController<? extends Activity> controller = launch();
        // This load plus the one at launch give the two failures counted after idling.
        MopubIntegrationUtils.loadMopubInterstitialAd();
        idle(Duration.ZERO);
        assertEquals(2, logged("onInterstitialFailed"));

        // 60 s of looper time end the cooldown, yet nothing is loaded, so showing only logs that
        // it isn't ready.
        idle(Duration.ofSeconds(60));
        MopubIntegrationUtils.showInterstitial();
        assertEquals(1, logged("Interstitial isn't ready"));
        assertEquals(0, logged("onInterstitialShown"));
        // The cooldown is over, so a pause and resume keep the permission.
        controller.pause().resume();
        // Resuming tried to show again and again found nothing ready.
        assertEquals(2, logged("Interstitial isn't ready"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Polls for up to 30 real seconds, idling after each sleep so any task posted to the main
        // looper by then runs.
        while (logged("loadMopubInterstitialAd") < 3 && System.nanoTime() - failedAt < 30_000_000_000L)
        {
            Thread.sleep(50);
            idle(Duration.ZERO);
        }
        // The third load must come no sooner than 10 s after the failures began.
        assertTrue(System.nanoTime() - failedAt >= 10_000_000_000L);
        // A further second shows no extra retry follows: loads stay at three, with one success.
        Thread.sleep(1000);
        idle(Duration.ZERO);
        assertEquals(3, logged("loadMopubInterstitialAd"));
        assertEquals(1, logged("onInterstitialLoaded"));

        // The permission kept through the resume lets the now-ready ad show at once.
        MopubIntegrationUtils.showInterstitial();
        assertEquals(1, logged("onInterstitialShown"));
    }

    @Test
    public void positionsComeFromTextAndIntsWithUnknownValuesAtCentreBottom()
    {
        // Text maps by name; an unknown word such as middle gives CENTER horizontally but BOTTOM
        // vertically.
        assertEquals(HPosition.LEFT, HPosition.detectPosition("left"));
        assertEquals(HPosition.RIGHT, HPosition.detectPosition("right"));
        assertEquals(HPosition.CENTER, HPosition.detectPosition("center"));
        assertEquals(HPosition.CENTER, HPosition.detectPosition("middle"));
        assertEquals(VPosition.TOP, VPosition.detectPosition("top"));
        assertEquals(VPosition.CENTER, VPosition.detectPosition("center"));
        assertEquals(VPosition.BOTTOM, VPosition.detectPosition("bottom"));
        assertEquals(VPosition.BOTTOM, VPosition.detectPosition("middle"));

        // Ints map -1 to left or top, 0 to centre and 1 to right or bottom; an unknown 7 falls
        // back as unknown text does.
        assertEquals(HPosition.LEFT, HPosition.detectPosition(-1));
        assertEquals(HPosition.CENTER, HPosition.detectPosition(0));
        assertEquals(HPosition.RIGHT, HPosition.detectPosition(1));
        assertEquals(HPosition.CENTER, HPosition.detectPosition(7));
        assertEquals(VPosition.TOP, VPosition.detectPosition(-1));
        assertEquals(VPosition.CENTER, VPosition.detectPosition(0));
        assertEquals(VPosition.BOTTOM, VPosition.detectPosition(1));
        assertEquals(VPosition.BOTTOM, VPosition.detectPosition(7));
    }

    @Test
    public void customLayoutSetsTheRulesOfItsPositions()
    {
        CustomLayout layout = new CustomLayout(Robolectric.buildActivity(Activity.class).get());
        // Null positions use the plain addView, which must apply the centre-bottom default.
        assertRules(layout, null, null, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_BOTTOM);
        assertRules(layout, HPosition.LEFT, VPosition.CENTER, RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.CENTER_VERTICAL);
        assertRules(layout, HPosition.RIGHT, VPosition.TOP, RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_TOP);
    }

    /** Adds a child, by plain addView where h is null, and checks that it has exactly the two rules. */
    private void assertRules(CustomLayout layout, HPosition h, VPosition v, int hRule, int vRule)
    {
        View child = new View(context);
        // Params start with no rules, so any rule found afterwards was set by the layout.
        child.setLayoutParams(new RelativeLayout.LayoutParams(10, 10));
        if (h == null) layout.addView(child);
        else layout.addView(child, h, v);
        int[] rules = ((RelativeLayout.LayoutParams) child.getLayoutParams()).getRules();
        // TRUE at the two verb indices and zero elsewhere, so any extra rule also fails the
        // comparison.
        int[] expected = new int[rules.length];
        expected[hRule] = expected[vRule] = RelativeLayout.TRUE;
        assertArrayEquals(expected, rules);
        assertSame(layout, child.getParent());
    }

    @Test
    @Config(qualifiers = "420dpi")
    public void dipsRoundToTheNearestPixel()
    {
        // 420 dpi is a density of 2.625: 50 dp gives 131.25 px, rounded to 131, and 1 dp gives
        // 2.625, rounded up to 3 rather than cut to 2.
        assertEquals(131.25f, MopubIntegrationUtils.dipsToFloatPixels(50, context), 0.001f);
        assertEquals(131, MopubIntegrationUtils.dipsToIntPixels(50, context));
        assertEquals(3, MopubIntegrationUtils.dipsToIntPixels(1, context));
    }
}

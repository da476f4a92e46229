/*
 * Shared base for the plug-in's Robolectric tests. Each test starts with an empty ad queue, a
 * fresh activity passed to NativeAdsManager.SetUp and a cleared UnityPlayer log, so events()
 * returns only what that test caused. The helpers queue stub ads, run the main looper, build the
 * activity the plug-in started and click views.
 */
package com.lanralor.joyboynative;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.nativead.NativeAd;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Plays the Unity game: sets up with a fresh activity and reads what reached Unity. */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityTestBase {
    /**
     * For example, paid("u1") yields {"adUnitId":"u1","revenue":1500}, the same 1500 that queue
     * gives each ad.
     */
    static final String PAID = "{\"adUnitId\":\"%s\",\"revenue\":1500}";
    Activity activity;

    @Before
    public void setUpUnity() {
        AdLoader.clearQueuedAds();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        NativeAdsManager.SetUp(activity, "Game", "OnSetUp");
        idle();
        // SetUp's own message is flushed first and then cleared, so OnSetUp never shows up in a
        // test's events().
        UnityPlayer.clearMessages();
    }

    @After
    public void closePopups() {
        // This runs after every test, including a failed one, so an open banner or collapse does
        // not carry into the next test.
        NativeAdsManager.HideNativeBanner("");
        NativeAdsManager.HideNativeCollapse("");
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(int seconds) {
        // Unlike idle(), this advances the clock and runs the timed tasks that fall due within the
        // given span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Queues an ad for the unit, as the ad server would serve it. */
    static void queue(String adUnitId, String headline) {
        AdLoader.queueAd(adUnitId, new NativeAd(headline, "Body", "Install",
                new ColorDrawable(Color.RED), new MediaContent(new ColorDrawable(Color.BLUE)), 1500));
    }

    /** Events Unity received since the last clear, as "Method message". */
    static List<String> events() {
        List<String> out = new ArrayList<>();
        for (String[] m : UnityPlayer.getMessages()) out.add(m[1] + " " + m[2]);
        return out;
    }

    static String paid(String adUnitId) {
        return String.format(PAID, adUnitId);
    }

    /** Plays Android's part: starts the activity the plug-in asked for. */
    <T extends Activity> T started(Class<T> cls) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // This fails if the plug-in started some other activity first; if nothing was started, the
        // intent is null and the next call throws.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T shown = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return shown;
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        // The idle lets work posted by the click report its result before the caller reads
        // events().
        idle();
    }

    static int visibility(View root, int id) {
        // The result is VISIBLE, INVISIBLE or GONE; it throws if the id is not under root.
        return root.findViewById(id).getVisibility();
    }
}

/*
 * Checks how MainActivity wires the TV side: the page it loads, how remote keys become script
 * calls, its pause and destroy hooks, and the settings and exit calls on the bridge. Each test
 * gets a freshly set-up activity and reads the WebView's shadow for the last URL loaded and the
 * last script evaluated. Key assertions therefore see only the most recent script, and a key that
 * evaluates nothing leaves the earlier one in place.
 */
package org.solrono.partyboxtv;

import static android.view.KeyEvent.ACTION_DOWN;
import static android.view.KeyEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import buzzer.JsBridge;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so tests can drive the lifecycle beyond setup, as the pause and destroy test does.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ShadowWebView web;
    JsBridge tv;

    @Before public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = shadowOf(activity.webView);
        tv = (JsBridge) web.getJavascriptInterface("TV");
    }

    @Test public void launchLoadsGamePageWithBridge() {
        assertEquals("file:///android_asset/game.html", web.getLastLoadedUrl());
        assertTrue(tv != null && activity.webView.getSettings().getJavaScriptEnabled());
    }

    @Test public void remoteKeysReachPageOnceAndDpadStaysWithIt() {
        var red = "window.tvKey&&window.tvKey('a0')";
        // The red key is reported as handled and becomes the page call with "a0".
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED)));
        assertEquals(red, web.getLastEvaluatedJavascript());
        // The play/pause key-down here has repeat count 1. Neither it, the back key-up nor D-pad
        // center changes the last script, and the back key-up is still reported as handled.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 1));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(ACTION_UP, KeyEvent.KEYCODE_BACK)));
        activity.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(red, web.getLastEvaluatedJavascript());
    }

    @Test public void pauseTellsPageAndDestroyStopsHost() {
        tv.buzzerStart("en");
        var listener = activity.session.serverSocket;
        // Pausing tells the page through tvPause, and destroying the activity closes the buzzer
        // listener.
        controller.pause();
        assertEquals("window.tvPause&&window.tvPause()", web.getLastEvaluatedJavascript());
        controller.stop().destroy();
        assertTrue(listener.isClosed());
    }

    @Test public void settingsPersistInPreferences() {
        tv.set("k", "v");
        assertEquals("v", tv.get("k"));
        assertEquals("v", activity.getSharedPreferences("partybox", 0).getString("k", null));
        // A key that was never set reads as an empty string, not null.
        assertEquals("", tv.get("missing"));
        assertEquals(Locale.getDefault().getLanguage(), tv.lang());
    }

    @Test public void exitFinishesOnMainThreadAndAdIsNoOp() {
        tv.showAd();
        assertFalse(activity.isFinishing());
        // exit posts the finish to the main looper, so the activity is finishing only after the
        // looper idles.
        tv.exit();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}

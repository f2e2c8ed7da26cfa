package org.solrono.partyboxtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import buzzer.JsBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void launchLoadsGamePageWithBridge() {
        var activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        var web = shadowOf(activity.webView);
        assertEquals("file:///android_asset/game.html", web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("TV") instanceof JsBridge);
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
    }
}

package us.sysanor.dreamsscorer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void opensTheScorer() {
        WebView w = Robolectric.buildActivity(MainActivity.class).setup().get().web;
        assertEquals(MainActivity.START, shadowOf(w).getLastLoadedUrl());
        assertTrue(w.getSettings().getUserAgentString().endsWith("DreamsScorerApp/1.99.10"));
        assertNotNull(shadowOf(w).getJavascriptInterface("DreamsTTS"));
        assertNotNull(shadowOf(w).getJavascriptInterface("DreamsRemote"));
    }
}

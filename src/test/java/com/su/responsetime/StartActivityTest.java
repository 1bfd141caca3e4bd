/*
 * Drives the launcher activity by filling its URL and keyword fields and clicking start. It checks
 * that the fired intent reaches MainActivity with both values intact. It then builds MainActivity
 * from that intent and checks that it loads the URL, shows the live log dialog, and blocks a
 * request only when keywords were given.
 */
package com.su.responsetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as a launcher does, then MainActivity with what the launcher hands on. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private MainActivity start(String keywords) throws Exception {
        // The launcher class is looked up through the package manager rather than named, so the
        // test covers whatever the manifest declares as the launch entry.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.su.responsetime");
        Activity start = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        ((EditText) start.findViewById(R.id.url)).setText("http://example.com/");
        ((EditText) start.findViewById(R.id.stopdata)).setText(keywords);
        start.findViewById(R.id.start).performClick();

        Intent started = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://example.com/", started.getStringExtra("urldata"));
        assertEquals(keywords, started.getStringExtra("stopdata"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        // setup() has run onCreate, which must have handed urldata to the WebView.
        assertEquals("http://example.com/", shadowOf(main.web).getLastLoadedUrl());
        // MainActivity is expected to show the live-update log dialog as soon as it is created.
        assertEquals("加载过程分析(实时更新)", MainActivityTest.title(MainActivityTest.dialog()));
        return main;
    }

    @Test
    public void launcherStartsMainActivityWithItsKeywords() throws Exception {
        MainActivity main = start("ads,track");
        assertTrue(main.getIntent().getBooleanExtra("b", false));
        // "track" is one of the two keywords, so this request is logged as blocked rather than by
        // URL.
        shadowOf(main.web).getWebViewClient().shouldInterceptRequest(main.web, "http://example.com/track.js");
        assertEquals("[已拦截关键字：track 相关元素]", main.data.toString());
    }

    @Test
    public void emptyKeywordsBlockNoOrdinaryRequest() throws Exception {
        MainActivity main = start("");
        assertFalse(main.getIntent().getBooleanExtra("b", true));
        // With an empty keyword field the request passes through: null lets the WebView load it
        // itself, and the log shows the plain URL.
        assertNull(shadowOf(main.web).getWebViewClient().shouldInterceptRequest(main.web, "http://example.com/a.js"));
        assertEquals("[http://example.com/a.js]", main.data.toString());
    }
}

/*
 * Exercises MainActivity under Robolectric. Setup starts a MockWebServer, launches the activity at
 * the server's root URL with the keywords "ads,track", and inflates a real options menu so tests
 * can pick items by id. Tests feed fake requests through the registered WebViewClient, push
 * progress through the chrome client and call the JavaScript bridge by reflection. They then read
 * back the log list, toasts, clipboard, dialogs and started intents. Work posted from OkHttp's
 * thread or delayed on the UI thread runs only when the main looper is idled: once, for a span of
 * fake time, or in a polling loop.
 */
package com.su.responsetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * Under Robolectric the WebView loads nothing: each test plays the WebView's part through the
 * client, chrome client, bridge and listeners that MainActivity registered with it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own server, started in start()
     * and shut down in stop().
     */
    private final MockWebServer server = new MockWebServer();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    /**
     * Filled by onCreateOptionsMenu so that select() hands the activity the items it actually
     * inflated.
     */
    private RoboMenu menu;

    @Before
    public void start() throws Exception {
        server.start();
        Intent intent = new Intent()
                .putExtra("urldata", server.url("/").toString())
                .putExtra("stopdata", "ads,track")
                .putExtra("b", true);
        // setup() drives the activity through create, start, resume and visible, so by the test
        // body the server URL is loaded and the log dialog is showing.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        web = activity.web;
        menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private void request(String... names) {
        for (String name : names) {
            shadowOf(web).getWebViewClient().shouldInterceptRequest(web, "http://x/" + name);
        }
    }

    /**
     * Looks the item up in the inflated menu so the MenuItem passed in carries the real id.
     */
    private void select(int id) {
        activity.onOptionsItemSelected(menu.findItem(id));
    }

    /**
     * Two 100% reports are needed; sourceWaitsUntilTheSecondFullProgress shows that the first one
     * alone still leaves the source menu locked.
     */
    private void finishLoading() {
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
    }

    /**
     * Static so StartActivityTest can reuse it; it returns the most recently shown dialog, so call
     * it right after the action that opens one.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the appcompat title view, because AlertDialog has no getter for its title.
     */
    static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The log dialog's custom list, found by the app's own id.
     */
    private static ListView list(AlertDialog dialog) {
        return dialog.findViewById(R.id.listView);
    }

    /**
     * Returns the first clip item's text and throws if nothing was ever copied.
     */
    private String clip() {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** OkHttp answers on its own thread; its result comes back to the main looper. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms each, about five seconds, idling the main looper every
        // round so callbacks posted from OkHttp's thread can run; the final assert fails on
        // timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Waits for HtmlCode to be started, then consumes that intent so that a later call sees the
     * next one.
     */
    private Intent nextStarted() throws InterruptedException {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(HtmlCode.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /**
     * Rows are batched: two requests leave the list empty until the looper advances one second of
     * fake time, and then both appear in request order.
     */
    @Test
    public void logListsRequestsInOrderAfterTheBatchRefresh() {
        ListView list = list(dialog());
        request("1.js", "2.js");
        assertEquals(0, list.getCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, list.getCount());
        assertEquals("http://x/1.js", list.getItemAtPosition(0));
        assertEquals("http://x/2.js", list.getItemAtPosition(1));

        // Started with the log dialog closed, the rows wait for the 加载过程 menu item.
        MainActivity closed = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("urldata", "http://x/").putExtra("stopdata", "ads").putExtra("a", false)).setup().get();
        shadowOf(closed.web).getWebViewClient().shouldInterceptRequest(closed.web, "http://x/3.js");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        closed.onOptionsItemSelected(new RoboMenuItem(R.id.logdata));
        // dialog() now returns the dialog opened by the menu item, and it already holds the row
        // logged while the dialog was closed.
        assertEquals("http://x/3.js", list(dialog()).getItemAtPosition(0));
    }

    @Test
    public void requestsWithAKeywordGetAnEmptyResponse() throws InterruptedException {
        // A plain URL returns null so the WebView fetches it itself, while a blocked URL returns a
        // response whose data is null, so the page gets an empty body.
        assertNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, "http://x/1.js"));
        assertNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, "http://x/ads.js").getData());
        assertNotNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, "http://x/track.js"));
        // A blocked request is logged as a message naming the matched keyword instead of as its
        // URL.
        assertEquals("[http://x/1.js, 已拦截关键字：ads 相关元素, 已拦截关键字：track 相关元素]", activity.data.toString());

        // The WebView asks from its own thread; the row and the count change on the UI thread.
        WebViewClient client = shadowOf(web).getWebViewClient();
        Thread engine = new Thread(() -> client.shouldInterceptRequest(web, "http://x/ads.js"));
        engine.start();
        engine.join();
        // The other thread's call has returned, but its row is still queued on the main looper, so
        // the size stays at 3 until idle() runs.
        assertEquals(3, activity.data.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, activity.data.size());
        // lanjieshu reaches 3 after the blocked ads, track and second ads requests.
        assertEquals(3, activity.lanjieshu);
    }

    /**
     * The neutral button steps to the next blocked row and wraps around: with the rows 1.js,
     * ads.js, 2.js and track.js it visits 1, 3 and then 1 again.
     */
    @Test
    public void locateStepsThroughBlockedRowsAndWraps() {
        AlertDialog log = dialog();
        // With no rows yet, a click shows no toast.
        log.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertNull(ShadowToast.getTextOfLatestToast());

        request("1.js", "ads.js", "2.js", "track.js");
        for (int row : new int[] {1, 3, 1}) {
            log.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            assertEquals("定位到" + row + "条", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void sourceWaitsUntilTheSecondFullProgress() {
        // One of these three requests is blocked, so the finished-loading toast later reports 2
        // rows and 1 blocked.
        request("1.js", "ads.js", "2.js");
        select(R.id.html);
        assertEquals("请等待网页加载完毕再重试", ShadowToast.getTextOfLatestToast());

        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        // The first 100% adds no toast; the only toast so far is the wait message.
        assertEquals(1, ShadowToast.shownToastCount());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals("网页加载完毕,共2条数据，拦截数1(条)", ShadowToast.getTextOfLatestToast());
        select(R.id.html);
        assertEquals("选择源码类型", title(dialog()));
    }

    @Test
    public void stopLoadingLetsTheSourceMenuWork() {
        // The log dialog's negative button stops loading, which unlocks the source menu without
        // any progress callback.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("已停止网页加载", ShadowToast.getTextOfLatestToast());
        select(R.id.html);
        assertEquals("选择源码类型", title(dialog()));
    }

    @Test
    public void clickOnALogRowCopiesIt() {
        request("ads.js");
        ListView list = list(dialog());
        // Clicking row 0 copies that row's text and toasts its zero-based index.
        list.performItemClick(null, 0, 0);
        assertEquals("已拦截关键字：ads 相关元素", clip());
        assertEquals("已复制第0条数据，内容为 已拦截关键字：ads 相关元素", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressShowsAnImageLinkOrTheElementType() {
        // An image hit consumes the long press and shows its URL in a dialog whose positive button
        // copies it.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "http://x/a.png"));
        assertTrue(shadowOf(web).getOnLongClickListener().onLongClick(web));
        AlertDialog image = dialog();
        assertEquals("图片链接", title(image));
        assertEquals("http://x/a.png", message(image));
        image.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The looper is idled so that anything the click posted has run before the clipboard is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://x/a.png", clip());

        // Any other hit type returns false, leaving the press to the WebView, and shows the
        // numeric type instead.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://x/"));
        assertFalse(shadowOf(web).getOnLongClickListener().onLongClick(web));
        assertEquals("元素Type", title(dialog()));
        assertEquals(String.valueOf(WebView.HitTestResult.SRC_ANCHOR_TYPE), message(dialog()));
    }

    @Test
    public void reloadAndLogReopenTheLogOverTheSameRows() {
        AlertDialog first = dialog();
        request("1.js");
        // Reload calls WebView.reload and opens a fresh log dialog that still lists the earlier
        // rows.
        select(R.id.reloadhtml);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        AlertDialog reloaded = dialog();
        assertNotSame(first, reloaded);
        assertEquals("http://x/1.js", list(reloaded).getItemAtPosition(0));

        request("2.js");
        // The log menu item likewise opens a new dialog, which by now holds both rows.
        select(R.id.logdata);
        assertNotSame(reloaded, dialog());
        assertEquals(2, list(dialog()).getCount());
    }

    @Test
    public void headersShowWhatWasSentAndReceived() throws Exception {
        // The dialog should list both the sent request headers, such as the user agent and Host,
        // and this received response header.
        server.enqueue(new MockResponse().addHeader("X-Served-By", "test"));
        select(R.id.getHtmlData);
        // The headers are fetched on OkHttp's thread, so the test polls until the headers dialog
        // appears.
        waitFor(() -> "网页加载参数".equals(title(dialog())));
        String headers = message(dialog());
        assertTrue(headers, headers.contains("user-agent:Mozilla/5.0"));
        assertTrue(headers, headers.contains("Host:" + server.getHostName()));
        assertTrue(headers, headers.contains("X-Served-By:test"));

        // The negative button hands the same text to HtmlCode through the static field, with the
        // type 网页参数.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("网页参数", nextStarted().getStringExtra("type"));
        assertEquals(headers, MainActivity.htmlcode);

        // A second fetch without the custom header must build a new dialog rather than keep the
        // earlier header text.
        AlertDialog first = dialog();
        server.enqueue(new MockResponse());
        select(R.id.getHtmlData);
        waitFor(() -> dialog() != first);
        assertFalse(message(dialog()), message(dialog()).contains("X-Served-By"));
    }

    @Test
    public void staticSourceOpensInHtmlCode() throws Exception {
        // The enqueued body is what the static-source choice fetches from the page URL.
        server.enqueue(new MockResponse().setBody("<html>static</html>"));
        finishLoading();
        select(R.id.html);
        // Item 0 of the source-type list is the static source.
        dialog().getListView().performItemClick(null, 0, 0);

        HtmlCode code = Robolectric.buildActivity(HtmlCode.class, nextStarted()).setup().get();
        assertEquals("静态源码", code.getTitle());
        assertEquals("<html>static</html>", ((TextView) code.findViewById(R.id.code)).getText().toString());
    }

    @Test
    public void dynamicSourceComesThroughTheBridge() throws Exception {
        finishLoading();
        select(R.id.html);
        // Item 1 asks the page for its HTML through injected JavaScript instead of the network.
        dialog().getListView().performItemClick(null, 1, 1);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("document.body.innerHTML"));

        Object bridge = shadowOf(web).getJavascriptInterface("load_html");
        // getHtml is reached by reflection on the registered bridge object; its arguments are the
        // HTML text and the type.
        Method getHtml = bridge.getClass().getMethod("getHtml", String.class, String.class);
        getHtml.setAccessible(true);
        // Empty HTML is refused with a toast and starts nothing.
        getHtml.invoke(bridge, "", "动态源码");
        assertEquals("无法获取源码", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).peekNextStartedActivity());

        getHtml.invoke(bridge, "<p>dynamic</p>", "动态源码");
        assertEquals("动态源码", nextStarted().getStringExtra("type"));
        assertEquals("<p>dynamic</p>", MainActivity.htmlcode);
    }

    @Test
    public void upFinishesAndDestroyDetachesTheWebView() {
        // Up finishes the activity; destroying it must detach the WebView from its parent and
        // destroy it.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
        controller.destroy();
        assertNull(web.getParent());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }
}

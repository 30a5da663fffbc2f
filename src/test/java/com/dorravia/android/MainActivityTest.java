/*
 * Robolectric tests for the main activity and its WebView: each test launches the activity from an
 * intent, drives the WebView's clients, the swipe-to-refresh layout, the JavaScript bridge or the
 * back button, and reads the outcome from Robolectric shadows such as the last loaded URL, started
 * intents, dialogs and toasts. Work the activity posts to the main thread only runs when a test
 * calls idle, so asserts on posted loads come after it. openWindow swaps the WebView's engine for
 * a proxy so a new window can be opened for a chosen link, and NativeFeaturesTest reuses launch
 * and idle.
 */
package com.dorravia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewProvider;

import app.webview.LoadUrlTask;
import app.webview.SocialBusyTask;
import app.webview.WebViewRefreshListener;
import com.dorravia.android.ui.VerticalSwipeRefreshLayout;
import java.lang.reflect.Proxy;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Home page of the app; tests append paths and queries to it and compare the loaded URLs
     * against it.
     */
    static final String HOME = "https://app.cardhub.example";

    static MainActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume, so the WebView has already
        // been handed its first URL when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static MainActivity launch() {
        // The same intent the launcher sends, so the activity sees no link and loads HOME.
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    static String viewLink(String link) {
        // Returns the first URL the WebView loaded, which shows whether the activity accepted the
        // link or fell back to HOME.
        return shadowOf(launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link))).webView).getLastLoadedUrl();
    }

    static void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs every task due by then; idle(0)
        // runs only what is already due, such as posted runnables.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Stands in for the WebView engine where a job needs it: its handler, and the link a new window is for. */
    static <T> T engine(Class<T> type, T engine, String href) {
        // A dynamic proxy over the interface forwards every call to the real engine except the
        // three cases below.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            switch (method.getName()) {
                // Hands back the handler the WebView passes in, so messages for the new window go
                // to the main-looper handler.
                case "getHandler": return args[0];
                // The view delegate is wrapped the same way, so calls made through it also see
                // href.
                case "getViewDelegate": return engine(WebViewProvider.ViewDelegate.class, (WebViewProvider.ViewDelegate) method.invoke(engine), href);
                // Puts href into the message's data under "url" and, with no break, falls through
                // so the real engine still gets the call.
                case "requestFocusNodeHref": ((Message) args[0]).getData().putString("url", href); // then on to the engine
                default: return method.invoke(engine, args);
            }
        }));
    }

    /** Opens a window from the page, as the WebView does for a link to href. */
    static WebView openWindow(MainActivity activity, String href) {
        WebView webView = activity.webView;
        // The WebView keeps its engine in the private mProvider field, reached here by reflection;
        // the wrapped engine stays on the activity's WebView after this call.
        ReflectionHelpers.setField(webView, "mProvider",
                engine(WebViewProvider.class, ReflectionHelpers.getField(webView, "mProvider"), href));
        // The chrome client is expected to set the new WebView on this transport, which is read
        // back below.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        // Not a dialog, made by a user gesture; the message targets a main-looper handler as a
        // real window request would.
        shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        return transport.getWebView();
    }

    static MotionEvent touch(int action, float x, float y) {
        // Down time 0 and meta state 0; only the action and the point matter to the swipe layout.
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    @Test
    public void launcherOpensHomePageWithBridgeAndUserAgent() {
        // Looking the view up by id checks the laid-out WebView rather than only the field.
        WebView webView = launch().findViewById(R.id.activity_main_webview);
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("JAVASCRIPT_OBJ") instanceof MainActivity.JsBridge);
        assertEquals("Cardhub Native (Android)", webView.getSettings().getUserAgentString());
    }

    @Test
    public void viewIntentOpensOnlyHttpLinksToTheAppsHost() {
        // An http link to the app's host is loaded as given; a link to another host or with
        // another scheme falls back to HOME.
        assertEquals("http://app.cardhub.example/cards/7", viewLink("http://app.cardhub.example/cards/7"));
        assertEquals(HOME, viewLink("https://other.example/cards/7"));
        assertEquals(HOME, viewLink("ftp://app.cardhub.example/cards/7"));
    }

    @Test
    public void appUrlsStayInTheWebViewOthersOpenOutside() {
        MainActivity activity = launch();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // false means the WebView loads the URL itself; the www host counts as the app's too.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, HOME + "/cards"));
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://www.cardhub.example/"));
        // true means the WebView doesn't load it: a VIEW intent is started for the URL and the
        // WebView's URL stays at HOME.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://other.example/a"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://other.example/a", started.getDataString());
        assertEquals(HOME, shadowOf(activity.webView).getLastLoadedUrl());
        // From here Robolectric makes startActivity throw when no app handles an intent; the
        // client must still return true for a scheme nothing handles.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "no-app://cards/7"));
    }

    @Test
    public void popupLoadsAppUrlsAgainMarkedAsPopup() {
        WebView popup = openWindow(launch(), HOME + "/share");
        WebViewClient client = shadowOf(popup).getWebViewClient();
        // In a popup, an app URL is overridden and loaded again with a popup marker; the load is
        // posted, hence idle(0).
        assertTrue(client.shouldOverrideUrlLoading(popup, HOME + "/cards"));
        idle(0);
        assertEquals(HOME + "/cards?popup", shadowOf(popup).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(popup, HOME + "/cards?id=1"));
        idle(0);
        // A URL that already has a query gets "&popup" instead of "?popup".
        assertEquals(HOME + "/cards?id=1&popup", shadowOf(popup).getLastLoadedUrl());
        // A URL already ending in the marker loads as it is, so a marked URL isn't rewritten again
        // and again.
        assertFalse(client.shouldOverrideUrlLoading(popup, HOME + "/cards?popup"));
    }

    @Test
    public void popupWindowShowsInADialogUntilClosed() {
        MainActivity activity = launch();
        WebView popup = openWindow(activity, HOME + "/share");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The activity keeps the open popup in popupWebView, which the close paths below destroy.
        assertEquals(activity.popupWebView, popup);
        // The neutral button closes the popup: after the posted work runs, the popup WebView is
        // destroyed and the dialog dismissed.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(0);
        assertTrue(shadowOf(popup).wasDestroyCalled());
        assertFalse(dialog.isShowing());

        popup = openWindow(activity, HOME + "/share");
        // A page closing its own window has the same result, and no idle is needed for it.
        shadowOf(activity.webView).getWebChromeClient().onCloseWindow(popup);
        assertTrue(shadowOf(popup).wasDestroyCalled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void windowForAnotherUrlGetsNoDialog() {
        openWindow(launch(), "https://other.example/");
        // Only windows for the app's own URLs get a dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void connectionErrorShowsOfflinePageThenTheWebView() {
        MainActivity activity = launch();
        WebView webView = activity.webView;
        WebViewClient client = shadowOf(webView).getWebViewClient();
        webView.loadUrl(HOME + "/cards");
        client.onPageStarted(webView, HOME + "/cards", null);
        // A host-lookup error for the page being loaded hides the WebView and loads the bundled
        // offline page.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", HOME + "/cards");
        assertEquals(View.INVISIBLE, webView.getVisibility());
        String errorPage = "file:///android_asset/error/index.html";
        assertEquals(errorPage, shadowOf(webView).getLastLoadedUrl());
        client.onPageStarted(webView, errorPage, null);
        client.onPageFinished(webView, errorPage);
        // The current URL stays on the failed page, not the offline page, so a retry goes back
        // there.
        assertEquals(HOME + "/cards", activity.getCurrentUrl());
        // The WebView shows again 600 ms after the offline page finished: at 599 ms it is still
        // hidden, one more millisecond makes it visible.
        idle(599);
        assertEquals(View.INVISIBLE, webView.getVisibility());
        idle(1);
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void offlinePageStaysHiddenWhenANewPageStartsAndOtherErrorsChangeNothing() {
        MainActivity activity = launch();
        WebView webView = activity.webView;
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A bad-URL error, even for the main page, doesn't count as offline.
        client.onReceivedError(webView, WebViewClient.ERROR_BAD_URL, "bad", HOME);
        // This proxy answers false to every call, so isForMainFrame is false and the request
        // counts as a sub-resource whose error is ignored.
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> false); // not for the main frame
        client.onReceivedError(webView, image, new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "offline"; }
        });
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());

        // A timeout does show the offline page; the test then finishes it and starts a new load
        // before the 600 ms pass.
        client.onReceivedError(webView, WebViewClient.ERROR_TIMEOUT, "timeout", HOME);
        client.onPageStarted(webView, webView.getUrl(), null);
        client.onPageFinished(webView, webView.getUrl());
        webView.loadUrl(HOME + "/retry");
        client.onPageStarted(webView, HOME + "/retry", null);
        // Well past 600 ms the WebView is still hidden: starting a new page keeps the pending
        // reveal from showing it.
        idle(1000);
        assertEquals(View.INVISIBLE, webView.getVisibility());
        // The current URL follows the newly started page.
        assertEquals(HOME + "/retry", activity.getCurrentUrl());
    }

    @Test
    public void finishedPageRunsInjectedScriptAndStopsSpinner() {
        MainActivity activity = launch();
        activity.swipeContainer.setRefreshing(true);
        // Finishing a page loads a javascript: URL with a self-calling function that uses the
        // bridge object, and stops the spinner.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, HOME);
        String script = shadowOf(activity.webView).getLastLoadedUrl();
        assertTrue(script, script.startsWith("javascript:(function") && script.endsWith(")()"));
        assertTrue(script, script.contains("window.JAVASCRIPT_OBJ"));
        assertFalse(activity.swipeContainer.isRefreshing());

        WebView popup = openWindow(activity, HOME + "/share");
        // A popup's finished page gets the same script and also a dispatch that hides the page's
        // back navigation.
        shadowOf(popup).getWebViewClient().onPageFinished(popup, HOME + "/share?popup");
        assertTrue(shadowOf(popup).getLastLoadedUrl().startsWith("javascript:(function"));
        assertEquals("rp.dispatch({type: '@native-app/hide-nav-back', payload: {}})",
                shadowOf(popup).getLastEvaluatedJavascript());
    }

    @Test
    public void pullRunsTheActivitysRefreshListener() {
        MainActivity activity = launch();
        activity.webView.loadUrl(HOME + "/cards");
        VerticalSwipeRefreshLayout swipe = activity.swipeContainer;
        // A pull from y 10 down to y 400 in steps of 20 px, far enough to trigger a refresh.
        swipe.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 10));
        for (int y = 20; y <= 400; y += 20) {
            swipe.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, y));
        }
        swipe.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 400));
        // Lets the spinner animation run; the layout already counts as refreshing.
        idle(1000);
        assertTrue(swipe.isRefreshing());
        // The spinner's animation end, which Robolectric doesn't report to the view, starts the refresh.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(swipe, "mCircleView"), "onAnimationEnd");
        // loadUrl alone doesn't move the activity's current URL here, so the refresh loads HOME
        // rather than /cards.
        assertEquals(HOME, shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void sidewaysMoveIsLeftToTheWebViewUntilTheNextDown() {
        VerticalSwipeRefreshLayout swipe = launch().swipeContainer;
        // Horizontal movement is measured against this slop.
        int slop = swipe.touchSlop;
        assertFalse(swipe.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 10)));
        // Moving sideways by slop + 1 px gives the gesture to the WebView, and a later vertical
        // drag in the same gesture isn't intercepted either.
        assertFalse(swipe.onInterceptTouchEvent(touch(MotionEvent.ACTION_MOVE, 100 + slop + 1, 10)));
        assertFalse(swipe.onInterceptTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 300)));
        // A new down resets that choice; moving sideways by exactly slop is not more than slop, so
        // the vertical drag is intercepted.
        swipe.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 10));
        assertTrue(swipe.onInterceptTouchEvent(touch(MotionEvent.ACTION_MOVE, 100 + slop, 300)));
    }

    @Test
    public void bridgeSwitchesPullRefreshAndReloads() {
        MainActivity activity = launch();
        MainActivity.JsBridge bridge = (MainActivity.JsBridge) shadowOf(activity.webView).getJavascriptInterface("JAVASCRIPT_OBJ");
        VerticalSwipeRefreshLayout swipe = activity.swipeContainer;
        // With pull refresh off, a vertical drag from the top is left to the WebView.
        bridge.enablePullRefresh(false);
        swipe.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 10));
        assertFalse(swipe.onInterceptTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 300)));
        bridge.enablePullRefresh(true);
        swipe.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 10));
        assertTrue(swipe.onInterceptTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 300)));

        // reload is posted: after idle(0) the spinner shows and the WebView has reloaded once.
        bridge.reload();
        idle(0);
        assertTrue(swipe.isRefreshing());
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
    }

    @Test
    public void backGoesBackInHistoryOrExitsOnASecondPress() {
        MainActivity activity = launch();
        shadowOf(activity.webView).setCanGoBack(true);
        // With history, back goes back one page in the WebView instead of leaving.
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());

        shadowOf(activity.webView).setCanGoBack(false);
        // At the start of history the first press only shows a toast.
        activity.onBackPressed();
        assertEquals("Press again to exit the app.", ShadowToast.getTextOfLatestToast());
        // A press 2800 ms after the last one is already too late to count as the second, so it
        // starts a new wait; the press straight after it finishes the activity.
        activity.setLastBackPressedTime(System.currentTimeMillis() - 2800);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webViewTasksWorkOnTheRunningActivity() {
        MainActivity activity = launch();
        LoadUrlTask task = new LoadUrlTask(activity);
        activity.setCurrentUrl(HOME + "/cards/7");
        // The task loads the activity's current URL at the time it runs.
        task.run();
        assertEquals(HOME + "/cards/7", shadowOf(activity.webView).getLastLoadedUrl());
        activity.setCurrentUrl(HOME + "/cards/8");
        // The refresh listener posts its load, so it lands only after idle(0), again with the
        // current URL.
        new WebViewRefreshListener(activity).onRefresh();
        idle(0);
        assertEquals(HOME + "/cards/8", shadowOf(activity.webView).getLastLoadedUrl());
        // The task evaluates a dispatch with its flag as the payload.
        new SocialBusyTask(activity, true).run();
        assertEquals("rp.dispatch({type: '@app/set-social-busy', payload: true})",
                shadowOf(activity.webView).getLastEvaluatedJavascript());
    }
}

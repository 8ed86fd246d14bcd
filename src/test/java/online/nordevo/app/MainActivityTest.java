/*
 * Boots MainActivity under Robolectric with the real Capacitor bridge and calls the plugins
 * exactly as the web layer would. call() posts a JSON message into the bridge's androidBridge
 * interface, then polls the WebView's last evaluated script for the matching callback id. Each
 * test starts from a fresh activity built in start(), with the static capture switch reset,
 * because that switch outlives a single test. VipCallTest also uses the static helpers here for
 * quiet hours, view lookup and clicking.
 */
package online.nordevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.Calendar;
import java.util.Collections;
import java.util.Map;
import java.util.TimeZone;

/** MainActivity on the real Capacitor bridge, and the plugins called the way the web layer calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {

    /** Robolectric has no service worker controller; the bridge only hands it a client. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        /**
         * Hands the bridge a stub controller whose settings are null and whose client setter does
         * nothing.
         */
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;
    /**
     * Raised on each call, so every message gets its own id to match in the reply.
     */
    private int callbackId;

    @Before
    public void start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "130.0.0.0";
        // Gives the shadow WebView a current package for code that looks up the installed WebView.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // allowCapture is static and survives between tests, so each test starts from the secure
        // default.
        LcScreenPlugin.allowCapture = false;
        // setup() runs the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
    }

    boolean secure() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    /** Posts a plugin call to the androidBridge interface and returns the script the WebView then ran. */
    String call(String plugin, String method, String options) throws InterruptedException {
        String id = String.valueOf(++callbackId);
        // The bridge registers its message handler as the androidBridge JavaScript interface, and
        // the test feeds it the same JSON the web layer would send.
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
            + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // Plugin methods may answer off the main thread, so the loop idles the main looper and
        // sleeps, for up to 500 rounds of 10 ms, about five seconds, before it fails.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // Replies reach the page as evaluated JavaScript that carries the callback id.
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) return js;
            Thread.sleep(10);
        }
        fail("no answer to " + plugin + "." + method);
        // Never reached after fail(), but the method must still return a value.
        return null;
    }

    @Test
    public void startsOnTheBridgeWithTheHousePluginsAndASecureWindow() {
        assertNotNull(webView);
        for (String name : new String[] {"LcScreen", "LcDevice", "LcPasskey", "LcNotify"}) {
            assertNotNull(name, activity.getBridge().getPlugin(name));
        }
        // The window starts secure, so screen capture is off by default.
        assertTrue(secure());
    }

    @Test
    public void resumeAppliesTheInMemoryScreenState() {
        LcScreenPlugin.allowCapture = true;
        // Each pause and resume re-applies the in-memory allowCapture value to the window.
        controller.pause().resume();
        assertFalse(secure());
        LcScreenPlugin.allowCapture = false;
        controller.pause().resume();
        assertTrue(secure());
    }

    @Test
    public void setSecureLiftsTheProtectionOnlyForFalseAndStoresIt() throws Exception {
        long before = System.currentTimeMillis();
        // Only an explicit secure:false lifts FLAG_SECURE, and the choice is stored in lc_screen
        // together with its time.
        assertTrue(call("LcScreen", "setSecure", "{\"secure\":false}").contains("\"success\":true"));
        assertFalse(secure());
        SharedPreferences p = activity.getSharedPreferences("lc_screen", Context.MODE_PRIVATE);
        assertTrue(p.getBoolean("allow", false));
        assertTrue(p.getLong("at", 0) >= before);

        // Empty options restore the protection and store allow as false.
        call("LcScreen", "setSecure", "{}");
        assertTrue(secure());
        assertFalse(p.getBoolean("allow", true));
    }

    int vipScreenColor() {
        Activity vip = Robolectric.buildActivity(VipCallActivity.class, new Intent()).setup().get();
        // The screen's root view is the first child of the content frame, and its background is a
        // plain colour.
        View screen = ((ViewGroup) vip.findViewById(android.R.id.content)).getChildAt(0);
        return ((ColorDrawable) screen.getBackground()).getColor();
    }

    @Test
    public void setThemeStoresLightOrDarkAndTheVipScreenTakesIt() throws Exception {
        call("LcScreen", "setTheme", "{\"theme\":\"light\"}");
        // An unknown theme still resolves with success but leaves the stored value unchanged.
        assertTrue(call("LcScreen", "setTheme", "{\"theme\":\"pink\"}").contains("\"success\":true"));
        assertEquals("light", activity.getSharedPreferences("lc_screen", Context.MODE_PRIVATE).getString("theme", null));
        // The VIP screen reads the theme when it is built: light gives VipUi's fixed light
        // background, and dark gives lc_bg.
        assertEquals(0xFFFFFFFF, vipScreenColor());
        call("LcScreen", "setTheme", "{\"theme\":\"dark\"}");
        assertEquals(activity.getColor(R.color.lc_bg), vipScreenColor());
    }

    @Test
    public void openVipTradesLeavesTheRouteForTheWebLayerOnce() throws Exception {
        VipCallActivity vip = Robolectric.buildActivity(VipCallActivity.class, new Intent()).setup().get();
        // Clicking the button starts MainActivity and leaves the route for the web layer to
        // collect.
        click(vip, "Open VIP Trades");
        Intent main = shadowOf(vip).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The route appears as "#\/vip" because the JSON writer escapes slashes; the second take
        // finds nothing and returns null.
        assertTrue(call("LcNotify", "takePendingRoute", "{}").contains("\"route\":\"#\\/vip\""));
        assertTrue(call("LcNotify", "takePendingRoute", "{}").contains("\"route\":null"));
    }

    static void click(Activity a, String label) {
        View v = find(a.getWindow().getDecorView(), label);
        assertNotNull(label, v);
        v.performClick();
    }

    static View find(View v, String text) {
        // A depth-first search for the first TextView, buttons included, whose text matches
        // exactly; it returns null when none does.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Writes the quiet hours the way LcNotify.setQuietHours stores them; minutes count from now. */
    static void quiet(Context c, String channel, int fromMin, int toMin, String timeZone) {
        // The bounds are offsets in minutes from the current time in that zone, e.g. -60 and 60
        // span the two hours around now.
        int m = minutesNow(timeZone);
        c.getSharedPreferences("lc_quiet", Context.MODE_PRIVATE).edit().putString("json",
            "{\"" + channel + "\":{\"on\":true,\"from\":\"" + hhmm(m + fromMin) + "\",\"to\":\""
                + hhmm(m + toMin) + "\"},\"timeZone\":\"" + timeZone + "\"}").commit();
    }

    static String hhmm(int m) {
        // The double modulo wraps any value into 0 to 1439, e.g. -1 becomes 1439, shown as
        // "23:59", and 1445 becomes 5, shown as "00:05".
        m = ((m % 1440) + 1440) % 1440;
        return String.format("%02d:%02d", m / 60, m % 60);
    }

    @Test
    public void setQuietHoursIsWhatQuietHoursReads() throws Exception {
        String window = "{\"on\":true,\"from\":\"" + hhmm(minutesNow("UTC") - 60) + "\",\"to\":\"" + hhmm(minutesNow("UTC") + 60) + "\"}";
        // The vip channel runs from an hour ago to an hour ahead in UTC, and notifications are
        // switched off.
        call("LcNotify", "setQuietHours", "{\"vip\":" + window + ",\"notifications\":{\"on\":false},\"timeZone\":\"UTC\"}");
        assertTrue(QuietHours.vip(activity));
        assertFalse(QuietHours.notifications(activity));
    }

    static int minutesNow(String timeZone) {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
    }

    @Test
    public void quietHoursBounds() {
        quiet(activity, "vip", 0, 1, "UTC");
        // A window that starts this minute includes now.
        assertTrue("start is inside", QuietHours.vip(activity));
        quiet(activity, "vip", -1, 0, "UTC");
        // A window that ends this minute excludes now.
        assertFalse("end is exclusive", QuietHours.vip(activity));
        quiet(activity, "vip", 0, -1, "UTC");
        // Running from now to one minute ago wraps past midnight and covers every minute but the
        // last one.
        assertTrue("across midnight", QuietHours.vip(activity));
        quiet(activity, "vip", 0, 0, "UTC");
        // Equal bounds make an empty window, not a full day.
        assertFalse("equal bounds", QuietHours.vip(activity));
        quiet(activity, "vip", -60, 60, "Europe/Paris");
        assertTrue("named zone", QuietHours.vip(activity));
        quiet(activity, "vip", -60, 60, "Mars/Olympus");
        // An unknown zone never matches, even though the helper computed the bounds in GMT, which
        // is Java's fallback for unknown ids.
        assertFalse("unknown zone", QuietHours.vip(activity));
        activity.getSharedPreferences("lc_quiet", Context.MODE_PRIVATE).edit().putString("json",
            "{\"vip\":{\"on\":true,\"from\":\"0:00\",\"to\":\"23:59\"}}").commit();
        // A single-digit hour such as "0:00" fails the HH:MM check, so the window is ignored.
        assertFalse("bad HH:MM", QuietHours.vip(activity));
        // A channel that is absent from the JSON is never quiet.
        assertFalse("other channel", QuietHours.notifications(activity));
    }

    @Test
    public void applyStoredKeepsACapturePermissionThirtyDays() {
        SharedPreferences p = activity.getSharedPreferences("lc_screen", Context.MODE_PRIVATE);
        long day = 24L * 60 * 60 * 1000;
        // A permission granted 29 days ago keeps capture allowed; at 31 days applyStored restores
        // FLAG_SECURE.
        p.edit().putBoolean("allow", true).putLong("at", System.currentTimeMillis() - 29 * day).commit();
        LcScreenPlugin.applyStored(activity);
        assertFalse(secure());
        p.edit().putLong("at", System.currentTimeMillis() - 31 * day).commit();
        LcScreenPlugin.applyStored(activity);
        assertTrue(secure());
        p.edit().remove("at").commit();
        LcScreenPlugin.applyStored(activity);
        // Without a stored time, the permission is not honoured.
        assertTrue("a missing at", secure());
    }

    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        // A minimal GET request stub in which only the URL, the frame flag and the gesture flag
        // vary.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    Intent nextStarted() {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    @Test
    public void externalLinksLeaveForTheBrowser() throws Exception {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A subframe https link opened by a user gesture is overridden and sent to a browser as a
        // browsable ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.org/a", false, true)));
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/a", browser.getDataString());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        // Without a gesture the WebView keeps the load, and nothing is started.
        assertFalse("no gesture", client.shouldOverrideUrlLoading(webView, request("https://example.org/b", false, false)));
        assertNull(nextStarted());

        // An intent: URI that names a scheme, a package and a browser fallback URL.
        String intentUrl = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;"
            + "S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fscanner;end";
        assertTrue(client.shouldOverrideUrlLoading(webView, request(intentUrl, true, true)));
        Intent launched = nextStarted();
        assertEquals("zxing://scan/", launched.getDataString());
        // The parsed intent keeps the scheme's data but has no explicit component.
        assertNull(launched.getComponent());

        // No app takes the intent: the fallback opens in a browser.
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName app = new ComponentName("com.example.browser", "com.example.browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, web);
        assertTrue(client.shouldOverrideUrlLoading(webView, request(intentUrl, true, true)));
        assertEquals("https://example.org/scanner", nextStarted().getDataString());
    }

    @Test
    public void windowOpenWithAGestureOpensTheBrowser() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        Message noGesture = Message.obtain(new Handler(Looper.getMainLooper()));
        noGesture.obj = webView.new WebViewTransport();
        // Without a user gesture no window is created.
        assertFalse(chrome.onCreateWindow(webView, false, false, noGesture));

        Message msg = Message.obtain(new Handler(Looper.getMainLooper()));
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        msg.obj = transport;
        // With a gesture, a popup WebView is handed back through the transport, and its client
        // passes the first URL it loads to the browser.
        assertTrue(chrome.onCreateWindow(webView, false, true, msg));
        WebView popup = transport.getWebView();
        WebViewClient popupClient = shadowOf(popup).getWebViewClient();
        popupClient.onPageStarted(popup, "https://example.org/news", null);
        popupClient.shouldOverrideUrlLoading(popup, request("https://example.org/news", true, true));
        assertEquals("https://example.org/news", nextStarted().getDataString());
        // The same URL seen through both onPageStarted and shouldOverrideUrlLoading still starts
        // only one activity.
        assertNull("opened once", nextStarted());
    }
}

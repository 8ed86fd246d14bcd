package online.nordevo.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Activity principale — BridgeActivity Capacitor.
 *
 * Enregistre les plugins maison, pose FLAG_SECURE d'avance (onCreate, avant super) puis
 * le ré-applique à chaque onResume d'après l'état du plugin LcScreen.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Ouvre dans le navigateur système les liens qui quittent l'app :
     * - navigations de sous-cadres déclenchées par un geste,
     * - liens au schéma intent:,
     * - target=_blank ou window.open.
     */
    private void setupExternalLinks() {
        // The bridge and its WebView exist only after super.onCreate. Without them nothing is set
        // up.
        if (getBridge() == null || getBridge().getWebView() == null) return;
        WebView wv = getBridge().getWebView();

        // Replaces the bridge's client. Cases not handled here go back to BridgeWebViewClient
        // through super.
        getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()) {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                // Hors cadre principal : seul un lien web suivi par geste sort vers le navigateur,
                // le reste est laissé au gestionnaire par défaut.
                if (!req.isForMainFrame()) {
                    Uri u = req.getUrl();
                    if (req.hasGesture() && isWeb(u)) {
                        openInBrowser(u);
                        // Returning true stops the WebView from loading the URL itself.
                        return true;
                    }
                    return false;
                }
                // Les liens intent: sont interceptés et lancés nous-mêmes.
                if ("intent".equalsIgnoreCase(req.getUrl().getScheme())) {
                    openIntentUrl(req.getUrl().toString());
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, req);
            }
        });
        WebSettings ws = wv.getSettings();
        // Without this, onCreateWindow is never called for target=_blank or window.open.
        ws.setSupportMultipleWindows(true);
        wv.setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
            @Override public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Returning false creates no window, so popups opened without a gesture are
                // dropped.
                if (!isUserGesture) return false;
                // Fenêtre temporaire : sa première URL web est ouverte dans le navigateur,
                // puis la vue est arrêtée.
                WebView newView = new WebView(view.getContext());
                newView.setWebViewClient(new WebViewClient() {
                    // Both callbacks can report the same first URL. The flag opens the browser
                    // only once.
                    private boolean done = false;
                    private void handle(WebView v, Uri u) {
                        if (!done && u != null && isWeb(u)) {
                            done = true;
                            openInBrowser(u);
                            v.stopLoading();
                            // Destroyed on a later pass of the loop, not inside its own callback.
                            v.post(v::destroy);
                        }
                    }
                    @Override public void onPageStarted(WebView v, String url, Bitmap fav) {
                        handle(v, Uri.parse(url));
                    }
                    @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                        handle(v, req.getUrl());
                        // The temporary view never loads anything itself.
                        return true;
                    }
                });
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(newView);
                // Hands newView to the WebView that asked for the window.
                resultMsg.sendToTarget();
                return true;
            }
        });
    }

    private static boolean isWeb(Uri u) {
        String s = (u == null) ? null : u.getScheme();
        return "https".equalsIgnoreCase(s) || "http".equalsIgnoreCase(s);
    }

    private void openInBrowser(Uri target) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, target);
            // Only activities that accept browsable links can take it. If none does, nothing
            // happens.
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (ActivityNotFoundException ignored) { }
    }

    /** Parse un intent: et le lance (sans composant ni sélecteur explicites)
     *  — repli navigateur via browser_fallback_url si aucune app. */
    private void openIntentUrl(String intentUrl) {
        Intent i;
        try { i = Intent.parseUri(intentUrl, Intent.URI_INTENT_SCHEME); }
        catch (Exception e) { return; }
        // Read before the intent is altered or launched.
        String fallback = i.getStringExtra("browser_fallback_url");
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        // With component and selector cleared, the system resolves the app from action and data
        // alone.
        i.setComponent(null);
        i.setSelector(null);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(i);
        } catch (ActivityNotFoundException | SecurityException e) {
            if (fallback != null) {
                Uri fb = Uri.parse(fallback);
                // The fallback is opened only if it is http or https.
                if (isWeb(fb)) openInBrowser(fb);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // FLAG_SECURE AVANT super.onCreate : la WebView est préparée dans super, son
        // premier rendu ne doit pas être capturable.
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE);
        // Applis récentes : miniature coupée d'avance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) setRecentsScreenshotEnabled(false);
        // Plugins Capacitor maison — enregistrement explicite.
        registerPlugin(LcScreenPlugin.class);
        // Registered before super.onCreate, which builds the bridge.
        registerPlugin(LcDevicePlugin.class);
        registerPlugin(LcPasskeyPlugin.class);
        registerPlugin(LcNotifyPlugin.class);
        super.onCreate(savedInstanceState);
        // Set again after super, so the window stays protected once the bridge is up.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setupExternalLinks();
    }

    /** Re-applique capture libre/protégée d'après l'état du plugin (cf. LcScreenPlugin). */
    @Override
    public void onResume() {
        super.onResume();
        // Uses only the in-memory state. After a process restart allowCapture is false, so the
        // window stays protected until setSecure(false).
        LcScreenPlugin.apply(this);
    }
}

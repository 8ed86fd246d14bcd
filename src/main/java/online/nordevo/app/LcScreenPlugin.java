package online.nordevo.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.WindowManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Protection de capture / enregistrement d'écran, pilotée par le client via setSecure :
 *
 *  - secure=true (défaut) : FLAG_SECURE. Capture, enregistrement et miniature des
 *    applis récentes sont noirs.
 *  - secure=false : FLAG_SECURE levé (capture libre) jusqu'au prochain setSecure(true).
 */
@CapacitorPlugin(name = "LcScreen")
public class LcScreenPlugin extends Plugin {
    static final String PREFS = "lc_screen";

    /** État "capture autorisée" — volatile : écrit depuis le plugin, relu sur le thread UI. */
    static volatile boolean allowCapture = false;

    /** Applique l'état courant à la fenêtre de l'activité (non autorisé → FLAG_SECURE). */
    public static void apply(final Activity a) {
        if (a == null) return;
        if (allowCapture) a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        else a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // API 33+ : miniature de l'app dans les applis récentes, coupée quand on protège.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) a.setRecentsScreenshotEnabled(allowCapture);
    }

    /** Applique l'état persisté (SharedPreferences) : capture libre si déjà autorisée en mémoire,
     *  ou si l'autorisation enregistrée a moins de 30 jours. En cas d'erreur, la fenêtre est protégée. */
    public static void applyStored(final Activity a) {
        if (a == null) return;
        boolean open = false;
        try {
            boolean allowed = allowCapture;
            SharedPreferences p = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (!allowed && p.getBoolean("allow", false)) {
                // 30 days = 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms. That is above the int
                // maximum, hence the long literal 30L.
                long THIRTY_DAYS = 30L * 24 * 60 * 60 * 1000;
                // A missing "at" reads as 0, so the elapsed time is huge and the stored permission
                // is refused.
                allowed = (System.currentTimeMillis() - p.getLong("at", 0)) < THIRTY_DAYS;
            }
            open = allowed;
        } catch (Exception ignored) {}
        if (open) a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        else a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) a.setRecentsScreenshotEnabled(open);
    }

    /** Applique l'état puis valide l'appel — exécuté sur le thread UI. */
    private static void applyThenResolve(final Activity a, final PluginCall call) {
        apply(a);
        call.resolve();
    }

    /** LcScreen.setSecure({secure:bool}). */
    @PluginMethod
    public void setSecure(final PluginCall call) {
        Boolean s = call.getBoolean("secure", true);
        // Only an explicit false allows capture. A missing or null "secure" keeps the protection.
        allowCapture = Boolean.FALSE.equals(s);

        // Persiste la permission de capture (+ instant), relue par applyStored.
        try {
            // Stored before the window is touched, so applyStored sees the new state even when no
            // activity is attached.
            getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
               .edit().putBoolean("allow", allowCapture).putLong("at", System.currentTimeMillis()).apply();
        } catch (Exception ignored) {}

        Activity a = getActivity();
        // Without an activity the state is only recorded. MainActivity.onResume applies it later.
        if (a == null) { call.resolve(); return; }
        // Window flags are changed on the UI thread, so the call resolves only after they are set.
        a.runOnUiThread(() -> applyThenResolve(a, call));
    }

    /**
     * Mémorise le thème ("light"/"dark") dans les préférences.
     * Toute autre valeur est ignorée.
     */
    @PluginMethod
    public void setTheme(PluginCall call) {
        String t = call.getString("theme", "");
        if ("light".equals(t) || "dark".equals(t)) {
            try {
                getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                   .edit().putString("theme", t).apply();
            } catch (Exception ignored) {}
        }
        // Resolved even when the value is ignored or the write fails.
        call.resolve();
    }
}

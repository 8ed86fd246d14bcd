/*
 * Bridges two web-layer calls to native storage: quiet-hour settings are saved in shared
 * preferences for QuietHours to read later, and a route left waiting by the VIP call flow is
 * handed back to the web layer.
 */
package online.nordevo.app;

import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/** Plages silencieuses et route en attente (appel VIP) côté web. */
@CapacitorPlugin(name = "LcNotify")
public class LcNotifyPlugin extends Plugin {

    /** LcNotify.setQuietHours({vip, notifications, timeZone}) — stocké tel quel, lu par QuietHours. */
    @PluginMethod
    public void setQuietHours(PluginCall call) {
        // The whole options object is saved unvalidated as one JSON string under "json"; apply()
        // writes it asynchronously.
        getContext().getSharedPreferences("lc_quiet", Context.MODE_PRIVATE)
            .edit().putString("json", call.getData().toString()).apply();
        call.resolve();
    }

    /** LcNotify.takePendingRoute() → {route}, null quand aucune route n'attend. */
    @PluginMethod
    public void takePendingRoute(PluginCall call) {
        String route = VipCall.takePendingRoute(getContext());
        JSObject ret = new JSObject();
        // JSONObject.NULL keeps the key present as a JSON null, where a plain null would drop the
        // key from the reply.
        ret.put("route", route != null ? route : JSONObject.NULL);
        call.resolve(ret);
    }
}

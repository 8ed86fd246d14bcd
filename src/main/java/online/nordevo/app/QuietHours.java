package online.nordevo.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Plages silencieuses opt-in par canal ('notifications', 'vip'), lues dans la prefs
 * "lc_quiet" (clé "json") : pour chaque canal on/from/to au format HH:MM, plus un
 * timeZone commun.
 */
public final class QuietHours {

    private static final String PREFS = "lc_quiet";
    private static final Pattern HHMM = Pattern.compile("^([01]\\d|2[0-3]):([0-5]\\d)$");

    private QuietHours() {}

    private static boolean inside(Context ctx, String ch) {
        // Any read or parse error counts as outside the window, so nothing is silenced.
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String raw = sp.getString("json", "");
            if (raw == null || raw.isEmpty()) return false;
            JSONObject root = new JSONObject(raw);
            JSONObject q = root.optJSONObject(ch);
            if (q == null || !q.optBoolean("on", false)) return false;
            Integer from = mins(q.optString("from", ""));
            Integer to = mins(q.optString("to", ""));
            // Equal bounds mean no window, not a full day.
            if (from == null || to == null || from.equals(to)) return false;
            // Fuseau inconnu de Java (retombé sur GMT sans l'avoir demandé) → pas de plage,
            // pas de silence.
            String tz = root.optString("timeZone", "UTC");
            TimeZone zone = TimeZone.getTimeZone(tz == null || tz.isEmpty() ? "UTC" : tz);
            // IDs such as "GMT+01:00" pass because they start with GMT.
            if ("GMT".equals(zone.getID()) && tz != null && !tz.equals("GMT")
                    && !tz.startsWith("GMT") && !tz.equals("UTC") && !tz.equals("Etc/UTC")) return false;
            Calendar cal = Calendar.getInstance(zone);
            // Example: from 22:00 = 1320 and to 07:00 = 420. Now 23:30 = 1410 is inside. 07:00 is
            // not, because the end is exclusive.
            int now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
            // Plage qui passe minuit quand from > to.
            return from < to ? (now >= from && now < to) : (now >= from || now < to);
        } catch (Exception e) { return false; }
    }

    private static Integer mins(String hhmm) {
        // Two digits are required, so "9:00" and "24:00" are rejected. Surrounding spaces are
        // trimmed.
        Matcher m = HHMM.matcher(hhmm == null ? "" : hhmm.trim());
        if (!m.matches()) return null;
        return Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2));
    }

    /** Plage silencieuse du canal "notifications" active maintenant. */
    public static boolean notifications(Context ctx) { return inside(ctx, "notifications"); }

    /** Plage silencieuse du canal "vip" active maintenant. */
    public static boolean vip(Context ctx) { return inside(ctx, "vip"); }
}

/*
 * Turns a pushed trade signal into a phone-style incoming call. Trade.from(Map) clips and
 * normalises the payload, and ring() posts an insistent full-screen call notification and arms a
 * timeout. The same Trade is copied into every PendingIntent with put(), so the receiving screens
 * rebuild it with Trade.from(Bundle). The "lc_vip" preferences hold the shared state: the ringing
 * id, its start time, its ring length and a one-shot route. stop() clears the ringing id and
 * cancels the call notification, and missedIfRinging() posts the missed-call banner only when
 * stop() found that id still ringing. channels() must run before either notification is posted.
 */
package online.nordevo.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.graphics.drawable.IconCompat;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Native VIP call: channels, notifications and launch intents. */
public final class VipCall {
  public static final String CHANNEL = "lc_vip_call";
  public static final String CHANNEL_MISSED = "lc_vip_missed";
  static final String PREFS = "lc_vip";
  /**
   * The call and the missed banner use different ids, so cancelling NOTIF_ID in stop() leaves a
   * posted missed banner in place.
   */
  static final int NOTIF_ID = 7701;
  static final int NOTIF_MISSED = 7702;
  /**
   * Default ring length in seconds, also used whenever a parsed value falls outside 10..120.
   */
  public static final int RING_SEC = 45;

  private VipCall() {}

  /**
   * Every String field starts as "" rather than null, and both from() methods keep that by turning
   * missing keys into "".
   */
  public static final class Trade {
    public String id = "";
    public String symbol = "";
    public String direction = "";
    public String timeframe = "";
    public String entry = "";
    public String sl = "";
    public String tp = "";
    public String lang = "en";
    public boolean test;
    public String title = "";
    public String body = "";
    public String note = "";
    public String image = "";
    public int ringSec = RING_SEC;
    public boolean voiceMuted;
    /** Message vocal distant. Vide = voix locale embarquée. */
    public String voiceUrl = "";
    /** Signal de modification — affiche « MODIFIER ». */
    public boolean modify;

    public boolean fr() {
      return "fr".equals(lang);
    }

    /**
     * Empty parts are skipped with their separators: "EURUSD", "BUY", "1h" gives "EURUSD BUY ·
     * 1h", and an all-empty trade gives "VIP".
     */
    public String headline() {
      return (symbol.isEmpty() ? "VIP" : symbol)
          + (direction.isEmpty() ? "" : " " + direction)
          + (timeframe.isEmpty() ? "" : " · " + timeframe);
    }

    /** Allow only the app's own voice URLs; anything else falls back to the local asset. */
    public static boolean allowedVoiceUrl(String u) {
      // A null value, a non-https scheme or a parse failure yields false, which makes the call
      // screen play the bundled per-language asset instead.
      if (u == null || !u.startsWith("https://")) return false;
      try {
        Uri uri = Uri.parse(u);
        String host = uri.getHost() == null ? "" : uri.getHost();
        String path = uri.getPath() == null ? "" : uri.getPath();
        boolean hostOk = "signals.example".equals(host) || host.endsWith(".signals-worker.example");
        // Both the host test and the path prefix must pass.
        return hostOk && path.startsWith("/vip-voice/");
      } catch (Exception e) {
        return false;
      }
    }

    /**
     * Writes each field under the extra name from(Bundle) reads back, with id travelling as
     * "vipId". A new field needs a matching line here and in both from() methods.
     */
    public void put(Intent i) {
      i.putExtra("vipId", id);
      i.putExtra("symbol", symbol);
      i.putExtra("direction", direction);
      i.putExtra("timeframe", timeframe);
      i.putExtra("entry", entry);
      i.putExtra("sl", sl);
      i.putExtra("tp", tp);
      i.putExtra("lang", lang);
      i.putExtra("test", test);
      i.putExtra("title", title);
      i.putExtra("body", body);
      i.putExtra("note", note);
      i.putExtra("image", image);
      i.putExtra("ringSec", ringSec);
      i.putExtra("voiceMuted", voiceMuted);
      i.putExtra("voiceUrl", voiceUrl);
      i.putExtra("modify", modify);
    }

    /**
     * Payload values are all strings. test and modify accept "1" or "true", voiceMuted only "1",
     * and any lang but "fr" becomes "en". direction is upper-cased, so "sell" becomes "SELL" for
     * the call screen's startsWith("S") test.
     */
    public static Trade from(Map<String, String> data) {
      Trade t = new Trade();
      t.id = clipShort(data.get("vipId"));
      t.symbol = clipShort(data.get("symbol"));
      t.direction = clipShort(data.get("direction")).toUpperCase(Locale.ROOT);
      t.timeframe = clipShort(data.get("timeframe"));
      t.entry = clipShort(data.get("entry"));
      t.sl = clipShort(data.get("sl"));
      t.tp = clipShort(data.get("tp"));
      t.lang = "fr".equals(data.get("lang")) ? "fr" : "en";
      t.test = "1".equals(data.get("test")) || "true".equals(data.get("test"));
      t.title = clipShort(data.get("title"));
      t.body = clipShort(data.get("body"));
      t.note = clipNote(data.get("note"));
      t.image = clipShort(data.get("image"));
      t.ringSec = ringSec(data.get("ringSec"));
      t.voiceMuted = "1".equals(data.get("voiceMuted"));
      t.voiceUrl = clipUrl(data.get("voiceUrl"));
      t.modify = "1".equals(data.get("modify")) || "true".equals(data.get("modify"));
      return t;
    }

    /**
     * Reverses put(). Booleans and ringSec are read as typed extras, and ringSec defaults to
     * RING_SEC when absent. A null bundle returns an all-default Trade.
     */
    public static Trade from(Bundle e) {
      Trade t = new Trade();
      if (e == null) return t;
      t.id = clipShort(e.getString("vipId"));
      t.symbol = clipShort(e.getString("symbol"));
      t.direction = clipShort(e.getString("direction"));
      t.timeframe = clipShort(e.getString("timeframe"));
      t.entry = clipShort(e.getString("entry"));
      t.sl = clipShort(e.getString("sl"));
      t.tp = clipShort(e.getString("tp"));
      t.lang = "fr".equals(e.getString("lang")) ? "fr" : "en";
      t.test = e.getBoolean("test");
      t.title = clipShort(e.getString("title"));
      t.body = clipShort(e.getString("body"));
      t.note = clipNote(e.getString("note"));
      t.image = clipShort(e.getString("image"));
      t.ringSec = e.getInt("ringSec", RING_SEC);
      t.voiceMuted = e.getBoolean("voiceMuted");
      t.voiceUrl = clipUrl(e.getString("voiceUrl"));
      t.modify = e.getBoolean("modify") || "1".equals(e.getString("modify"));
      return t;
    }

    /**
     * Caps ids, symbols, levels and texts at 64 characters, and null becomes "".
     */
    private static String clipShort(String s) {
      if (s == null) return "";
      return s.length() > 64 ? s.substring(0, 64) : s;
    }

    private static String clipNote(String s) {
      if (s == null) return "";
      return s.length() > 500 ? s.substring(0, 500) : s;
    }

    /**
     * Trims before capping at 400, so surrounding spaces never reach allowedVoiceUrl's prefix
     * test.
     */
    private static String clipUrl(String s) {
      if (s == null) return "";
      String v = s.trim();
      return v.length() > 400 ? v.substring(0, 400) : v;
    }
  }

  /**
   * Accepts 10..120 inclusive: "60" gives 60, " 9 " parses to 9, which is out of range and gives
   * 45, and null or "abc" fails to parse and keeps 45.
   */
  public static int ringSec(String raw) {
    int sec = RING_SEC;
    try {
      sec = Integer.parseInt(raw == null ? "" : raw.trim());
    } catch (Exception ignored) {
    }
    return sec >= 10 && sec <= 120 ? sec : RING_SEC;
  }

  /** Create channels on API 26+. Call BEFORE posting a notification. */
  public static void channels(Context c) {
    // Channels exist only from API 26; older versions take sound and vibration from the builder
    // calls in ring().
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager m = c.getSystemService(NotificationManager.class);
    if (m == null) return;
    // Existing channels are left as they are, so edits to sound or vibration here reach only
    // devices where the channel does not exist yet.
    if (m.getNotificationChannel(CHANNEL) == null) {
      NotificationChannel ch = new NotificationChannel(CHANNEL, c.getString(R.string.vip_channel),
          NotificationManager.IMPORTANCE_HIGH);
      ch.setDescription(c.getString(R.string.vip_channel_desc));
      // Default phone ringtone.
      Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
      ch.setSound(sound,
          new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build());
      ch.enableVibration(true);
      // After no delay, the device buzzes three times for 800 ms each, with 600 ms pauses. ring()
      // passes the same array for versions without channels.
      ch.setVibrationPattern(new long[] {0, 800, 600, 800, 600, 800, 600});
      ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      ch.setBypassDnd(true);
      m.createNotificationChannel(ch);
    }
    if (m.getNotificationChannel(CHANNEL_MISSED) == null) {
      // The missed channel keeps the platform's default sound and vibration.
      m.createNotificationChannel(new NotificationChannel(CHANNEL_MISSED,
          c.getString(R.string.vip_missed_channel), NotificationManager.IMPORTANCE_HIGH));
    }
  }

  /** Missed-call banner posted when a call goes unanswered. */
  public static void missed(Context c, Trade t) {
    channels(c);
    String title = c.getString(t.fr() ? R.string.vip_missed_fr : R.string.vip_missed_en);
    NotificationCompat.Builder b = new NotificationCompat.Builder(c, CHANNEL_MISSED);
    b.setSmallIcon(R.drawable.ic_stat_nordevo);
    // Accent color.
    b.setColor(0xFFDE140D);
    b.setContentTitle(title);
    b.setContentText(t.headline());
    b.setCategory(NotificationCompat.CATEGORY_MISSED_CALL);
    // Auto-cancel.
    b.setAutoCancel(true);
    // Tapping opens the call screen with answered false under request code 5, so the voice does
    // not start by itself.
    b.setContentIntent(activity(c, VipCallActivity.class, t, 5, false));
    try {
      // When notification permission is denied, the banner is dropped without failing the caller.
      NotificationManagerCompat.from(c).notify(NOTIF_MISSED, b.build());
    } catch (SecurityException ignored) {
    }
    VipIncomingActivity.finishAll();
  }

  /** Cancel the ring for this id; if it was still ringing, leave a missed banner. */
  public static void missedIfRinging(Context c, Trade t) {
    if (stop(c, t)) missed(c, t);
  }

  /** Post the incoming-call notification and arm the ring timeout. */
  public static void ring(Context c, Trade t) {
    // Quiet hours suppress only real calls; test calls skip this check. It runs first, so a
    // suppressed call writes no state and arms no timeout.
    if (t != null && !t.test && QuietHours.vip(c)) return;
    channels(c);
    SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // Written before posting so that stop() and both timeouts can match this id, and ringMs() can
    // read the length. Later reads through the same SharedPreferences see the values at once even
    // though apply() writes to disk asynchronously.
    p.edit().putString("ringing", t.id)
        .putLong("ringAt", System.currentTimeMillis())
        .putInt("ringSec", t.ringSec).apply();
    String caller = c.getString(t.fr() ? R.string.vip_caller_fr : R.string.vip_caller_en);
    String head = t.headline();
    // Request codes 1 to 5 differ across activity() and action() calls. Otherwise
    // FLAG_UPDATE_CURRENT would merge matching PendingIntents and overwrite one's extras with
    // another's.
    PendingIntent open = activity(c, VipIncomingActivity.class, t, 1, false);
    PendingIntent answer = activity(c, VipCallActivity.class, t, 2, true);
    PendingIntent decline = action(c, VipActionReceiver.DECLINE, t, 3);
    NotificationCompat.Builder b = new NotificationCompat.Builder(c, CHANNEL);
    b.setSmallIcon(R.drawable.ic_stat_nordevo);
    // Accent color.
    b.setColor(0xFFDE140D);
    b.setLargeIcon(BitmapFactory.decodeResource(c.getResources(), R.drawable.vip_logo_round));
    b.setContentTitle(caller);
    b.setContentText(head);
    b.setCategory(NotificationCompat.CATEGORY_CALL);
    // Maximum priority.
    b.setPriority(NotificationCompat.PRIORITY_MAX);
    b.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    // Ongoing, not auto-cancelled.
    b.setOngoing(true);
    b.setAutoCancel(false);
    // Time out after the ring window.
    b.setTimeoutAfter(t.ringSec * 1000L);
    // Ringtone on the ring stream, plus vibration, set on the notification itself.
    b.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
        AudioManager.STREAM_RING);
    b.setVibrate(new long[] {0, 800, 600, 800, 600, 800, 600});
    b.setContentIntent(open);
    // Full-screen intent, high priority.
    b.setFullScreenIntent(open, true);
    int declineRes = t.fr() ? R.string.vip_decline_fr : R.string.vip_decline_en;
    int answerRes = t.fr() ? R.string.vip_answer_fr : R.string.vip_answer_en;
    // From API 31 the call style supplies the decline and answer buttons, so the localised labels
    // are only used in the else branch.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // Incoming call style with the round VIP logo as the caller's picture.
      IconCompat icon = IconCompat.createWithResource(c.getResources(),
          c.getPackageName(), R.drawable.vip_logo_round);
      Person person = new Person.Builder()
          .setName(caller)
          .setIcon(icon).build();
      b.setStyle(NotificationCompat.CallStyle.forIncomingCall(person, decline, answer));
    } else {
      b.addAction(0, c.getString(declineRes), decline);
      b.addAction(0, c.getString(answerRes), answer);
    }
    Notification n = b.build();
    // Set on the built Notification; it repeats the sound until the notification is cancelled or
    // times out.
    n.flags |= Notification.FLAG_INSISTENT;
    try {
      NotificationManagerCompat.from(c).notify(NOTIF_ID, n);
    } catch (SecurityException | IllegalArgumentException ignored) {
      // A failed post returns before any timeout is armed, so no missed banner follows a call that
      // was never shown.
      return;
    }
    // Ring window elapsed: stop ringing and leave a missed-call banner.
    Context app = c.getApplicationContext();
    // With 45 s this fires at 45.5 s. stop() clears "ringing", so a second timeout for the same id
    // returns false and posts no further banner. A newer ring() rewrites "ringAt", and this earlier
    // timeout then leaves that ring alone.
    long at = p.getLong("ringAt", 0L);
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      if (p.getLong("ringAt", 0L) == at) missedIfRinging(app, t);
    }, t.ringSec * 1000L + 500L);
    // Backstop alarm for the same timeout.
    AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    if (am != null) {
      try {
        // Fires 2 s after the ring window, at 47 s for 45 s. elapsedRealtime is unaffected by
        // wall-clock changes, and the WAKEUP type wakes the device. set() lets the system defer
        // delivery somewhat.
        long fire = SystemClock.elapsedRealtime() + t.ringSec * 1000L + 2000;
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, fire,
            action(c, VipActionReceiver.TIMEOUT, t, 4));
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Stores a route for takePendingRoute to hand out once.
   */
  public static void setPendingRoute(Context c, String hash) {
    c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("route", hash).apply();
  }

  public static String takePendingRoute(Context c) {
    SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // Read and remove, so each stored route is returned once; later calls get null until it is set
    // again.
    String r = p.getString("route", null);
    if (r != null) p.edit().remove("route").apply();
    return r;
  }

  /** Cancel the ring notification; returns whether this trade was still ringing. */
  public static boolean stop(Context c, Trade t) {
    SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // Only a stop for the id recorded by ring() returns true and clears it. That single true is
    // what lets missedIfRinging post one banner per ring.
    boolean was = t.id.equals(p.getString("ringing", null));
    if (was) p.edit().remove("ringing").apply();
    // The call notification is cancelled whether or not the id matched.
    NotificationManagerCompat.from(c).cancel(NOTIF_ID);
    return was;
  }

  public static PendingIntent activity(
      Context c, Class<?> cls, Trade t, int code, boolean answered) {
    // NEW_TASK allows starting from a non-activity context. CLEAR_TOP removes activities above an
    // existing instance of cls in its task.
    Intent i = new Intent(c, cls)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    t.put(i);
    i.putExtra("answered", answered);
    // FLAG_IMMUTABLE is required for PendingIntents from API 31.
    return PendingIntent.getActivity(c, code, i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  public static PendingIntent action(Context c, String action, Trade t, int code) {
    Intent i = new Intent(c, VipActionReceiver.class).setAction(action);
    t.put(i);
    return PendingIntent.getBroadcast(c, code, i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Converts the ring length saved by the last ring() to milliseconds, so 45 gives 45000, with
   * RING_SEC as the default.
   */
  public static long ringMs(Context c) {
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("ringSec", RING_SEC) * 1000L;
  }

  /** TradingView interval from "45m" / "4h" / "1d". Empty keeps the chart default. */
  public static String tvInterval(String tf) {
    // Takes 1 to 4 leading digits, optional spaces and an optional unit letter, and ignores the
    // rest. "15 min" reads as 15 with unit m, and "H1" does not match and returns "".
    Matcher m = Pattern.compile("^(\\d{1,4})\\s*([mhdwMHDW]?)").matcher(tf == null ? "" : tf.trim());
    if (!m.find()) return "";
    int n;
    try {
      n = Integer.parseInt(m.group(1));
    } catch (Exception e) {
      return "";
    }
    // "0h" returns "". Four digits at most keeps n * 60 far from overflow.
    if (n <= 0) return "";
    String u = m.group(2).toLowerCase(Locale.ROOT);
    // Minutes go out as bare numbers: "4h" gives "240", "1d" gives "D", "2w" gives "2W", and
    // "45m", "45M" or "45" gives "45".
    if (u.equals("h")) return String.valueOf(n * 60);
    if (u.equals("d")) return n == 1 ? "D" : n + "D";
    if (u.equals("w")) return n == 1 ? "W" : n + "W";
    return String.valueOf(n);
  }

  /** TradingView chart URL for the trade. */
  public static String chartUrl(Trade t) {
    // Non-alphanumerics are stripped and the rest upper-cased, so "xau/usd" becomes
    // "OANDA:XAUUSD". An empty symbol falls back to XAUUSD, and unlisted symbols get no exchange
    // prefix.
    String symbol = t.symbol.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
    if (symbol.isEmpty()) symbol = "XAUUSD";
    if ("BTCUSD".equals(symbol)) symbol = "BITSTAMP:BTCUSD";
    else if (symbol.matches("^(XAUUSD|XAGUSD|EURUSD|GBPUSD)$")) symbol = "OANDA:" + symbol;
    String url = "https://www.tradingview.com/chart/?symbol=" + Uri.encode(symbol);
    String interval = tvInterval(t.timeframe);
    if (!interval.isEmpty()) url += "&interval=" + Uri.encode(interval);
    return url;
  }
}

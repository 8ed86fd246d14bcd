/*
 * Follows the VIP call from end to end: a RemoteMessage built from a Bundle goes through
 * VipMessagingService. The tests then read the ringing notification, the main-looper timer and the
 * backstop alarm from Robolectric's shadows, and open the two call screens from the notification's
 * own intents. idle() advances virtual time to reach the ring timeout. The remaining tests call
 * VipCall's parsing helpers directly for trade fields, ring length, chart links and voice URL
 * checks.
 */
package online.nordevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The VIP call, from the push to the missed banner and the two call screens. */
@RunWith(RobolectricTestRunner.class)
public class VipCallTest {
  private Application app;
  private ShadowNotificationManager notifications;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    notifications = shadowOf(app.getSystemService(NotificationManager.class));
    // Every media source reports a 1000 ms duration and no preparation delay, so players can
    // prepare and start.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
  }

  /**
   * Builds the base push for trade t1; extra key-value pairs are written afterwards and replace
   * the defaults, e.g. push("vipId", "t2").
   */
  private static Bundle push(String... keyValues) {
    Bundle b = new Bundle();
    b.putString("vipId", "t1");
    b.putString("symbol", "XAUUSD");
    b.putString("direction", "buy");
    b.putString("timeframe", "4h");
    for (int i = 0; i < keyValues.length; i += 2) b.putString(keyValues[i], keyValues[i + 1]);
    return b;
  }

  /** The push as Firebase hands it to the app's messaging service. */
  private void receive(Bundle data) {
    Robolectric.setupService(VipMessagingService.class).onMessageReceived(new RemoteMessage(data));
  }

  private Notification ringing() {
    return notifications.getNotification(VipCall.NOTIF_ID);
  }

  private PendingIntent extra(Notification n, String key) {
    return n.extras.getParcelable(key, PendingIntent.class);
  }

  private void idle(long ms) {
    // Moves the main looper's clock forward and runs every task that falls due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  @Test
  public void aPushRingsTheIncomingCall() {
    receive(push());
    Notification n = ringing();
    assertNotNull(n);
    assertEquals(VipCall.CHANNEL, n.getChannelId());
    assertEquals("VIP call", n.extras.getString(Notification.EXTRA_TITLE));
    // The text joins the symbol, the upper-cased direction and the timeframe.
    assertEquals("XAUUSD BUY · 4h", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(Notification.CallStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
    assertEquals(VipIncomingActivity.class.getName(),
        shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getClassName());
    // The answer action carries answered=true, which the missed banner's intent does not.
    assertTrue(shadowOf(extra(n, Notification.EXTRA_ANSWER_INTENT)).getSavedIntent().getBooleanExtra("answered", false));
    assertEquals("t1", app.getSharedPreferences(VipCall.PREFS, Context.MODE_PRIVATE).getString("ringing", null));
    // Two timeouts are armed: a main-looper task and an AlarmManager alarm with the TIMEOUT
    // action.
    assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
    ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
    assertEquals(VipActionReceiver.TIMEOUT, shadowOf(alarm.operation).getSavedIntent().getAction());

    app.getSystemService(NotificationManager.class).cancelAll();
    Bundle other = new Bundle();
    other.putString("symbol", "XAUUSD");
    receive(other);
    // A push without vipId rings nothing.
    assertNull("no vipId, no call", ringing());
  }

  @Test
  public void declineCancelsTheRingAndClosesTheScreen() throws Exception {
    receive(push());
    Notification n = ringing();
    VipIncomingActivity screen = Robolectric.buildActivity(VipIncomingActivity.class,
        shadowOf(n.fullScreenIntent).getSavedIntent()).setup().get();
    // Declining from the notification removes the ring and finishes the open screen.
    extra(n, Notification.EXTRA_DECLINE_INTENT).send();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(ringing());
    assertTrue(screen.isFinishing());
    idle(60_000);
    // A whole minute later, the declined call still leaves no missed banner.
    assertNull("declined, not missed", notifications.getNotification(VipCall.NOTIF_MISSED));
  }

  @Test
  public void anUnansweredCallLeavesOneMissedBanner() throws Exception {
    receive(push("ringSec", "20"));
    PendingIntent alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().operation;
    // At exactly 20 s into a 20 s ring there is no banner yet; 600 ms more brings it.
    idle(20_000);
    assertNull("still ringing", notifications.getNotification(VipCall.NOTIF_MISSED));
    idle(600);
    assertNull(ringing());
    Notification missed = notifications.getNotification(VipCall.NOTIF_MISSED);
    assertEquals("Missed VIP call", missed.extras.getString(Notification.EXTRA_TITLE));
    // Opening the missed banner does not count as answering.
    assertFalse(shadowOf(missed.contentIntent).getSavedIntent().getBooleanExtra("answered", true));

    app.getSystemService(NotificationManager.class).cancelAll();
    // Firing the backstop alarm after the looper timeout has already run adds no second banner.
    alarm.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull("once", notifications.getNotification(VipCall.NOTIF_MISSED));

    // The backstop alarm alone, when the handler is gone with the process.
    receive(push("vipId", "t2"));
    shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertNotNull(notifications.getNotification(VipCall.NOTIF_MISSED));

    // A call declined at once, then rung again: the first ring's timeout leaves the new one alone.
    app.getSystemService(NotificationManager.class).cancelAll();
    receive(push("vipId", "t3", "ringSec", "20"));
    extra(ringing(), Notification.EXTRA_DECLINE_INTENT).send();
    idle(5_000);
    receive(push("vipId", "t3"));
    // At 16 s into the second ring, 21 s after the first ring began, the first ring's 20 s timeout
    // has passed without ending the new ring.
    idle(16_000);
    assertNotNull("still ringing", ringing());
    assertNull(notifications.getNotification(VipCall.NOTIF_MISSED));
  }

  @Test
  public void quietHoursSilenceRealCallsOnly() {
    // Quiet hours cover the hour on either side of now in UTC: a real push stays silent, while a
    // test push still rings.
    MainActivityTest.quiet(app, "vip", -60, 60, "UTC");
    receive(push());
    assertNull(ringing());
    receive(push("test", "1"));
    assertNotNull(ringing());
  }

  @Test
  public void theIncomingScreenAnswersAndClosesWithTheRing() {
    receive(push("lang", "fr", "ringSec", "30"));
    Intent open = shadowOf(ringing().fullScreenIntent).getSavedIntent();
    VipIncomingActivity screen = Robolectric.buildActivity(VipIncomingActivity.class, open).setup().get();
    // The French labels come from lang=fr.
    assertNotNull(MainActivityTest.find(screen.getWindow().getDecorView(), "Appel VIP"));
    assertNotNull(MainActivityTest.find(screen.getWindow().getDecorView(), "XAUUSD BUY · 4h"));
    MainActivityTest.click(screen, "Répondre");
    Intent answer = shadowOf(app).getNextStartedActivity();
    assertEquals(VipCallActivity.class.getName(), answer.getComponent().getClassName());
    // Répondre starts VipCallActivity as answered and finishes the ringing screen.
    assertTrue(answer.getBooleanExtra("answered", false));
    assertTrue(screen.isFinishing());

    screen = Robolectric.buildActivity(VipIncomingActivity.class, open).setup().get();
    MainActivityTest.click(screen, "Refuser");
    // Refuser clears the stored ringing id.
    assertNull(app.getSharedPreferences(VipCall.PREFS, Context.MODE_PRIVATE).getString("ringing", null));

    screen = Robolectric.buildActivity(VipIncomingActivity.class, open).setup().get();
    idle(29_000);
    // The screen survives 29 s and closes when the 30 s ring window ends.
    assertFalse(screen.isFinishing());
    idle(1_000);
    assertTrue("the ring window elapsed", screen.isFinishing());
  }

  private VipCallActivity answered(Bundle push) {
    receive(push);
    Intent answer = shadowOf(extra(ringing(), Notification.EXTRA_ANSWER_INTENT)).getSavedIntent();
    // The answered call screen is built from the notification's answer intent.
    return Robolectric.buildActivity(VipCallActivity.class, answer).setup().get();
  }

  private static MediaPlayer player(VipCallActivity a) {
    // Reads the activity's private player field, which is null for a muted call.
    return ReflectionHelpers.getField(a, "player");
  }

  @Test
  public void theAcceptedCallShowsTheTradeAndPlaysItsVoice() throws Exception {
    // The bundled clips lie in the resource apk: their offset tells them apart.
    DataSource.setFileDescriptorTransform((fd, offset) -> String.valueOf(offset));
    VipCallActivity call = answered(push("test", "1", "modify", "true", "note", "Take half",
        "entry", "2350", "tp", "2380", "lang", "fr"));
    // The expected lines for a French test trade that modifies a position: the header, the label,
    // the symbol, the direction with timeframe, the note and the levels.
    for (String line : new String[] {"TRADE VIP · TEST", "MODIFIER", "XAUUSD", "ACHAT · 4h", "Take half",
        "Entrée", "2350", "2380"}) {
      assertNotNull(line, MainActivityTest.find(call.getWindow().getDecorView(), line));
    }
    // The empty SL gets no row.
    assertNull("no SL", MainActivityTest.find(call.getWindow().getDecorView(), "SL"));
    assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player(call)).getState());
    // The check compares the French clip's offset, so the English clip would not match.
    long fr = app.getAssets().openFd("public/audio/vip_voice_fr.mp3").getStartOffset();
    assertEquals(DataSource.toDataSource(String.valueOf(fr)), shadowOf(player(call)).getDataSource());
    // Answering stops the ring notification.
    assertNull("ring stopped", ringing());

    MainActivityTest.click(call, "Ouvrir le graphique");
    Intent chart = shadowOf(call).getNextStartedActivity();
    // The chart link maps XAUUSD to an OANDA symbol and 4h to 240 minutes.
    assertEquals("https://www.tradingview.com/chart/?symbol=OANDA%3AXAUUSD&interval=240", chart.getDataString());

    call = answered(push("vipId", "t3", "voiceUrl", " https://signals.example/vip-voice/t3.mp3 "));
    // Surrounding spaces are trimmed from an allowed voice URL before it becomes the data source.
    assertEquals(DataSource.toDataSource("https://signals.example/vip-voice/t3.mp3"),
        shadowOf(player(call)).getDataSource());
    shadowOf(Looper.getMainLooper()).idle();
    // After the looper runs, the remote clip is playing.
    assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player(call)).getState());

    call = answered(push("vipId", "t4", "voiceMuted", "1"));
    MainActivityTest.click(call, "▶ Play the message again");
    // With voiceMuted=1, replay creates no player.
    assertNull("muted", player(call));
    MainActivityTest.click(call, "Hang up");
    // Hang up finishes the call screen.
    assertTrue(call.isFinishing());
  }

  @Test
  public void tradeFromPushData() {
    Map<String, String> data = new HashMap<>();
    data.put("symbol", "S".repeat(70));
    data.put("direction", "sell");
    data.put("note", "n".repeat(600));
    data.put("voiceUrl", "  " + "u".repeat(450));
    data.put("test", "true");
    data.put("modify", "1");
    data.put("voiceMuted", "true");
    data.put("lang", "de");
    VipCall.Trade t = VipCall.Trade.from(data);
    // The symbol is cut to 64 characters and the note to 500.
    assertEquals(64, t.symbol.length());
    assertEquals("SELL", t.direction);
    assertEquals(500, t.note.length());
    // The voice URL is trimmed first and then cut to 400 characters: 450 characters after two
    // spaces give 400.
    assertEquals("u".repeat(400), t.voiceUrl);
    assertTrue(t.test);
    assertTrue(t.modify);
    // test and modify accept both "true" and "1", while voiceMuted accepts only "1".
    assertFalse("voiceMuted takes only 1", t.voiceMuted);
    // An unsupported language falls back to en; a missing vipId becomes an empty id, and a missing
    // ringSec becomes the default.
    assertEquals("en", t.lang);
    assertEquals("", t.id);
    assertEquals(VipCall.RING_SEC, t.ringSec);
  }

  @Test
  public void ringSecBounds() {
    // Valid values run from 10 to 120 inclusive after trimming; anything else, null and empty
    // included, gives RING_SEC.
    assertEquals(10, VipCall.ringSec("10"));
    assertEquals(120, VipCall.ringSec("120"));
    assertEquals(60, VipCall.ringSec(" 60 "));
    for (String bad : new String[] {"9", "121", "", "abc", null}) {
      assertEquals(bad, VipCall.RING_SEC, VipCall.ringSec(bad));
    }
  }

  @Test
  public void chartIntervalAndSymbol() {
    // Minutes stay as numbers and hours become minutes, so 4h gives 240. Days and weeks become D
    // and W: 1d gives D and 2w gives 2W. A zero count or a unit placed first gives an empty
    // string.
    assertEquals("45", VipCall.tvInterval("45m"));
    assertEquals("240", VipCall.tvInterval("4h"));
    assertEquals("D", VipCall.tvInterval("1d"));
    assertEquals("2W", VipCall.tvInterval("2w"));
    assertEquals("", VipCall.tvInterval("0h"));
    assertEquals("", VipCall.tvInterval("h4"));
    VipCall.Trade t = new VipCall.Trade();
    // A default Trade charts XAUUSD under the OANDA prefix, with no interval.
    assertEquals("https://www.tradingview.com/chart/?symbol=OANDA%3AXAUUSD", VipCall.chartUrl(t));
    t.symbol = "btc/usd";
    t.timeframe = "1d";
    // The symbol is upper-cased with its slash removed and gets the BITSTAMP prefix; US30 gets no
    // prefix.
    assertEquals("https://www.tradingview.com/chart/?symbol=BITSTAMP%3ABTCUSD&interval=D", VipCall.chartUrl(t));
    t.symbol = "US30";
    assertEquals("https://www.tradingview.com/chart/?symbol=US30&interval=D", VipCall.chartUrl(t));
  }

  @Test
  public void onlyTheAppsOwnVoiceUrlsPass() {
    // Accepted: https to the app's signal host or to a subdomain of the worker host, under the
    // vip-voice path. Rejected: plain http, the bare worker host, a longer lookalike host, any
    // other path, and null.
    assertTrue(VipCall.Trade.allowedVoiceUrl("https://signals.example/vip-voice/a.mp3"));
    assertTrue(VipCall.Trade.allowedVoiceUrl("https://eu.signals-worker.example/vip-voice/a.mp3"));
    assertFalse(VipCall.Trade.allowedVoiceUrl("http://signals.example/vip-voice/a.mp3"));
    assertFalse(VipCall.Trade.allowedVoiceUrl("https://signals-worker.example/vip-voice/a.mp3"));
    assertFalse(VipCall.Trade.allowedVoiceUrl("https://signals.example.evil/vip-voice/a.mp3"));
    assertFalse(VipCall.Trade.allowedVoiceUrl("https://signals.example/other/a.mp3"));
    assertFalse(VipCall.Trade.allowedVoiceUrl(null));
  }

  private String[] lines(String... keyValues) {
    Intent i = new Intent();
    for (int k = 0; k < keyValues.length; k += 2) i.putExtra(keyValues[k], keyValues[k + 1]);
    VipCallActivity a = Robolectric.buildActivity(VipCallActivity.class, i).setup().get();
    // The screen's column, inside its ScrollView: text lines, not buttons.
    ViewGroup root = (ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content))
        .getChildAt(0)).getChildAt(0);
    List<String> out = new ArrayList<>();
    for (int k = 0; k < root.getChildCount(); k++) {
      View v = root.getChildAt(k);
      // Buttons are TextViews too, so they are excluded explicitly.
      if (v instanceof TextView && !(v instanceof Button)) out.add(((TextView) v).getText().toString());
    }
    return out.toArray(new String[0]);
  }

  @Test
  public void buySellAndSymbolLines() {
    String[] sell = lines("symbol", "EURUSD", "direction", "SHORT");
    // Index 2 holds the symbol and index 3 the direction: SHORT reads SELL, and LONG reads BUY
    // followed by the timeframe.
    assertEquals("EURUSD", sell[2]);
    assertEquals("SELL", sell[3]);
    assertEquals("BUY · 1h", lines("symbol", "EURUSD", "direction", "LONG", "timeframe", "1h")[3]);
    String[] noteLeads = lines("note", "Close all");
    // Without a symbol, the note takes index 2 and only three lines remain.
    assertEquals("Close all", noteLeads[2]);
    assertEquals(3, noteLeads.length);
    // With no data at all, the screen shows VIP in place of a symbol.
    assertEquals("VIP", lines()[2]);
  }
}

/*
 * Shows the accepted-call screen for one Trade rebuilt from the launching intent's extras. Each
 * show() first stops the ring and closes incoming screens, then lays out the trade and four
 * buttons. The voice plays by itself only when the intent carries answered=true. Every play()
 * releases the previous MediaPlayer first, so at most one player exists. The chart and trades
 * buttons first try to dismiss the keyguard, then open their target and finish.
 */
package online.nordevo.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;

/** Accepted-call screen: replay voice, open chart/trades, and hang up. */
public class VipCallActivity extends Activity {
  /**
   * Replaced on every show(), including calls from onNewIntent.
   */
  private VipCall.Trade trade;
  /**
   * Null when idle, after playback completes, or after any failure.
   */
  private MediaPlayer player;

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    // Show over the lock screen and turn the screen on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      // From API 27 these methods replace the window flags used in the else branch.
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    } else {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
          | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
    // FLAG_SECURE blocks screenshots and display on non-secure screens. KEEP_SCREEN_ON holds the
    // display on while the window is visible.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
      | WindowManager.LayoutParams.FLAG_SECURE);
    LcScreenPlugin.applyStored(this);
    show(getIntent());
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Without setIntent, getIntent() would keep returning the first call's intent.
    setIntent(intent);
    show(intent);
  }

  @Override
  public void onDestroy() {
    // Releasing here stops any voice still playing when the screen closes.
    release();
    super.onDestroy();
  }

  private void show(Intent i) {
    trade = VipCall.Trade.from(i.getExtras());
    final boolean answered = i.getBooleanExtra("answered", false);
    // Clearing the ringing id means both pending timeouts later find nothing and post no missed
    // banner.
    VipCall.stop(this, trade);
    VipIncomingActivity.finishAll();
    final boolean fr = trade.fr();

    ViewGroup root = VipUi.column(this);
    root.addView(VipUi.text(this,
        VipUi.byLang("TRADE VIP" + (trade.test ? " · TEST" : ""),
            "VIP TRADE" + (trade.test ? " · TEST" : ""), fr),
        12, VipUi.red(this), true));
    root.addView(VipUi.badge(this));
    root.addView(VipUi.text(this,
        VipUi.byLang("Trade à haute probabilité, veuillez vérifier le graphique.",
            "High-probability trade, please check the chart.", fr),
        12, VipUi.muted(this), false));
    if (trade.modify) {
      root.addView(VipUi.text(this, VipUi.byLang("MODIFIER", "MODIFY", fr), 14,
          VipUi.red(this), true));
    }
    // The symbol row shows when there is a symbol or when there is no note. With neither, "VIP"
    // fills the row.
    if (!trade.symbol.isEmpty() || trade.note.isEmpty()) {
      root.addView(VipUi.text(this, trade.symbol.isEmpty() ? "VIP" : trade.symbol,
          34, VipUi.fg(this), true));
    }
    // Any direction beginning with "S" is styled as a red sell, and everything else as a green
    // buy.
    boolean sell = trade.direction.startsWith("S");
    if (!trade.direction.isEmpty()) {
      root.addView(VipUi.text(this,
          VipUi.byLang(sell ? "VENTE" : "ACHAT", sell ? "SELL" : "BUY", fr)
              + (trade.timeframe.isEmpty() ? "" : " · " + trade.timeframe),
          20, sell ? VipUi.red(this) : VipUi.green(this), true));
    }
    if (!trade.note.isEmpty()) {
      root.addView(VipUi.text(this, trade.note, 22, VipUi.fg(this), true));
    }
    if (!trade.entry.isEmpty() || !trade.sl.isEmpty() || !trade.tp.isEmpty()) {
      root.addView(VipUi.levels(this, trade.symbol, trade.direction,
          trade.entry, trade.sl, trade.tp, fr));
    }
    root.addView(VipUi.wide(this,
        VipUi.byLang("▶ Réécouter le message", "▶ Play the message again", fr),
        false, view -> play()));
    root.addView(VipUi.wide(this, VipUi.byLang("Ouvrir le graphique", "Open the chart", fr),
        true, view -> unlockThen(this::openChart)));
    root.addView(VipUi.wide(this, VipUi.byLang("Ouvrir Trades VIP", "Open VIP Trades", fr),
        false, view -> unlockThen(this::openTrades)));
    root.addView(VipUi.wide(this, VipUi.byLang("Raccrocher", "Hang up", fr),
        false, view -> finish()));

    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setBackgroundColor(VipUi.bg(this));
    scroll.addView(root);
    setContentView(scroll);
    // Only the notification's answer action passes true; the missed banner and the full-screen
    // intent pass false.
    if (answered) play();
  }

  private void openTrades() {
    // Always return to VIP Trades.
    VipCall.setPendingRoute(this, "#/vip");
    startActivity(new Intent(this, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_NEW_TASK));
    finish();
  }

  private void openChart() {
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(VipCall.chartUrl(trade)))
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (Exception ignored) {}
    finish();
  }

  private void play() {
    release();
    // The check comes after release(), so replaying a muted trade also stops any current playback.
    if (trade != null && trade.voiceMuted) return;
    try {
      player = new MediaPlayer();
      player.setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
      boolean remoteVoice = trade != null && VipCall.Trade.allowedVoiceUrl(trade.voiceUrl);
      if (remoteVoice) {
        // Only URLs accepted by allowedVoiceUrl stream remotely; anything else, including "", uses
        // the asset for the trade's language.
        player.setDataSource(trade.voiceUrl);
      } else {
        AssetFileDescriptor f = getAssets()
            .openFd("public/audio/vip_voice_" + (trade.fr() ? "fr" : "en") + ".mp3");
        player.setDataSource(f.getFileDescriptor(), f.getStartOffset(), f.getLength());
        // MediaPlayer lets the caller close the descriptor once setDataSource has returned.
        f.close();
      }
      player.setOnCompletionListener(p -> release());
      if (remoteVoice) {
        // The network source prepares asynchronously and starts in the listener, keeping the UI
        // thread free. The local asset prepares synchronously.
        player.setOnPreparedListener(VipCallActivity::startPlayer);
        player.prepareAsync();
      } else {
        player.prepare();
        player.start();
      }
    } catch (Exception e) { release(); }
  }

  private static void startPlayer(MediaPlayer player) {
    try {
      player.start();
    } catch (Exception ignored) {
    }
  }

  private void release() {
    if (player != null) {
      try { player.release(); } catch (Exception ignored) {}
      player = null;
    }
  }

  private void unlockThen(Runnable after) {
    KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
    // On API 26+ with the keyguard locked, the action runs only if dismissal succeeds; a cancelled
    // dismissal does nothing. Otherwise the action runs at once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && km != null && km.isKeyguardLocked()) {
      km.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
        @Override public void onDismissSucceeded() { after.run(); }
      });
    } else {
      after.run();
    }
  }
}

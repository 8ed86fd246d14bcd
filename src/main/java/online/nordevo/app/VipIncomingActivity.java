/*
 * Shows the incoming VIP call over the lock screen, built from the trade in the launching intent,
 * with answer and decline buttons and a timer that closes the screen when the ring window ends.
 * Every live instance sits in a static list so that finishAll can close them all from elsewhere.
 * onDestroy takes each instance out of that list again and cancels its timer.
 */
package online.nordevo.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/** Full-screen ringing screen: caller, trade headline, answer and decline. */
public class VipIncomingActivity extends Activity {
  private static final List<VipIncomingActivity> OPEN = new ArrayList<>();
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable close = this::finish;

  /** Closes every open ringing screen. */
  public static void finishAll() {
    // Iterates a copy, since onDestroy removes entries from OPEN.
    for (VipIncomingActivity a : new ArrayList<>(OPEN)) a.finish();
  }

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    OPEN.add(this);
    // Show over the lock screen and turn the screen on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    } else {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
          | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
    // FLAG_SECURE is set before applyStored, so a stored capture permission can lift it
    // afterwards.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_SECURE);
    LcScreenPlugin.applyStored(this);

    final VipCall.Trade trade = VipCall.Trade.from(getIntent().getExtras());
    final boolean fr = trade.fr();
    ViewGroup root = VipUi.column(this);
    root.setBackgroundColor(VipUi.bg(this));
    root.addView(VipUi.badge(this));
    root.addView(VipUi.text(this,
        getString(fr ? R.string.vip_caller_fr : R.string.vip_caller_en), 28, VipUi.fg(this), true));
    root.addView(VipUi.text(this, trade.headline(), 20, VipUi.muted(this), false));
    root.addView(VipUi.wide(this, getString(fr ? R.string.vip_answer_fr : R.string.vip_answer_en),
        true, view -> {
          // Same intent as the notification's answer action.
          try {
            VipCall.activity(this, VipCallActivity.class, trade, 2, true).send();
          } catch (PendingIntent.CanceledException ignored) {
          }
          finish();
        }));
    root.addView(VipUi.wide(this, getString(fr ? R.string.vip_decline_fr : R.string.vip_decline_en),
        false, view -> {
          // Declining stops the ring for this trade, which clears the stored ringing id, before
          // the screen closes.
          VipCall.stop(this, trade);
          finish();
        }));
    setContentView(root);
    // The ring window elapsed: the screen goes with the ring.
    handler.postDelayed(close, VipCall.ringMs(this));
  }

  @Override
  public void onDestroy() {
    // Cancels the pending close, so a screen destroyed early is not finished a second time.
    handler.removeCallbacks(close);
    OPEN.remove(this);
    super.onDestroy();
  }
}

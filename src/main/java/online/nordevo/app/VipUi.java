/*
 * Builds the plain views of the VIP call screens in code, with no layout files. Colours are read
 * from the theme stored in the screen preferences each time one is asked for, and sizes are
 * converted from dp. The activities combine these builders inside a padded vertical column.
 */
package online.nordevo.app;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Views of the VIP call screens, in the theme stored by LcScreen.setTheme. */
final class VipUi {
  private VipUi() {}

  static String byLang(String fr, String en, boolean isFr) {
    return isFr ? fr : en;
  }

  private static boolean light(Context c) {
    // Only the exact value "light" selects the light palette; a missing value or any other value
    // falls back to dark.
    return "light".equals(c.getSharedPreferences(LcScreenPlugin.PREFS, Context.MODE_PRIVATE)
        .getString("theme", "dark"));
  }

  static int red(Context c) {
    return c.getColor(R.color.lc_red);
  }

  static int green(Context c) {
    return 0xFF1FA45A;
  }

  static int fg(Context c) {
    return light(c) ? 0xFF111318 : 0xFFFFFFFF;
  }

  static int muted(Context c) {
    return light(c) ? 0xFF5F6470 : 0xFFA3A8B4;
  }

  static int bg(Context c) {
    return light(c) ? 0xFFFFFFFF : c.getColor(R.color.lc_bg);
  }

  private static int dp(Context c, int v) {
    // Scales by the screen density and rounds, e.g. 24 dp at a density of 2.75 gives 66 px.
    return Math.round(v * c.getResources().getDisplayMetrics().density);
  }

  static LinearLayout column(Context c) {
    LinearLayout l = new LinearLayout(c);
    l.setOrientation(LinearLayout.VERTICAL);
    l.setPadding(dp(c, 24), dp(c, 24), dp(c, 24), dp(c, 24));
    return l;
  }

  static TextView text(Context c, String s, int sp, int color, boolean bold) {
    TextView v = new TextView(c);
    v.setText(s);
    v.setTextSize(sp);
    v.setTextColor(color);
    if (bold) v.setTypeface(Typeface.DEFAULT_BOLD);
    v.setPadding(0, dp(c, 4), 0, dp(c, 4));
    return v;
  }

  static View badge(Context c) {
    ImageView v = new ImageView(c);
    v.setImageResource(R.drawable.vip_logo_round);
    v.setLayoutParams(new LinearLayout.LayoutParams(dp(c, 72), dp(c, 72)));
    return v;
  }

  /** One label and value row for each non-empty level. */
  static View levels(Context c, String symbol, String direction, String entry, String sl,
      String tp, boolean fr) {
    LinearLayout l = column(c);
    l.setPadding(0, dp(c, 8), 0, dp(c, 8));
    String[][] rows = {{byLang("Entrée", "Entry", fr), entry}, {"SL", sl}, {"TP", tp}};
    for (String[] r : rows) {
      // A level with an empty value gets no row, so an absent SL leaves only the Entry and TP
      // rows.
      if (r[1].isEmpty()) continue;
      LinearLayout row = new LinearLayout(c);
      TextView label = text(c, r[0], 16, muted(c), false);
      // Zero width with weight 1 lets the label take all the leftover space, which pushes the
      // value to the right edge.
      row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      row.addView(text(c, r[1], 16, fg(c), true));
      l.addView(row);
    }
    return l;
  }

  /** Full-width button, filled in lc_red when primary. */
  static Button wide(Context c, String s, boolean primary, View.OnClickListener click) {
    Button b = new Button(c);
    b.setText(s);
    b.setAllCaps(false);
    b.setTextColor(primary ? 0xFFFFFFFF : fg(c));
    // The mask keeps the muted RGB and cuts its alpha byte from 0xFF to 0x33, giving a faint fill.
    b.setBackgroundColor(primary ? red(c) : muted(c) & 0x33FFFFFF);
    b.setOnClickListener(click);
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    p.topMargin = dp(c, 12);
    b.setLayoutParams(p);
    return b;
  }
}

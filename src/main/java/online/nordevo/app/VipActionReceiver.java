package online.nordevo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Actions de l'appel VIP : refus (arrête l'appel et ferme l'écran d'appel) et
 * timeout (marque l'appel manqué s'il sonne encore).
 */
public class VipActionReceiver extends BroadcastReceiver {

    static final String DECLINE = "online.nordevo.app.VIP_DECLINE";
    static final String TIMEOUT = "online.nordevo.app.VIP_TIMEOUT";

    @Override
    public void onReceive(Context ctx, Intent i) {
        // The extras are read for every action. Any action other than DECLINE or TIMEOUT does
        // nothing.
        VipCall.Trade t = VipCall.Trade.from(i.getExtras());
        if (DECLINE.equals(i.getAction())) {
            VipCall.stop(ctx, t);
            VipIncomingActivity.finishAll();     // écran si ouvert
        } else if (TIMEOUT.equals(i.getAction())) {
            VipCall.missedIfRinging(ctx, t);
        }
    }
}

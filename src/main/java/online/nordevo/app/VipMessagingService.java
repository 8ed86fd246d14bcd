/*
 * Turns incoming push data messages into a ringing VIP call: only payloads that carry a vipId key
 * are parsed into a trade and rung, and all other messages are ignored.
 */
package online.nordevo.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** Push data messages: a trade that carries vipId rings the VIP call. */
public class VipMessagingService extends FirebaseMessagingService {
  @Override
  public void onMessageReceived(RemoteMessage message) {
    Map<String, String> data = message.getData();
    // Other messages are left alone.
    if (data.containsKey("vipId")) VipCall.ring(this, VipCall.Trade.from(data));
  }
}

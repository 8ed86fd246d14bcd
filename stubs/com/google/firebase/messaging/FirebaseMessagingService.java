// Stand-in for the Firebase SDK's FirebaseMessagingService, which no registry here serves:
// a plain Service whose onMessageReceived does nothing until the app overrides it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  public void onMessageReceived(RemoteMessage message) {}
}

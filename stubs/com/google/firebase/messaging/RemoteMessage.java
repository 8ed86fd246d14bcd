// Stand-in for the Firebase SDK's RemoteMessage, which no registry here serves:
// a push message built from a Bundle, whose data are its string values.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
  private final Bundle bundle;

  public RemoteMessage(Bundle bundle) {
    this.bundle = bundle;
  }

  public Map<String, String> getData() {
    Map<String, String> data = new HashMap<>();
    for (String key : bundle.keySet()) {
      Object value = bundle.get(key);
      // Unlike the Firebase SDK, this keeps reserved keys such as from.
      if (value instanceof String) data.put(key, (String) value);
    }
    return data;
  }
}

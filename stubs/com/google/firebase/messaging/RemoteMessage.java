// Stand-in for Firebase Cloud Messaging's RemoteMessage: the data map and collapse key of one
// push message.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;
    private final String collapseKey;

    public RemoteMessage(Map<String, String> data, String collapseKey) {
        this.data = data != null ? data : new HashMap<String, String>();
        this.collapseKey = collapseKey;
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getCollapseKey() {
        return collapseKey;
    }
}

// Stand-in for the Zopim (Zendesk) live chat SDK's ZopimChat entry point, which no registry here
// serves. It keeps the account key and the visitor so the app's calls run; it opens no chat.
package com.zopim.android.sdk.api;

import com.zopim.android.sdk.model.VisitorInfo;

public class ZopimChat {

    private static String accountKey;
    private static VisitorInfo visitorInfo;

    public static void init(String key) {
        accountKey = key;
    }

    public static void setVisitorInfo(VisitorInfo info) {
        visitorInfo = info;
    }

    public static String getAccountKey() {
        return accountKey;
    }

    public static VisitorInfo getVisitorInfo() {
        return visitorInfo;
    }
}

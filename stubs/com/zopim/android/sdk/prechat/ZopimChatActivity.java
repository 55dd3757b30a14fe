// Stand-in for the Zopim (Zendesk) live chat SDK's chat screen, which no registry here serves.
// It only shows a text saying so.
package com.zopim.android.sdk.prechat;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;

public class ZopimChatActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        VisitorInfo visitor = ZopimChat.getVisitorInfo();
        String who = visitor != null && visitor.getName() != null ? " (" + visitor.getName() + ")" : "";
        text.setText("Live chat" + who + ": this screen stands in for the Zopim live chat SDK, which is not available in this build.");
        setTitle("Live chat");
        setContentView(text);
    }
}

// Stand-in for the Zopim Chat SDK v1 (com.zopim.android.sdk), written from its callers; not the real SDK.
package com.zopim.android.sdk.prechat;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;

// No conversation: callers start it with a bare intent, so it shows the visitor set through ZopimChat.
public class ZopimChatActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        VisitorInfo visitor = ZopimChat.getVisitorInfo();
        if (visitor != null) {
            text.setText(visitor.getName() + "\n" + visitor.getEmail() + "\n" + visitor.getPhoneNumber());
        }
        setContentView(text);
    }
}

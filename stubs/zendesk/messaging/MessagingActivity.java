// Stand-in for the Zendesk classic messaging UI (zendesk.messaging), written from its callers; not the real SDK.
package zendesk.messaging;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

// No conversation: shows the visitor the screen was opened for.
public class MessagingActivity extends Activity {

    public static final String EXTRA_NAME = "zendesk.messaging.EXTRA_NAME";
    public static final String EXTRA_EMAIL = "zendesk.messaging.EXTRA_EMAIL";
    public static final String EXTRA_PHONE = "zendesk.messaging.EXTRA_PHONE";

    public static MessagingConfiguration.Builder builder() {
        return new MessagingConfiguration.Builder();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        if (getIntent().hasExtra(EXTRA_NAME)) {
            text.setText(getIntent().getStringExtra(EXTRA_NAME) + "\n" + getIntent().getStringExtra(EXTRA_EMAIL)
                    + "\n" + getIntent().getStringExtra(EXTRA_PHONE));
        }
        setContentView(text);
    }
}

// Stand-in for the Zendesk classic messaging UI (zendesk.messaging), written from its callers; not the real SDK.
package zendesk.messaging;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import zendesk.chat.Chat;
import zendesk.chat.VisitorInfo;

public class MessagingConfiguration {

    public static class Builder {

        Builder() {
        }

        /**
         * The engines are ignored here, where the real builder runs the conversation through them.
         */
        public Builder withEngines(Engine... engines) {
            return this;
        }

        // Opens the chat screen with the visitor set through the chat profile provider.
        public void show(Context context) {
            Intent intent = new Intent(context, MessagingActivity.class);
            VisitorInfo visitor = Chat.INSTANCE.providers() != null
                    ? Chat.INSTANCE.providers().profileProvider().getVisitorInfo() : null;
            if (visitor != null) {
                intent.putExtra(MessagingActivity.EXTRA_NAME, visitor.getName())
                        .putExtra(MessagingActivity.EXTRA_EMAIL, visitor.getEmail())
                        .putExtra(MessagingActivity.EXTRA_PHONE, visitor.getPhoneNumber());
            }
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}

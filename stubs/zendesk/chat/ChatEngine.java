// Stand-in for the Zendesk Chat SDK v2 (zendesk.chat), written from its callers; not the real SDK.
package zendesk.chat;

import zendesk.messaging.Engine;

public class ChatEngine implements Engine {

    private ChatEngine() {
    }

    public static Engine engine() {
        return new ChatEngine();
    }
}

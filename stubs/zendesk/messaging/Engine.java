// Stand-in for the Zendesk classic messaging UI (zendesk.messaging), written from its callers; not the real SDK.
package zendesk.messaging;

public interface Engine {
}

// Stand-in for the Zendesk Chat SDK v2 (zendesk.chat), written from its callers; not the real SDK.
package zendesk.chat;

public interface Providers {

    ProfileProvider profileProvider();
}

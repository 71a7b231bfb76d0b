// Stand-in for the Zendesk Chat SDK v2 (zendesk.chat), written from its callers; not the real SDK.
package zendesk.chat;

import com.zendesk.service.ZendeskCallback;

public interface ProfileProvider {

    void setVisitorInfo(VisitorInfo visitorInfo, ZendeskCallback<Void> callback);

    VisitorInfo getVisitorInfo();
}

// Stand-in for the Zendesk support SDK service types (com.zendesk.service), written from its callers; not the real SDK.
package com.zendesk.service;

public interface ErrorResponse {
}

/*
 * Calls the client library's services directly against a backend started once for the class, and
 * checks both the objects returned and what the backend received. The JWT that a log-in leaves in
 * GenericRestTemplate is static, so it is still there when a new service instance makes its next
 * call. The token test reads the backend's request log to see the path and authorization header of
 * that call. The last test splits postcodes without any network.
 */
package com.selnenix.core;

import backend.BackendServer;
import com.selnenix.core.model.ApplicationVersion;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.Customer;
import com.selnenix.core.service.api.v2.ApplicationVersionService;
import com.selnenix.core.service.api.v2.CompanyService;
import com.selnenix.core.service.api.v2.CustomerService;
import com.selnenix.core.util.GenericRestTemplate;
import com.selnenix.core.util.PostCodeSplitterUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.client.HttpClientErrorException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The client library against the backend stand-in, as the app calls it. */
public class ClientLibraryTest {

    /**
     * Shared by every test; requests() gives each received request as a map with keys such as
     * "path" and "authorization".
     */
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() {
        backend = BackendServer.start();
    }

    @Test
    public void authenticateCustomerLogsInWithTheRightPasswordOnly() throws Exception {
        Customer customer = new CustomerService().authenticateCustomer("jane.smith@example.com", "secret123", 597);
        assertEquals(Integer.valueOf(1001), customer.getId());
        assertEquals("Jane", customer.getFirstName());
        // A successful log-in leaves a token that later calls read through GenericRestTemplate.
        assertNotNull(GenericRestTemplate.getJwt());

        try {
            // The same account with a bad password must throw HttpClientErrorException; reaching
            // fail means the call returned normally.
            new CustomerService().authenticateCustomer("jane.smith@example.com", "wrong", 597);
            fail("a wrong password was accepted");
        } catch (HttpClientErrorException e) {
            assertEquals(401, e.getRawStatusCode());
        }
    }

    @Test
    public void temporaryTokenIsSentWithLaterRequests() throws Exception {
        // Empty credentials still produce a customer, with id -1, and a token.
        Customer guest = new CustomerService().authenticateTemporaryToken("", "", 597);
        assertEquals(Integer.valueOf(-1), guest.getId());
        String token = GenericRestTemplate.getJwt();

        new CompanyService().findById(597);

        // The log is copied first; its last entry is the findById call just made.
        List<Map<String, String>> requests = new ArrayList<>(backend.requests());
        Map<String, String> last = requests.get(requests.size() - 1);
        assertEquals("/api/v2/companies/597", last.get("path"));
        // The header is compared as is with getJwt, so it must hold exactly the stored token.
        assertEquals(token, last.get("authorization"));
    }

    @Test
    public void findCompanyReadsItsSettingsAndLocales() {
        Company company = new CompanyService().findById(597);
        assertEquals("Royal Mahal", company.getName());
        assertEquals("ZIPCODE", company.getDeliveryZoneType());
        assertEquals("en", company.getLanguageLocales().iterator().next().getLanguage());
        assertEquals("GB", company.getCompanyLocale().getCountry());
    }

    @Test
    public void applicationVersionsAreFilteredByTheQuery() {
        ApplicationVersionService service = new ApplicationVersionService();
        List<ApplicationVersion> versions = new ArrayList<>(service.findApplicationVersions(0, "com.ordertiger.royalmahal", null, 0, 1));
        assertEquals(1, versions.size());
        // With null as the third argument the query returns the one version, 6.5.
        assertEquals("6.5", versions.get(0).getVersionId());

        // the start-up check asks for forced updates only; this version is not forced
        assertTrue(service.findApplicationVersions(0, "com.ordertiger.royalmahal", 1, 0, 1).isEmpty());
    }

    @Test
    public void postCodeSplitsIntoOutwardAndInwardCodes() {
        // Lower-case input comes back upper-cased, split at the space into outward and inward
        // parts; "M1" alone still gives an outward code, and null gives a null one instead of
        // throwing.
        PostCodeSplitterUtil full = new PostCodeSplitterUtil("sw1a 1aa");
        assertEquals("SW1A", full.getOutCode());
        assertEquals("1AA", full.getInCode());
        assertEquals("M1", new PostCodeSplitterUtil("M1").getOutCode());
        assertNull(new PostCodeSplitterUtil(null).getOutCode());
    }
}

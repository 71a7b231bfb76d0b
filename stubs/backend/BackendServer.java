// Stand-in for the shop's REST backend, written from the client's calls (com.selnenix.core.service);
// not the real backend. One HTTPS server on 127.0.0.1:443 answers every backend host, routing on the path only.
// Data: the JSON file named by -Dbackend.data (default stubs/backend/data/company597.json), held in memory.
// TLS key and clients' trust store: stubs/backend/standin.p12 (password "standin"), made with
//   keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=api.backend.example"
//     -ext "SAN=dns:api.backend.example,dns:live.shopapi.example,dns:api.shopfront.example,dns:live.shopfront.example,dns:api.shop.example,dns:live.mealhub.example,dns:api.test.fenretia.com,dns:maps.googleapis.com"
//     -storetype PKCS12 -keystore stubs/backend/standin.p12 -storepass standin
// Clients: -Djdk.net.hosts.file=stubs/backend/hosts -Djavax.net.ssl.trustStore=stubs/backend/standin.p12
//   -Djavax.net.ssl.trustStorePassword=standin -Djavax.net.ssl.trustStoreType=PKCS12
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {

    private static final char[] PASSWORD = "standin".toCharArray();
    private static BackendServer running;

    private interface Handler {
        void handle(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException;
    }

    private record Route(String method, Pattern path, Handler handler) {
    }

    private final ObjectMapper json = new ObjectMapper();
    private final ObjectNode data;
    /** Issued U-Token values and the customer id each stands for (-1: temporary token). */
    private final Map<String, Integer> tokens = new ConcurrentHashMap<>();
    private final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    private final List<Route> routes = new ArrayList<>();

    public static synchronized BackendServer start() {
        if (running == null) {
            try {
                running = new BackendServer();
            } catch (Exception e) {
                throw new IllegalStateException("backend stand-in did not start", e);
            }
        }
        return running;
    }

    public static void main(String[] args) {
        start();
        System.out.println("backend stand-in listening on https://127.0.0.1:443");
    }

    private BackendServer() throws Exception {
        data = (ObjectNode) json.readTree(new File(System.getProperty("backend.data", "stubs/backend/data/company597.json")));

        route("POST", "/api/v2/customers/temporary_token", this::temporaryToken);
        route("POST", "/api/v2/customers/authenticate", this::authenticate);
        route("GET", "/api/v2/applicationversions", this::applicationVersions);
        route("GET", "/api/v2/companies/(\\d+)", this::company);
        // Account jobs: sign up, log in, forgot password, log out, profile, password, marketing preferences, delete account
        route("GET", "/api/v2/branches", this::branches);
        route("GET", "/api/v2/customers", this::findCustomers);
        route("POST", "/api/v2/customers", this::createCustomer);
        route("PUT", "/api/v2/customers", this::updateCustomer);
        route("PATCH", "/api/v2/customers", this::updateCustomerPassword);
        route("DELETE", "/api/v2/customers", this::deleteCustomer);
        route("POST", "/api/v2/customerpasswordresettokens", this::createPasswordResetToken);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/backend/standin.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::dispatch);
        server.start();
    }

    /** Every request so far: keys method, path, query, authorization (null values when absent). */
    public List<Map<String, String>> requests() {
        return requests;
    }

    /** The live data set (companies, customers, applicationVersions, ...). */
    public ObjectNode data() {
        return data;
    }

    private void route(String method, String path, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path), handler));
    }

    private void dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String rawQuery = ex.getRequestURI().getRawQuery();
        Map<String, String> record = new HashMap<>();
        record.put("method", ex.getRequestMethod());
        record.put("path", path);
        record.put("query", rawQuery);
        record.put("authorization", ex.getRequestHeaders().getFirst("Authorization"));
        requests.add(record);
        try {
            for (Route route : routes) {
                Matcher m = route.path().matcher(path);
                if (route.method().equals(ex.getRequestMethod()) && m.matches()) {
                    route.handler().handle(ex, m, query(rawQuery));
                    return;
                }
            }
            send(ex, 404, null);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, null);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private void send(HttpExchange ex, int status, JsonNode body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(status, -1);
        } else {
            byte[] bytes = json.writeValueAsBytes(body);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }

    private String newToken(int customerId) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, customerId);
        return token;
    }

    // POST /api/v2/customers/temporary_token: the client ignores the body and keeps the U-Token header.
    private void temporaryToken(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        ex.getResponseHeaders().set("U-Token", newToken(-1));
        send(ex, 200, null);
    }

    // POST /api/v2/customers/authenticate with AuthenticateCustomerRequest {userName, password, companyId}.
    private void authenticate(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        JsonNode request = json.readTree(ex.getRequestBody());
        for (JsonNode customer : data.path("customers")) {
            if (customer.path("email").asText().equals(request.path("userName").asText())
                    && customer.path("password").asText().equals(request.path("password").asText())
                    && customer.path("companyId").asInt() == request.path("companyId").asInt()) {
                ObjectNode body = customer.deepCopy();
                body.remove("password");
                ex.getResponseHeaders().set("U-Token", newToken(customer.path("id").asInt()));
                send(ex, 200, body);
                return;
            }
        }
        send(ex, 401, null);
    }

    // GET /api/v2/applicationversions?applicationVersionType&applicationId&isForceUpdate&offset&limit
    private void applicationVersions(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(Integer.MAX_VALUE)));
        ArrayNode result = json.createArrayNode();
        int index = 0;
        for (JsonNode version : data.path("applicationVersions")) {
            if (matches(version, "applicationVersionType", query.get("applicationVersionType"))
                    && matches(version, "applicationId", query.get("applicationId"))
                    && (!query.containsKey("isForceUpdate")
                        || version.path("forceUpdate").asBoolean() == query.get("isForceUpdate").equals("1"))
                    && index++ >= offset && result.size() < limit) {
                result.add(version);
            }
        }
        send(ex, 200, result);
    }

    private static boolean matches(JsonNode node, String field, String value) {
        return value == null || node.path(field).asText().equals(value);
    }

    // GET /api/v2/companies/{id}
    private void company(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        for (JsonNode company : data.path("companies")) {
            if (company.path("id").asText().equals(path.group(1))) {
                send(ex, 200, company);
                return;
            }
        }
        send(ex, 404, null);
    }

    // Account jobs: sign up, log in, forgot password, log out, profile, password, marketing preferences, delete account

    // GET /api/v2/branches?companyID&limit&offset&active&archive (BranchService.findBranches(companyId))
    private void branches(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(Integer.MAX_VALUE)));
        ArrayNode result = json.createArrayNode();
        int index = 0;
        for (JsonNode branch : data.path("branches")) {
            if (matches(branch, "companyId", query.get("companyID"))
                    && (!query.containsKey("active") || branch.path("active").asBoolean() == query.get("active").equals("1"))
                    && (!query.containsKey("archive") || branch.path("archive").asBoolean() == query.get("archive").equals("1"))
                    && index++ >= offset && result.size() < limit) {
                result.add(branch);
            }
        }
        send(ex, 200, result);
    }

    // GET /api/v2/customers?noCache&offset&limit[&email][&customerType][&companyID][&branchID]
    private void findCustomers(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(Integer.MAX_VALUE)));
        ArrayNode result = json.createArrayNode();
        int index = 0;
        for (JsonNode customer : data.path("customers")) {
            if (matches(customer, "email", query.get("email"))
                    && matches(customer, "customerType", query.get("customerType"))
                    && matches(customer, "companyId", query.get("companyID"))
                    && matches(customer, "branchId", query.get("branchID"))
                    && index++ >= offset && result.size() < limit) {
                result.add(withoutPassword(customer));
            }
        }
        send(ex, 200, result);
    }

    // POST /api/v2/customers with CreateCustomerRequest: a new customer, answered with its U-Token
    private void createCustomer(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        ObjectNode request = (ObjectNode) json.readTree(ex.getRequestBody());
        ArrayNode customers = data.withArray("customers");
        int id = 0;
        for (JsonNode customer : customers) {
            if (customer.path("email").asText().equals(request.path("email").asText())
                    && customer.path("companyId").asInt() == request.path("companyId").asInt()) {
                send(ex, 409, null);
                return;
            }
            id = Math.max(id, customer.path("id").asInt());
        }
        ObjectNode customer = json.createObjectNode().put("id", id + 1);
        customer.setAll(request);
        customer.put("registrationDate", java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' '));
        customers.add(customer);
        ex.getResponseHeaders().set("U-Token", newToken(id + 1));
        send(ex, 201, withoutPassword(customer));
    }

    // PUT /api/v2/customers with the Customer: the token's owner updates their profile and preferences
    private void updateCustomer(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        JsonNode request = json.readTree(ex.getRequestBody());
        ObjectNode customer = owner(ex, request.path("id").asInt());
        if (customer == null) {
            send(ex, 403, null);
            return;
        }
        for (String field : List.of("firstName", "lastName", "email", "phone", "country", "language",
                "promotionEmail", "promotionSms", "receivePushNotification")) {
            if (request.hasNonNull(field)) {
                customer.set(field, request.get(field));
            }
        }
        send(ex, 200, withoutPassword(customer));
    }

    // PATCH /api/v2/customers with {oldPassword, newPassword, customerId}
    private void updateCustomerPassword(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        JsonNode request = json.readTree(ex.getRequestBody());
        ObjectNode customer = owner(ex, request.path("customerId").asInt());
        if (customer == null) {
            send(ex, 403, null);
        } else if (!customer.path("password").asText().equals(request.path("oldPassword").asText())) {
            send(ex, 400, null);
        } else {
            customer.put("password", request.path("newPassword").asText());
            send(ex, 204, null);
        }
    }

    // DELETE /api/v2/customers with {password, customerId}: 204 deleted, 422 when the password is wrong
    private void deleteCustomer(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        JsonNode request = json.readTree(ex.getRequestBody());
        ObjectNode customer = owner(ex, request.path("customerId").asInt());
        if (customer == null) {
            send(ex, 403, null);
        } else if (!customer.path("password").asText().equals(request.path("password").asText())) {
            send(ex, 422, null);
        } else {
            ArrayNode customers = data.withArray("customers");
            for (int i = 0; i < customers.size(); i++) {
                if (customers.get(i) == customer) {
                    customers.remove(i);
                }
            }
            tokens.values().removeIf(id -> id == request.path("customerId").asInt());
            send(ex, 204, null);
        }
    }

    // POST /api/v2/customerpasswordresettokens with {email, companyId}: a token recorded for that customer (e-mailed, not answered)
    private void createPasswordResetToken(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        JsonNode request = json.readTree(ex.getRequestBody());
        for (JsonNode customer : data.path("customers")) {
            if (customer.path("email").asText().equals(request.path("email").asText())
                    && customer.path("companyId").asInt() == request.path("companyId").asInt()) {
                ArrayNode resetTokens = data.withArray("customerPasswordResetTokens");
                ObjectNode token = json.createObjectNode()
                        .put("id", resetTokens.size() + 1)
                        .put("customerId", customer.path("id").asInt())
                        .put("token", UUID.randomUUID().toString());
                resetTokens.add(token);
                send(ex, 200, json.createObjectNode().put("id", token.path("id").asInt()));
                return;
            }
        }
        send(ex, 404, null);
    }

    /** The customer with this id when the request's token was issued to them, else null. */
    private ObjectNode owner(HttpExchange ex, int customerId) {
        String token = ex.getRequestHeaders().getFirst("Authorization");
        if (token == null || !Integer.valueOf(customerId).equals(tokens.get(token))) {
            return null;
        }
        for (JsonNode customer : data.path("customers")) {
            if (customer.path("id").asInt() == customerId) {
                return (ObjectNode) customer;
            }
        }
        return null;
    }

    private static ObjectNode withoutPassword(JsonNode customer) {
        ObjectNode copy = customer.deepCopy();
        copy.remove("password");
        return copy;
    }
}

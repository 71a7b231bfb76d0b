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

        // Order jobs: current and past orders, order tracking and details, write a review
        route("GET", "/api/v2/customerorders", this::customerOrders);
        route("GET", "/api/v2/customerorders/(\\d+)", this::customerOrderById);
        route("GET", "/api/v2/branches/(\\d+)", this::branchById);
        route("POST", "/api/v2/reviews", this::insertReview);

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

    // Order jobs: current and past orders, order tracking and details, write a review

    private JsonNode withId(String list, String id) {
        for (JsonNode node : data.path(list)) {
            if (node.path("id").asText().equals(id)) {
                return node;
            }
        }
        return null;
    }

    // GET /api/v2/customerorders?offset&limit&companyID&branchID&customerID&transID&orderStatus
    //   &orderConfirmationStatus (comma list)&orderType&paymentType&excludeFields: newest first
    private void customerOrders(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(Integer.MAX_VALUE)));
        List<String> statuses = query.containsKey("orderConfirmationStatus")
                ? List.of(query.get("orderConfirmationStatus").split(",")) : null;
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode order : data.path("customerOrders")) {
            JsonNode branch = withId("branches", order.path("branchId").asText());
            if ((query.get("companyID") == null || branch != null && matches(branch, "companyId", query.get("companyID")))
                    && matches(order, "branchId", query.get("branchID"))
                    && matches(order, "customerId", query.get("customerID"))
                    && matches(order, "transId", query.get("transID"))
                    && matches(order, "orderStatus", query.get("orderStatus"))
                    && (statuses == null || statuses.contains(order.path("orderConfirmationStatus").asText()))
                    && matches(order, "orderType", query.get("orderType"))
                    && matches(order, "paymentType", query.get("paymentType"))) {
                found.add(order);
            }
        }
        found.sort((a, b) -> b.path("orderDate").asText().compareTo(a.path("orderDate").asText()));
        ArrayNode result = json.createArrayNode();
        for (JsonNode order : found.subList(Math.min(offset, found.size()), (int) Math.min((long) offset + limit, found.size()))) {
            ObjectNode row = order.deepCopy();
            if ("orderitems".equals(query.get("excludeFields"))) {
                row.remove("orderItems");
            }
            result.add(row);
        }
        send(ex, 200, result);
    }

    // GET /api/v2/customerorders/{id}
    private void customerOrderById(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        sendFound(ex, withId("customerOrders", path.group(1)));
    }

    // GET /api/v2/branches/{id}?noCache
    private void branchById(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        sendFound(ex, withId("branches", path.group(1)));
    }

    private void sendFound(HttpExchange ex, JsonNode node) throws IOException {
        send(ex, node != null ? 200 : 404, node);
    }

    // POST /api/v2/reviews with a Review: stored, and the order it is about then carries it
    private void insertReview(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        ObjectNode review = (ObjectNode) json.readTree(ex.getRequestBody());
        JsonNode order = withId("customerOrders", review.path("customerOrderId").asText());
        if (order == null || !order.path("customerId").equals(review.path("customerId")) || order.hasNonNull("review")) {
            send(ex, 400, null);
            return;
        }
        review.put("id", data.withArray("reviews").size() + 1);
        data.withArray("reviews").add(review);
        ((ObjectNode) order).set("review", review);
        send(ex, 201, review);
    }
}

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

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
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

    private final ObjectMapper json = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .setNodeFactory(JsonNodeFactory.withExactBigDecimals(true)); // money keeps its scale (2.50, 0.00)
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

        // Store jobs: menu, store info and reviews, add an item with its options, basket
        route("GET", "/api/v2/branches", this::branches);
        route("GET", "/api/v2/branches/(\\d+)", this::branch);
        route("GET", "/api/v2/menus", this::menus);
        route("GET", "/api/v2/menus/(\\d+)", this::menu);
        route("GET", "/api/v2/products/(\\d+)", this::product);
        route("GET", "/api/v2/options/(\\d+)", this::option);
        route("GET", "/api/v2/deliveryzones", this::deliveryZones);
        route("GET", "/api/v2/reviews", this::reviews);
        route("GET", "/api/v1/customers/(\\d+)", this::customerV1);
        route("GET", "/api/v1/customerorders/(\\d+)", this::customerOrderV1);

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

    // Store jobs: menu, store info and reviews, add an item with its options, basket

    private JsonNode byId(String key, String id) {
        for (JsonNode entry : data.path(key)) {
            if (entry.path("id").asText().equals(id)) {
                return entry;
            }
        }
        return null;
    }

    private void sendOr404(HttpExchange ex, JsonNode body) throws IOException {
        send(ex, body == null ? 404 : 200, body);
    }

    /** The branch as the backend serves it: services say whether they serve now (from today's opening times in the
     *  branch's time zone), review count and average score from its enabled reviews, minus the excluded fields. */
    private ObjectNode branchView(JsonNode stored, String excludeFields) {
        ObjectNode branch = stored.deepCopy();
        java.time.LocalDateTime now = java.time.LocalDateTime.now(java.time.ZoneId.of(branch.path("timeZone").asText("UTC")));
        int today = now.getDayOfWeek().getValue() % 7, minute = now.getHour() * 60 + now.getMinute();
        for (JsonNode service : branch.path("services")) {
            boolean serving = false;
            for (JsonNode day : branch.path("dayOpeningTimes")) {
                if (day.path("day").asInt() == today && day.path("orderType").equals(service.path("orderType"))) {
                    for (JsonNode slot : day.path("dayTimeSlots")) {
                        serving |= slot.path("startHour").asInt() * 60 + slot.path("startMinute").asInt() <= minute
                                && minute <= slot.path("closingHour").asInt() * 60 + slot.path("closingMinute").asInt();
                    }
                }
            }
            ((ObjectNode) service).put("servingNow", serving);
        }
        int count = 0;
        double score = 0;
        for (JsonNode review : data.path("reviews")) {
            if (review.path("branchId").equals(branch.path("id")) && review.path("status").asText().equals("ENABLED")) {
                count++;
                score += (review.path("valueForMoney").asDouble() + review.path("deliveryService").asDouble()
                        + review.path("foodQuality").asDouble()) / 3;
            }
        }
        ArrayNode meta = branch.putArray("locationMetaDatas");
        meta.addObject().put("paramName", "reviewCount").put("paramValue", String.valueOf(count));
        meta.addObject().put("paramName", "averageReviewScore")
                .put("paramValue", String.valueOf(count == 0 ? 0 : Math.round(score / count * 10) / 10.0));
        exclude(branch, excludeFields);
        return branch;
    }

    /** Drops the named nested collections (names matched without case; "all" drops every nested collection). */
    private static void exclude(ObjectNode node, String excludeFields) {
        if (excludeFields == null) {
            return;
        }
        List<String> names = List.of(excludeFields.toLowerCase().split(","));
        node.properties().removeIf(field -> field.getValue().isArray()
                && (names.contains("all") || names.contains(field.getKey().toLowerCase())));
    }

    private static int intParam(Map<String, String> query, String name, int otherwise) {
        String value = query.get(name);
        return value == null || value.isEmpty() ? otherwise : Integer.parseInt(value);
    }

    /** Adds the entries from offset to offset+limit. */
    private static ArrayNode page(List<JsonNode> entries, Map<String, String> query, ArrayNode result) {
        int offset = intParam(query, "offset", 0);
        entries.stream().skip(offset).limit(intParam(query, "limit", Integer.MAX_VALUE)).forEach(result::add);
        return result;
    }

    /** Zones of the branch that match the given postcode, zipcode2 (outward + first inward character) or city/area. */
    private static List<JsonNode> zonesFor(JsonNode branch, Map<String, String> query) {
        List<JsonNode> zones = new ArrayList<>();
        String zip = query.getOrDefault("zipcode", "").replace(" ", "").toUpperCase();
        String zip2 = query.getOrDefault("zipcode2", "").replace(" ", "").toUpperCase();
        for (JsonNode zone : branch.path("deliveryZones")) {
            String zoneZip = zone.path("zipCode").asText().replace(" ", "").toUpperCase();
            if ((zip.isEmpty() || zip.equals(zoneZip) || zip.length() > 3 && zip.substring(0, zip.length() - 3).equals(zoneZip))
                    && (zip2.isEmpty() || zip2.startsWith(zone.path("firstPartZipCode").asText().toUpperCase()
                        + zone.path("secondPartZipCode").asText().toUpperCase()))
                    && (!query.containsKey("city") || zone.path("city").asText().equalsIgnoreCase(query.get("city")))
                    && (!query.containsKey("area") || zone.path("area").asText().equalsIgnoreCase(query.get("area")))) {
                zones.add(zone);
            }
        }
        return zones;
    }

    // GET /api/v2/branches?companyID[&type&zipcode|zipcode2|city&area][&active&archive][&limit&offset][&excludeFields]:
    // the company's listed (not archived) branches delivering to the given place, if one is given
    private void branches(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode branch : data.path("branches")) {
            if (matches(branch, "companyId", query.get("companyID")) && !branch.path("archive").asBoolean()
                    && (!"1".equals(query.get("active")) || branch.path("active").asBoolean())
                    && !zonesFor(branch, query).isEmpty()) {
                found.add(branchView(branch, query.get("excludeFields")));
            }
        }
        send(ex, 200, page(found, query, json.createArrayNode()));
    }

    // GET /api/v2/branches/{id}?noCache
    private void branch(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        JsonNode branch = byId("branches", path.group(1));
        sendOr404(ex, branch == null ? null : branchView(branch, query.get("excludeFields")));
    }

    // GET /api/v2/menus?offset&limit&branchID&companyID&excludeFields&active
    private void menus(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode menu : data.path("menus")) {
            JsonNode branch = byId("branches", menu.path("branchId").asText());
            if (matches(menu, "branchId", query.get("branchID"))
                    && (query.get("companyID") == null || branch != null && matches(branch, "companyId", query.get("companyID")))
                    && (!"1".equals(query.get("active")) || menu.path("active").asBoolean())) {
                found.add(menuView(menu, query));
            }
        }
        send(ex, 200, page(found, query, json.createArrayNode()));
    }

    // GET /api/v2/menus/{id}?excludeFields&archive&active: the menu with its categories and their products
    private void menu(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        JsonNode menu = byId("menus", path.group(1));
        sendOr404(ex, menu == null ? null : menuView(menu, query));
    }

    private ObjectNode menuView(JsonNode stored, Map<String, String> query) {
        ObjectNode menu = stored.deepCopy();
        for (JsonNode category : menu.path("categories")) {
            ArrayNode products = ((ObjectNode) category).putArray("products");
            for (JsonNode product : data.path("products")) {
                if (product.path("categoryId").equals(category.path("id"))
                        && !("0".equals(query.get("archive")) && product.path("archive").asBoolean())) {
                    products.add(productView(product, query.get("excludeFields") + ",optiongroups"));
                }
            }
        }
        exclude(menu, query.get("excludeFields"));
        return menu;
    }

    /** A product or option with its option groups (each with its options), unless excluded; nested groups of the
     *  options are left out ("optionoptiongroups" is how every caller asks), hasOptionGroups tells they exist. */
    private ObjectNode productView(JsonNode stored, String excludeFields) {
        ObjectNode node = stored.deepCopy();
        JsonNode groupIds = node.remove("optionGroupIds");
        node.put("hasOptionGroups", groupIds.size() > 0);
        ArrayNode groups = node.putArray("optionGroups");
        for (JsonNode groupId : groupIds) {
            ObjectNode group = byId("optionGroups", groupId.asText()).deepCopy();
            ArrayNode options = group.putArray("options");
            for (JsonNode option : data.path("options")) {
                if (option.path("optionGroupId").equals(groupId)) {
                    options.add(productView(option, "optiongroups"));
                }
            }
            groups.add(group);
        }
        exclude(node, excludeFields);
        return node;
    }

    // GET /api/v2/products/{id}?excludeFields=optionoptiongroups&active=1&archive=0
    private void product(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        JsonNode product = byId("products", path.group(1));
        sendOr404(ex, product == null ? null : productView(product, query.get("excludeFields")));
    }

    // GET /api/v2/options/{id}?active=1&excludeFields=allergies,...: the option with its own option groups
    private void option(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        JsonNode option = byId("options", path.group(1));
        sendOr404(ex, option == null ? null : productView(option, query.get("excludeFields")));
    }

    // GET /api/v2/deliveryzones?offset&limit&type&branchID&zipcode&zipcode2&city&area...
    private void deliveryZones(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode branch : data.path("branches")) {
            if (matches(branch, "id", query.get("branchID"))) {
                found.addAll(zonesFor(branch, query));
            }
        }
        send(ex, 200, page(found, query, json.createArrayNode()));
    }

    // GET /api/v2/reviews?offset&limit&companyID&branchID: newest first
    private void reviews(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode review : data.path("reviews")) {
            if (matches(review, "companyId", query.get("companyID")) && matches(review, "branchId", query.get("branchID"))) {
                found.add(0, review);
            }
        }
        send(ex, 200, page(found, query, json.createArrayNode()));
    }

    // GET /api/v1/customers/{id}
    private void customerV1(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        JsonNode customer = byId("customers", path.group(1));
        sendOr404(ex, customer == null ? null : ((ObjectNode) customer.deepCopy()).without("password"));
    }

    // GET /api/v1/customerorders/{id}?excludeFields
    private void customerOrderV1(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        JsonNode order = byId("customerOrders", path.group(1));
        ObjectNode copy = order == null ? null : order.deepCopy();
        if (copy != null) {
            exclude(copy, query.get("excludeFields"));
        }
        sendOr404(ex, copy);
    }
}

// Stand-in for the shop's REST backend, written from the client's calls (com.selnenix.core.service);
// not the real backend. One HTTPS server on 127.0.0.1:443 answers every backend host, routing on the path only.
// Data: the JSON file named by -Dbackend.data (default stubs/backend/data/company597.json), held in memory.
// TLS key and clients' trust store: stubs/backend/standin.p12 (password "standin"), made with
//   keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=api.backend.example"
//     -ext "SAN=dns:api.backend.example,dns:live.shopapi.example,dns:api.shopfront.example,dns:live.shopfront.example,dns:api.shop.example,dns:live.mealhub.example,dns:api.test.fenretia.com,dns:maps.googleapis.com,dns:api.stripe.com"
//     -storetype PKCS12 -keystore stubs/backend/standin.p12 -storepass standin
// Clients: -Djdk.net.hosts.file=stubs/backend/hosts -Djavax.net.ssl.trustStore=stubs/backend/standin.p12
//   -Djavax.net.ssl.trustStorePassword=standin -Djavax.net.ssl.trustStoreType=PKCS12
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.DecimalNode;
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
import java.math.BigDecimal;
import java.math.RoundingMode;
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
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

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
    private ObjectNode data;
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

    /**
     * Replaces the in-memory data with a data file (null: the one -Dbackend.data names). A file may name a
     * "base" file beside it, whose top-level keys it takes where it has none of its own.
     */
    public synchronized void load(String file) {
        try {
            data = read(new File(file != null ? file : System.getProperty("backend.data", "stubs/backend/data/company597.json")));
        } catch (IOException e) {
            throw new IllegalStateException("backend data " + file + " not loaded", e);
        }
    }

    private ObjectNode read(File file) throws IOException {
        ObjectNode loaded = (ObjectNode) json.readTree(file);
        if (!loaded.has("base")) {
            return loaded;
        }
        ObjectNode base = read(new File(file.getParentFile(), loaded.remove("base").asText()));
        base.setAll(loaded);
        return base;
    }

    private BackendServer() throws Exception {
        load(null);

        route("POST", "/api/v2/customers/temporary_token", this::temporaryToken);
        route("POST", "/api/v2/customers/authenticate", this::authenticate);
        route("GET", "/api/v2/applicationversions", this::applicationVersions);
        route("GET", "/api/v2/companies/(\\d+)", this::company);

        // Checkout and cash orders: order type, time slot, promo code, tip, taxes, surcharge, discounts, order placed and confirmed
        route("GET", "/api/v2/branches/(\\d+)", this::branch);
        route("GET", "/api/v2/paymentmethods", this::paymentMethods);
        route("GET", "/api/v2/preorderings", this::preOrderings);
        route("POST", "/api/v2/preorderings/(bookpreordertimeslot|confirmpreordertimeslot)", this::preOrderSlot);
        route("POST", "/api/v2/transactionsequences", this::transactionSequence);
        route("GET", "/api/v2/deliveryzones", this::deliveryZones);
        route("POST", "/api/v2/paymentmethodrules/charge-surcharge", this::chargeSurcharge);
        route("POST", "/api/v2/discounts/calculate-order-discount", this::orderDiscount);
        route("POST", "/api/v2/discounts/calculate-promocode-discount", this::promoCodeDiscount);
        route("POST", "/api/v2/onesignalcredentials", this::oneSignalCredentials);
        route("GET", "/api/v2/customerorders", this::customerOrders);
        route("GET", "/api/v2/customerorders/(\\d+)", this::customerOrder);
        route("POST", "/api/v2/customerorders", this::saveCustomerOrder);

        // Address book jobs: list, add, edit, delete, and choose the delivery address
        route("GET", "/api/v2/addresses", this::findAddresses);
        route("POST", "/api/v2/addresses", this::createAddress);
        route("PUT", "/api/v2/addresses", this::updateAddress);
        route("DELETE", "/api/v2/addresses/(\\d+)", this::deleteAddress);
        route("GET", "/api/v2/postcodes/validate", this::validatePostcode);
        route("GET", "/maps/api/geocode/json", this::geocode);

        // Account jobs: sign up, log in, forgot password, log out, profile, password, marketing preferences, delete account
        route("GET", "/api/v2/branches", this::branches);
        route("GET", "/api/v2/customers", this::findCustomers);
        route("POST", "/api/v2/customers", this::createCustomer);
        route("PUT", "/api/v2/customers", this::updateCustomer);
        route("PATCH", "/api/v2/customers", this::updateCustomerPassword);
        route("DELETE", "/api/v2/customers", this::deleteCustomer);
        route("POST", "/api/v2/customerpasswordresettokens", this::createPasswordResetToken);

        // Order jobs: current and past orders, order tracking and details, write a review
        route("POST", "/api/v2/reviews", this::insertReview);

        // Store jobs: menu, store info and reviews, add an item with its options, basket
        route("GET", "/api/v2/menus", this::menus);
        route("GET", "/api/v2/menus/(\\d+)", this::menu);
        route("GET", "/api/v2/products/(\\d+)", this::product);
        route("GET", "/api/v2/options/(\\d+)", this::option);
        route("GET", "/api/v2/reviews", this::reviews);
        route("GET", "/api/v1/customers/(\\d+)", this::customerV1);
        route("GET", "/api/v1/customerorders/(\\d+)", this::customerOrderV1);

        // Find-a-store jobs: order now, by city and area, by address or location, by business category
        route("GET", "/api/v2/businesscategories", this::businessCategories);
        route("GET", "/api/v2/businesssubcategories", this::businessSubCategories);
        route("GET", "/api/v1/cities", (ex, path, query) -> send(ex, 200, select("cities", "companyId", query.get("companyID"))));
        route("GET", "/api/v1/areas", (ex, path, query) -> send(ex, 200, select("areas", "cityId", query.get("cityID"))));

        // Card payment jobs: pay by Stripe (new card, saved card, save a card) and by FenreTia
        route("GET", "/api/v2/idempotencykeys", this::idempotencyKeys);
        route("GET", "/api/v2/stripeuser/(\\d+)", this::stripeUser);
        route("POST", "/api/v2/stripeuser", this::createStripeUser);
        route("GET", "/api/v2/stripe/customers/([^/]+)", this::stripeCustomer);
        route("POST", "/api/v2/stripe/customers", this::createStripeCustomer);
        route("GET", "/api/v2/stripe/customers/([^/]+)/paymentmethods", this::stripeCustomerPaymentMethods);
        route("POST", "/api/v2/stripe/customers/([^/]+)/paymentmethods", this::attachStripePaymentMethod);
        route("GET", "/api/v2/stripe/paymentmethods/([^/]+)", this::stripePaymentMethod);
        route("DELETE", "/api/v2/stripe/paymentmethods/([^/]+)", this::detachStripePaymentMethod);
        route("POST", "/api/v2/stripe/(paymentintents|setupintents)", this::createStripeIntent);
        route("POST", "/v1/payment_methods", this::stripeApiCreatePaymentMethod);
        route("POST", "/v1/(payment_intents|setup_intents)/([^/]+)/confirm", this::stripeApiConfirmIntent);
        route("GET", "/v1/(payment_intents|setup_intents)/([^/]+)", this::stripeApiIntent);
        route("GET", "/api/v2/fenretia/cardpayments/customers/(\\d+)/paymentmethods/(\\d+)/cards", this::fenreTiaCards);
        route("DELETE", "/api/v2/fenretia/cardpayments/customers/(\\d+)/paymentmethods/(\\d+)/cards/([^/]+)", this::deleteFenreTiaCard);
        route("POST", "/api/v2/fenretia/cardpayments/([^/]+)/auths", this::fenreTiaAuths);
        route("POST", "/threedsecure/v2/accounts/([^/]+)/authentications", this::threeDSecureAuthentication);
        route("GET", "/threedsecure/v2/accounts/([^/]+)/authentications/([^/]+)", this::threeDSecureLookup);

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
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode version : data.path("applicationVersions")) {
            if (matches(version, "applicationVersionType", query.get("applicationVersionType"))
                    && matches(version, "applicationId", query.get("applicationId"))
                    && (!query.containsKey("isForceUpdate")
                        || version.path("forceUpdate").asBoolean() == query.get("isForceUpdate").equals("1"))) {
                found.add(version);
            }
        }
        ArrayNode result = page(found, query, json.createArrayNode());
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

    // Checkout and cash orders: order type, time slot, promo code, tip, taxes, surcharge, discounts, order placed and confirmed

    private JsonNode find(String list, String field, String value) {
        for (JsonNode node : data.path(list)) {
            if (node.path(field).asText().equals(value)) {
                return node;
            }
        }
        return null;
    }

    private static BigDecimal money(JsonNode node) {
        return node.isMissingNode() || node.isNull() ? BigDecimal.ZERO.setScale(2) : new BigDecimal(node.asText()).setScale(2, RoundingMode.HALF_UP);
    }

    private static ArrayNode page(List<JsonNode> nodes, Map<String, String> query, ArrayNode into) {
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(Integer.MAX_VALUE)));
        nodes.stream().skip(offset).limit(limit).forEach(into::add);
        return into;
    }

    // GET /api/v2/branches/{id}?noCache
    private void branch(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        JsonNode branch = find("branches", "id", path.group(1));
        sendFound(ex, branch == null ? null : branchView(branch, query.get("excludeFields")));
    }

    // GET /api/v2/paymentmethods?branchID[&channel][&orderType][&paymentType]: the branch's methods (orderType ALL fits any)
    private void paymentMethods(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        JsonNode branch = find("branches", "id", query.getOrDefault("branchID", ""));
        ArrayNode result = json.createArrayNode();
        for (JsonNode method : branch == null ? json.createArrayNode() : branch.path("paymentMethods")) {
            String orderType = query.get("orderType");
            if ((orderType == null || method.path("orderType").asText().matches(Pattern.quote(orderType) + "|ALL"))
                    && matches(method, "channel", query.get("channel")) && matches(method, "paymentType", query.get("paymentType"))) {
                result.add(method);
            }
        }
        send(ex, 200, result);
    }

    // GET /api/v2/preorderings?branchID&language&orderType: the dates of the branch and order type with their free slots
    private void preOrderings(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        ArrayNode result = json.createArrayNode();
        for (JsonNode session : data.path("preOrderSessions")) {
            if (matches(session, "branchId", query.get("branchID")) && matches(session, "orderType", query.get("orderType"))) {
                ObjectNode copy = session.deepCopy();
                ArrayNode free = copy.putArray("preOrderTimeSlots");
                for (JsonNode slot : session.path("preOrderTimeSlots")) {
                    if (!slot.has("bookedBy")) {
                        free.add(slot);
                    }
                }
                result.add(copy);
            }
        }
        send(ex, 200, result);
    }

    // POST /api/v2/preorderings/bookpreordertimeslot and .../confirmpreordertimeslot, body {customerId, preOrderTimeSlot}:
    // booking holds a free slot for the customer; confirming needs the customer's own hold. Answer: true or false.
    private void preOrderSlot(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        JsonNode request = json.readTree(ex.getRequestBody());
        int customerId = request.path("customerId").asInt();
        String slotId = request.path("preOrderTimeSlot").path("id").asText();
        boolean done = false;
        for (JsonNode session : data.path("preOrderSessions")) {
            for (JsonNode slot : session.path("preOrderTimeSlots")) {
                if (slot.path("id").asText().equals(slotId)) {
                    ObjectNode held = (ObjectNode) slot;
                    if (path.group(1).startsWith("book") ? !held.has("bookedBy") : held.path("bookedBy").asInt() == customerId) {
                        held.put("bookedBy", customerId);
                        held.put("confirmed", path.group(1).startsWith("confirm"));
                        held.put("orders", held.path("orders").asInt() + (path.group(1).startsWith("confirm") ? 1 : 0));
                        done = true;
                    }
                }
            }
        }
        send(ex, 200, json.getNodeFactory().booleanNode(done));
    }

    // POST /api/v2/transactionsequences (body ignored): the next number of the sequence
    private void transactionSequence(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        long next;
        synchronized (data) {
            next = data.path("nextTransactionSequence").asLong(1);
            data.put("nextTransactionSequence", next + 1);
        }
        send(ex, 200, json.createObjectNode().put("sequenceID", String.valueOf(next)));
    }

    // GET /api/v2/deliveryzones?offset&limit&type&branchID[&latitude&longitude][&zipcode][&zipcode2][&city&area]:
    // the branch's zones holding the point (RADIUS_MILES / RADIUS_KILOMETRES: within the radius of the branch,
    // smallest first), the postcode or the city and area
    private void deliveryZones(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        JsonNode branch = find("branches", "id", query.getOrDefault("branchID", ""));
        List<JsonNode> found = new ArrayList<>();
        String type = query.getOrDefault("type", "");
        for (JsonNode zone : branch == null ? json.createArrayNode() : branch.path("deliveryZones")) {
            boolean inside;
            if (query.containsKey("latitude") && query.containsKey("longitude")) {
                double km = distanceKm(branch.path("latitude").asDouble(), branch.path("longitude").asDouble(),
                        Double.parseDouble(query.get("latitude")), Double.parseDouble(query.get("longitude")));
                inside = (type.equals("RADIUS_KILOMETRES") ? km : km / 1.609344) <= zone.path("radius").asDouble();
            } else if (query.containsKey("zipcode2")) {
                String postCode = query.get("zipcode2").toUpperCase().replace(" ", "");
                inside = postCode.startsWith(zone.path("firstPartZipCode").asText().toUpperCase() + zone.path("secondPartZipCode").asText("").toUpperCase());
            } else if (query.containsKey("zipcode")) {
                inside = zone.path("zipCode").asText().equalsIgnoreCase(query.get("zipcode"));
            } else {
                inside = zone.path("city").asText().equalsIgnoreCase(query.getOrDefault("city", ""))
                        && zone.path("area").asText().equalsIgnoreCase(query.getOrDefault("area", ""));
            }
            if (inside) {
                found.add(zone);
            }
        }
        found.sort((a, b) -> Double.compare(a.path("radius").asDouble(), b.path("radius").asDouble()));
        send(ex, 200, page(found, query, json.createArrayNode()));
    }

    // The order's total from its parts: cart value + delivery + tip + surcharge - discounts (taxes are added by the app)
    private ObjectNode total(ObjectNode order) {
        order.set("subTotal", DecimalNode.valueOf(money(order.path("amount")).add(money(order.path("deliveryCharge")))
                .add(money(order.path("driverTip"))).add(money(order.path("surCharge"))).subtract(money(order.path("orderDiscount")))
                .subtract(money(order.path("promoCodeDiscount"))).subtract(money(order.path("vipDiscount")))));
        return order;
    }

    // The charge of a rule: chargeMode 1 a fixed amount, 2 a rate of the order's cart value
    private static BigDecimal charge(JsonNode rule, String field, ObjectNode order) {
        BigDecimal value = money(rule.path(field));
        return rule.path("chargeMode").asInt() == 2
                ? new BigDecimal(rule.path(field).asText()).multiply(money(order.path("amount"))).setScale(2, RoundingMode.HALF_UP) : value;
    }

    private static boolean live(JsonNode rule, ObjectNode order) {
        return rule.path("active").asBoolean(true) && !rule.path("archive").asBoolean()
                && (rule.path("expiryDate").asText("").isEmpty() || rule.path("expiryDate").asText().compareTo(order.path("orderDate").asText(java.time.LocalDateTime.now().toString().replace('T', ' '))) >= 0)
                && money(order.path("amount")).compareTo(money(rule.path("subTotal"))) >= 0;
    }

    // The three rule calls answer 200 with the order whatever happens (the app has no error path for them)
    private interface Rule {
        void apply(ObjectNode order, JsonNode branch, JsonNode request);
    }

    private void rule(HttpExchange ex, String bodyField, Rule rule) throws IOException {
        JsonNode request = json.readTree(ex.getRequestBody());
        ObjectNode order = (ObjectNode) (bodyField == null ? request : request.path(bodyField));
        try {
            rule.apply(order, find("branches", "id", order.path("branchId").asText()), request);
            total(order);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        send(ex, 200, order);
    }

    // POST /api/v2/paymentmethodrules/charge-surcharge {customerOrder, paymentMethod}: the branch's surcharge of that
    // payment method, none from freeAmount up
    private void chargeSurcharge(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        rule(ex, "customerOrder", (order, branch, request) -> {
            BigDecimal surCharge = BigDecimal.ZERO.setScale(2);
            for (JsonNode method : branch.path("paymentMethods")) {
                if (method.path("id").asText().equals(request.path("paymentMethod").path("id").asText())
                        && (money(method.path("freeAmount")).signum() == 0 || money(order.path("amount")).compareTo(money(method.path("freeAmount"))) < 0)) {
                    surCharge = charge(method, "charge", order);
                }
            }
            order.set("surCharge", DecimalNode.valueOf(surCharge));
        });
    }

    // POST /api/v2/discounts/calculate-order-discount (the order): the best of the branch's live rules for the order's
    // type and payment; a use-once rule not again after an order that had a discount
    private void orderDiscount(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        rule(ex, null, (order, branch, request) -> {
            BigDecimal discount = BigDecimal.ZERO.setScale(2);
            for (JsonNode rule : branch.path("orderDiscountRules")) {
                boolean used = false;
                for (JsonNode placed : data.path("customerOrders")) {
                    used |= placed.path("customerId").asInt() == order.path("customerId").asInt() && money(placed.path("orderDiscount")).signum() > 0;
                }
                if (live(rule, order) && rule.path("orderType").asText().matches(Pattern.quote(order.path("orderType").asText()) + "|ALL")
                        && rule.path("paymentType").asText().matches(Pattern.quote(order.path("paymentType").asText()) + "|ALL")
                        && !(rule.path("useOnceOnly").asBoolean() && used)) {
                    discount = discount.max(charge(rule, "discount", order));
                }
            }
            order.set("orderDiscount", DecimalNode.valueOf(discount));
        });
    }

    // POST /api/v2/discounts/calculate-promocode-discount (the order with promoCode): the code's rule at the branch;
    // an unknown, expired or unmet code gives 0
    private void promoCodeDiscount(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        rule(ex, null, (order, branch, request) -> {
            BigDecimal discount = BigDecimal.ZERO.setScale(2);
            for (JsonNode rule : branch.path("promoCodeDiscountRules")) {
                if (rule.path("promoCode").asText().equalsIgnoreCase(order.path("promoCode").asText()) && live(rule, order)) {
                    discount = charge(rule, "discount", order);
                }
            }
            order.set("promoCodeDiscount", DecimalNode.valueOf(discount));
        });
    }

    // POST /api/v2/onesignalcredentials {playerID, customerID}: kept in the customer's oneSignalCredentials
    private void oneSignalCredentials(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        ObjectNode credentials = (ObjectNode) json.readTree(ex.getRequestBody());
        ObjectNode customer = (ObjectNode) find("customers", "id", credentials.path("customerID").asText());
        if (customer == null) {
            send(ex, 404, null);
            return;
        }
        ArrayNode list = customer.has("oneSignalCredentials") ? (ArrayNode) customer.get("oneSignalCredentials") : customer.putArray("oneSignalCredentials");
        credentials.put("id", list.size() + 1);
        list.add(credentials);
        send(ex, 200, credentials);
    }

    // GET /api/v2/customerorders?offset&limit[&companyID][&branchID][&customerID][&transID][&orderStatus]
    //   [&orderConfirmationStatus=a,b][&orderType][&paymentType][&excludeFields=all|a,b]: newest first
    private void customerOrders(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode order : data.path("customerOrders")) {
            JsonNode branch = find("branches", "id", order.path("branchId").asText());
            if (matches(order, "branchId", query.get("branchID")) && matches(order, "customerId", query.get("customerID"))
                    && matches(order, "transId", query.get("transID")) && matches(order, "orderStatus", query.get("orderStatus"))
                    && matches(order, "orderType", query.get("orderType")) && matches(order, "paymentType", query.get("paymentType"))
                    && (query.get("companyID") == null || branch != null && matches(branch, "companyId", query.get("companyID")))
                    && (query.get("orderConfirmationStatus") == null
                        || List.of(query.get("orderConfirmationStatus").split(",")).contains(order.path("orderConfirmationStatus").asText()))) {
                ObjectNode copy = order.deepCopy();
                String exclude = query.getOrDefault("excludeFields", "");
                copy.remove(exclude.equals("all") ? List.of("orderItems", "customerOrderTaxes", "customerOrderAddress")
                        : List.of(exclude.replace("orderitems", "orderItems").split(",")));
                found.add(copy);
            }
        }
        found.sort((a, b) -> b.path("orderDate").asText().compareTo(a.path("orderDate").asText()));
        send(ex, 200, page(found, query, json.createArrayNode()));
    }

    // GET /api/v2/customerorders/{id}
    private void customerOrder(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        JsonNode order = find("customerOrders", "id", path.group(1));
        send(ex, order == null ? 404 : 200, order);
    }

    // POST /api/v2/customerorders: a new order (a transId only once) stored with ids on its items, options, taxes and
    // address; with an id, that order is replaced
    private void saveCustomerOrder(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        ObjectNode order = (ObjectNode) json.readTree(ex.getRequestBody());
        synchronized (data) {
            ArrayNode orders = (ArrayNode) data.path("customerOrders");
            JsonNode existing = find("customerOrders", "id", order.path("id").asText());
            if (existing != null) {
                for (int i = 0; i < orders.size(); i++) {
                    if (orders.get(i) == existing) {
                        orders.set(i, order);
                    }
                }
                send(ex, 200, order);
                return;
            }
            int id = orders.size() + 9001;
            order.put("id", id);
            // kept as a timestamp: read back as yyyy-MM-dd HH:mm:ss.S, as the orders list parses it
            order.put("orderDate", order.path("orderDate").asText().replaceFirst("(:\\d\\d)$", "$1.0"));
            int part = 1;
            for (JsonNode item : order.path("orderItems")) {
                ((ObjectNode) item).put("id", id * 100 + part++);
                for (JsonNode option : item.path("orderItemOptions")) {
                    ((ObjectNode) option).put("id", id * 100 + part++).put("orderItemId", item.path("id").asInt());
                }
            }
            for (JsonNode tax : order.path("customerOrderTaxes")) {
                ((ObjectNode) tax).put("id", id * 100 + part++).put("customerOrderId", id);
            }
            if (order.path("customerOrderAddress").isObject()) {
                ((ObjectNode) order.get("customerOrderAddress")).put("customerOrderId", id);
            }
            orders.add(order);
        }
        send(ex, 200, order);
    }

    // Address book jobs: list, add, edit, delete, and choose the delivery address

    /** The customer whose token the request carries, or null. */
    private Integer tokenCustomer(HttpExchange ex) {
        String token = ex.getRequestHeaders().getFirst("Authorization");
        return token == null ? null : tokens.get(token);
    }

    private int addressIndex(int id) {
        for (int i = 0; i < list("addresses").size(); i++) {
            if (list("addresses").get(i).path("id").asInt() == id) {
                return i;
            }
        }
        return -1;
    }

    // GET /api/v2/addresses?customerID&limit&offset: the customer's own addresses
    private void findAddresses(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        int customerId = Integer.parseInt(query.getOrDefault("customerID", "0"));
        if (!Integer.valueOf(customerId).equals(tokenCustomer(ex))) {
            send(ex, 403, null);
            return;
        }
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode address : list("addresses")) {
            if (address.path("customerId").asInt() == customerId && !address.path("archive").asBoolean()) {
                found.add(address);
            }
        }
        send(ex, 200, page(found, query, json.createArrayNode()));
    }

    // POST /api/v2/addresses with Address {addressFields, archive, isDefault, customerId}: stored with a new id
    private void createAddress(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        ObjectNode address = (ObjectNode) json.readTree(ex.getRequestBody());
        if (!Integer.valueOf(address.path("customerId").asInt()).equals(tokenCustomer(ex))) {
            send(ex, 403, null);
            return;
        }
        synchronized (data) {
            int id = 0;
            for (JsonNode other : list("addresses")) {
                id = Math.max(id, other.path("id").asInt());
            }
            address.put("id", id + 1);
            list("addresses").add(address);
        }
        send(ex, 201, address);
    }

    // PUT /api/v2/addresses with the changed Address: replaces the stored one of the same id and owner
    private void updateAddress(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        ObjectNode address = (ObjectNode) json.readTree(ex.getRequestBody());
        synchronized (data) {
            int index = addressIndex(address.path("id").asInt());
            if (index < 0) {
                send(ex, 404, null);
            } else if (!Integer.valueOf(list("addresses").get(index).path("customerId").asInt()).equals(tokenCustomer(ex))) {
                send(ex, 403, null);
            } else {
                address.put("customerId", list("addresses").get(index).path("customerId").asInt());
                list("addresses").set(index, address);
                send(ex, 200, address);
            }
        }
    }

    // DELETE /api/v2/addresses/{id}: removes the owner's address, 204
    private void deleteAddress(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        synchronized (data) {
            int index = addressIndex(Integer.parseInt(path.group(1)));
            if (index < 0) {
                send(ex, 404, null);
            } else if (!Integer.valueOf(list("addresses").get(index).path("customerId").asInt()).equals(tokenCustomer(ex))) {
                send(ex, 403, null);
            } else {
                list("addresses").remove(index);
                send(ex, 204, null);
            }
        }
    }

    // GET /api/v2/postcodes/validate?postCode&countryCode: Success {successful}; a UK postcode is full with both
    // its outward and inward parts, other countries' postcodes are full when known to the postcode table
    private void validatePostcode(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        String postCode = query.getOrDefault("postCode", "").trim().toUpperCase();
        String country = query.getOrDefault("countryCode", "GB");
        boolean full = country.isEmpty() || country.equals("GB")
                ? postCode.matches("[A-Z]{1,2}[0-9][A-Z0-9]? ?[0-9][A-Z]{2}")
                : postcodeLocation(postCode, country) != null;
        send(ex, 200, json.createObjectNode().put("successful", full));
    }

    private JsonNode postcodeLocation(String postCode, String country) {
        for (JsonNode place : data.path("postcodeLocations")) {
            if (place.path("postCode").asText().replaceAll("\\s", "").equalsIgnoreCase(postCode.replaceAll("\\s", ""))
                    && place.path("country").asText().equalsIgnoreCase(country)) {
                return place;
            }
        }
        return null;
    }

    // GET https://maps.googleapis.com/maps/api/geocode/json?address&components=country:CC&key: Google's geocoding
    // answer shape, from the data's postcodeLocations table
    private void geocode(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        ObjectNode body = json.createObjectNode();
        // Any key that is not blank is accepted in this stub; Google's Geocoding API also answers
        // REQUEST_DENIED when the key given is not valid.
        if (query.getOrDefault("key", "").isBlank()) {
            body.put("status", "REQUEST_DENIED").put("error_message", "You must use an API key to authenticate each request.");
            send(ex, 200, body);
            return;
        }
        String country = query.getOrDefault("components", "").replaceFirst("^country:", "");
        JsonNode place = postcodeLocation(query.getOrDefault("address", ""), country);
        ArrayNode results = body.putArray("results");
        if (place == null) {
            body.put("status", "ZERO_RESULTS");
        } else {
            // Each result here holds only a route component, a postal_code component and a
            // location; Google's Geocoding results also carry fields such as formatted_address,
            // place_id and the geometry's location_type and viewport.
            ObjectNode result = results.addObject();
            ArrayNode components = result.putArray("address_components");
            components.addObject().put("long_name", place.path("route").asText()).putArray("types").add("route");
            components.addObject().put("long_name", place.path("postCode").asText()).putArray("types").add("postal_code");
            result.putObject("geometry").putObject("location")
                    .put("lat", place.path("lat").asDouble()).put("lng", place.path("lng").asDouble());
            body.put("status", "OK");
        }
        send(ex, 200, body);
    }

    // Account jobs: sign up, log in, forgot password, log out, profile, password, marketing preferences, delete account

    // GET /api/v2/branches: companyID, type, zipcode, zipcode2, city, area, latitude, longitude, businessCategoryID,
    // businessSubCategoryID, cuisinetype, name, active, archive, limit, offset, excludeFields ("all": no lists)
    private void branches(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        List<String> excluded = List.of(query.getOrDefault("excludeFields", "").toLowerCase().split(","));
        ArrayNode result = json.createArrayNode();
        for (JsonNode branch : page(findBranches(query), query, json.createArrayNode())) {
            ObjectNode copy = branchView(branch, null);
            branch.fieldNames().forEachRemaining(name -> {
                if (excluded.contains(name.toLowerCase()) || (excluded.contains("all") && branch.get(name).isArray())) {
                    copy.remove(name);
                }
            });
            result.add(copy);
        }
        send(ex, 200, result);
    }

    // GET /api/v2/customers?noCache&offset&limit[&email][&customerType][&companyID][&branchID]
    private void findCustomers(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode customer : data.path("customers")) {
            if (matches(customer, "email", query.get("email"))
                    && matches(customer, "customerType", query.get("customerType"))
                    && matches(customer, "companyId", query.get("companyID"))
                    && matches(customer, "branchId", query.get("branchID"))) {
                found.add(withoutPassword(customer));
            }
        }
        send(ex, 200, page(found, query, json.createArrayNode()));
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
        return Integer.valueOf(customerId).equals(tokenCustomer(ex))
                ? (ObjectNode) find("customers", "id", String.valueOf(customerId)) : null;
    }

    private static ObjectNode withoutPassword(JsonNode customer) {
        ObjectNode copy = customer.deepCopy();
        copy.remove("password");
        return copy;
    }

    // Order jobs: current and past orders, order tracking and details, write a review

    // POST /api/v2/reviews with a Review: stored, and the order it is about then carries it
    private void insertReview(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        ObjectNode review = (ObjectNode) json.readTree(ex.getRequestBody());
        JsonNode order = find("customerOrders", "id", review.path("customerOrderId").asText());
        if (order == null || !order.path("customerId").equals(review.path("customerId")) || order.hasNonNull("review")) {
            send(ex, 400, null);
            return;
        }
        review.put("id", data.withArray("reviews").size() + 1);
        data.withArray("reviews").add(review);
        ((ObjectNode) order).set("review", review);
        send(ex, 201, review);
    }

    // Store jobs: menu, store info and reviews, add an item with its options, basket

    /** The branch as the backend serves it: services say whether they serve now (from today's opening times in the
     *  branch's time zone), review count and average score from its enabled reviews, minus the excluded fields. */
    private ObjectNode branchView(JsonNode stored, String excludeFields) {
        ObjectNode branch = stored.deepCopy();
        java.time.LocalDateTime now = java.time.LocalDateTime.now(java.time.ZoneId.of(branch.path("timeZone").asText("UTC")));
        int today = now.getDayOfWeek().getValue() % 7, minute = now.getHour() * 60 + now.getMinute();
        // from today's opening times; a branch without them keeps what its services say
        for (JsonNode service : branch.has("dayOpeningTimes") ? branch.path("services") : json.createArrayNode()) {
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



    // GET /api/v2/menus?offset&limit&branchID&companyID&excludeFields&active
    private void menus(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode menu : data.path("menus")) {
            JsonNode branch = find("branches", "id", menu.path("branchId").asText());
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
        JsonNode menu = find("menus", "id", path.group(1));
        sendFound(ex, menu == null ? null : menuView(menu, query));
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
            ObjectNode group = find("optionGroups", "id", groupId.asText()).deepCopy();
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
        JsonNode product = find("products", "id", path.group(1));
        sendFound(ex, product == null ? null : productView(product, query.get("excludeFields")));
    }

    // GET /api/v2/options/{id}?active=1&excludeFields=allergies,...: the option with its own option groups
    private void option(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        JsonNode option = find("options", "id", path.group(1));
        sendFound(ex, option == null ? null : productView(option, query.get("excludeFields")));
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
        JsonNode customer = find("customers", "id", path.group(1));
        sendFound(ex, customer == null ? null : ((ObjectNode) customer.deepCopy()).without("password"));
    }

    // GET /api/v1/customerorders/{id}?excludeFields
    private void customerOrderV1(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        JsonNode order = find("customerOrders", "id", path.group(1));
        ObjectNode copy = order == null ? null : order.deepCopy();
        if (copy != null) {
            exclude(copy, query.get("excludeFields"));
        }
        sendFound(ex, copy);
    }

    // Find-a-store jobs: order now, by city and area, by address or location, by business category

    private static boolean isGeo(String type) {
        return type != null && type.matches("CITYPOLYGON|POLYGON|RADIUS_KILOMETRES|RADIUS_MILES");
    }

    private static String postcode(String text) {
        return text == null ? "" : text.replaceAll("\\s", "").toUpperCase();
    }

    private static boolean has(String value) {
        return value != null && !value.isEmpty() && !value.equals("null");
    }

    // the entries of a list whose field equals the value (all of them when no value is given)
    private ArrayNode select(String list, String field, String value) {
        ArrayNode result = json.createArrayNode();
        for (JsonNode entry : data.path(list)) {
            if (!has(value) || entry.path(field).asText().equals(value)) {
                result.add(entry);
            }
        }
        return result;
    }

    // whether a delivery zone serves the query: postcode (ZIPCODE: the zone's district starts the postcode),
    // full postcode (ZIPCODE2), city and area (CITYAREA), or a point inside its polygon or radius (geo types)
    private boolean serves(JsonNode zone, JsonNode branch, Map<String, String> query) {
        String type = query.get("type");
        if (has(query.get("zipcode")) && !postcode(query.get("zipcode")).startsWith(postcode(zone.path("zipCode").asText()))) {
            return false;
        }
        if (has(query.get("zipcode2")) && !postcode(query.get("zipcode2")).equals(postcode(zone.path("zipCode").asText()))) {
            return false;
        }
        if ("CITYAREA".equals(type) && ((has(query.get("city")) && !query.get("city").equals(zone.path("city").asText()))
                || (has(query.get("area")) && !query.get("area").equals(zone.path("area").asText())))) {
            return false;
        }
        if (isGeo(type) && has(query.get("latitude")) && has(query.get("longitude"))) {
            double lat = Double.parseDouble(query.get("latitude"));
            double lng = Double.parseDouble(query.get("longitude"));
            if (zone.has("coordinates")) {
                return insidePolygon(zone.path("coordinates"), lat, lng);
            }
            double km = distanceKm(branch.path("latitude").asDouble(), branch.path("longitude").asDouble(), lat, lng);
            return (type.equals("RADIUS_MILES") ? km / 1.609344 : km) <= zone.path("radius").asDouble();
        }
        return true;
    }

    private static boolean insidePolygon(JsonNode points, double lat, double lng) {
        boolean inside = false;
        for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
            double yi = points.get(i).path("latitude").asDouble(), xi = points.get(i).path("longtitude").asDouble();
            double yj = points.get(j).path("latitude").asDouble(), xj = points.get(j).path("longtitude").asDouble();
            if ((yi > lat) != (yj > lat) && lng < (xj - xi) * (lat - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static boolean anyOf(JsonNode list, String field, String commaValues) {
        List<String> values = List.of(commaValues.split(","));
        for (JsonNode entry : list) {
            if (values.contains(entry.path(field).asText())) {
                return true;
            }
        }
        return false;
    }

    // the company's branches that the query's filters keep
    private List<JsonNode> findBranches(Map<String, String> query) {
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode branch : data.path("branches")) {
            boolean zoneServes = false;
            for (JsonNode zone : branch.path("deliveryZones")) {
                zoneServes |= serves(zone, branch, query);
            }
            if (matches(branch, "companyId", query.get("companyID"))
                    && (!query.containsKey("active") || branch.path("active").asBoolean() == query.get("active").equals("1"))
                    && branch.path("archive").asBoolean() == "1".equals(query.get("archive")) // archived stores only when asked
                    && (zoneServes || !(has(query.get("zipcode")) || has(query.get("zipcode2")) || "CITYAREA".equals(query.get("type"))
                        || (isGeo(query.get("type")) && has(query.get("latitude")))))
                    && (!has(query.get("businessCategoryID")) || anyOf(branch.path("businessSubCategories"), "businessCategoryId", query.get("businessCategoryID")))
                    && (!has(query.get("businessSubCategoryID")) || anyOf(branch.path("businessSubCategories"), "id", query.get("businessSubCategoryID")))
                    && (!has(query.get("cuisinetype")) || anyOf(branch.path("cuisineTypes"), "name", query.get("cuisinetype")))
                    && (!has(query.get("name")) || branch.path("name").asText().toLowerCase().contains(query.get("name").toLowerCase()))) {
                found.add(branch);
            }
        }
        return found;
    }



    // the ids of the business categories (field businessCategoryId) or sub-categories (field id) of the
    // branches that serve the query's point, or null when the query has no point
    private List<String> servedAt(Map<String, String> query, String field) {
        if (!has(query.get("latitude")) || !has(query.get("longitude"))) {
            return null;
        }
        List<String> ids = new ArrayList<>();
        for (JsonNode branch : findBranches(query)) {
            branch.path("businessSubCategories").forEach(sub -> ids.add(sub.path(field).asText()));
        }
        return ids;
    }

    // GET /api/v2/businesscategories: companyID, latitude, longitude, type (only categories with a store there)
    private void businessCategories(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        List<String> served = servedAt(query, "businessCategoryId");
        ArrayNode result = json.createArrayNode();
        for (JsonNode category : select("businessCategories", "companyId", query.get("companyID"))) {
            if (served == null || served.contains(category.path("id").asText())) {
                result.add(category);
            }
        }
        send(ex, 200, result);
    }

    // GET /api/v2/businesssubcategories: businessCategoryID, companyID, latitude, longitude, type
    private void businessSubCategories(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        Map<String, String> branchQuery = new HashMap<>(query);
        branchQuery.remove("businessCategoryID");
        List<String> served = servedAt(branchQuery, "id");
        ArrayNode result = json.createArrayNode();
        for (JsonNode sub : select("businessSubCategories", "businessCategoryId", query.get("businessCategoryID"))) {
            if (served == null || served.contains(sub.path("id").asText())) {
                result.add(sub);
            }
        }
        send(ex, 200, result);
    }

    // Card payment jobs: pay by Stripe (new card, saved card, save a card) and by FenreTia.
    // Card payments stand in for a billing service: every charge and card check is declined unless a test's own call
    // to approveCardPayments(true) says otherwise. Stored in data: customerOrders, idempotencyKeys (one per approved
    // charge, keyed on the order's transId), stripeUsers, stripeCustomers, stripePaymentMethods, stripeIntents,
    // fenretiaCards, fenretiaAuths, threeDSecureAuthentications.

    private volatile boolean approveCardPayments;

    /** Whether the card payment stand-ins (Stripe, FenreTia) approve charges and card checks; false: declined. */
    public void approveCardPayments(boolean approve) {
        approveCardPayments = approve;
    }

    private ArrayNode list(String name) {
        return data.has(name) ? (ArrayNode) data.get(name) : data.putArray(name);
    }

    private void sendFound(HttpExchange ex, JsonNode node) throws IOException {
        send(ex, node == null ? 404 : 200, node);
    }

    private static String newId(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }




    // GET /api/v2/idempotencykeys?customerID: the approved charges for the customer's latest order (its transId)
    private void idempotencyKeys(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        ArrayNode result = json.createArrayNode();
        ObjectNode latest = null;
        for (JsonNode order : list("customerOrders")) {
            if (order.path("customerId").asText().equals(query.get("customerID"))) {
                latest = (ObjectNode) order;
            }
        }
        for (JsonNode key : list("idempotencyKeys")) {
            if (latest != null && key.path("customerID").asText().equals(query.get("customerID"))
                    && key.path("idempotencyKey").asText().equals(latest.path("transId").asText())) {
                result.add(key);
            }
        }
        send(ex, 200, result);
    }

    // an approved charge: recorded against the order's transId, so that paying for it again can be refused; the
    // order the app created PENDING for it becomes PROCESSED, as a cash order is placed, so it shows in the orders list
    private void recordCharge(String customerId, String transId, String chargeId) {
        String now = java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' ');
        list("idempotencyKeys").addObject().put("customerID", Integer.parseInt(customerId)).put("idempotencyKey", transId)
                .put("chargeID", chargeId).put("customerDateCreated", now).put("systemDateCreated", now);
        ObjectNode order = (ObjectNode) find("customerOrders", "transId", transId);
        if (order != null) {
            order.put("orderStatus", "PROCESSED");
        }
    }

    // GET /api/v2/stripeuser/{customerID}
    private void stripeUser(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        sendFound(ex, find("stripeUsers", "customerId", path.group(1)));
    }

    // POST /api/v2/stripeuser {customerId, stripeCustomerId}
    private void createStripeUser(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        JsonNode user = json.readTree(ex.getRequestBody());
        list("stripeUsers").add(user);
        send(ex, 200, user);
    }

    // GET /api/v2/stripe/customers/{stripeCustomerID}?paymentMethodID
    private void stripeCustomer(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        sendFound(ex, find("stripeCustomers", "id", path.group(1)));
    }

    // POST /api/v2/stripe/customers {email, paymentMethodID}
    private void createStripeCustomer(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        ObjectNode customer = (ObjectNode) json.readTree(ex.getRequestBody());
        customer.put("id", newId("cus_"));
        list("stripeCustomers").add(customer);
        send(ex, 200, customer);
    }

    // GET /api/v2/stripe/customers/{stripeCustomerID}/paymentmethods?paymentMethodID&limit: the customer's cards
    private void stripeCustomerPaymentMethods(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        ArrayNode result = json.createArrayNode();
        for (JsonNode pm : list("stripePaymentMethods")) {
            if (pm.path("customer").asText().equals(path.group(1))) {
                result.add(pm);
            }
        }
        send(ex, 200, result);
    }

    // POST /api/v2/stripe/customers/{stripeCustomerID}/paymentmethods {id, card, paymentMethodID}: attaches the card
    private void attachStripePaymentMethod(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        ObjectNode pm = (ObjectNode) find("stripePaymentMethods", "id", json.readTree(ex.getRequestBody()).path("id").asText());
        if (pm == null || find("stripeCustomers", "id", path.group(1)) == null) {
            send(ex, 404, null);
            return;
        }
        pm.put("customer", path.group(1));
        send(ex, 200, pm);
    }

    // GET /api/v2/stripe/paymentmethods/{stripePaymentMethodID}?paymentMethodID
    private void stripePaymentMethod(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        sendFound(ex, find("stripePaymentMethods", "id", path.group(1)));
    }

    // DELETE /api/v2/stripe/paymentmethods/{stripePaymentMethodID}?paymentMethodID: detaches the card
    private void detachStripePaymentMethod(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        ObjectNode pm = (ObjectNode) find("stripePaymentMethods", "id", path.group(1));
        if (pm != null) {
            pm.putNull("customer");
        }
        send(ex, pm == null ? 404 : 200, null);
    }

    // POST /api/v2/stripe/paymentintents {amount, date, paymentMethodID, customerID, customerOrderID (transId),
    // stripeCustomerID, stripePaymentMethod} or /setupintents {paymentMethodID}: a new intent, answered {clientSecret}
    private void createStripeIntent(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        JsonNode request = json.readTree(ex.getRequestBody());
        boolean payment = path.group(1).equals("paymentintents");
        String id = newId(payment ? "pi_" : "seti_");
        ObjectNode intent = list("stripeIntents").addObject().put("id", id)
                .put("object", payment ? "payment_intent" : "setup_intent").put("client_secret", id + "_secret_" + newId(""))
                .put("status", "requires_payment_method").put("livemode", false)
                .put("created", System.currentTimeMillis() / 1000).put("paymentMethodID", request.path("paymentMethodID").asInt());
        intent.putArray("payment_method_types").add("card");
        if (payment) {
            intent.put("amount", Long.parseLong(request.path("amount").asText())).put("currency", "gbp")
                    .put("customerID", request.path("customerID").asText())
                    .put("customerOrderID", request.path("customerOrderID").asText())
                    .put("customer", request.path("stripeCustomerID").asText(null))
                    .put("payment_method", request.path("stripePaymentMethod").asText(null));
        } else {
            intent.put("usage", "off_session");
        }
        send(ex, 200, json.createObjectNode().put("clientSecret", intent.path("client_secret").asText()));
    }

    // Stripe's API (api.stripe.com), form-encoded as its Android SDK sends it
    private Map<String, String> form(HttpExchange ex) throws IOException {
        return query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private void sendStripeError(HttpExchange ex, int status, String type, String code, String message) throws IOException {
        ObjectNode error = json.createObjectNode();
        error.putObject("error").put("type", type).put("code", code).put("message", message);
        send(ex, status, error);
    }

    private static String brand(String number) {
        // Only visa, mastercard, amex and discover are told apart; Stripe also reports brands such
        // as diners, jcb and unionpay, which get "unknown" here. The 2-series test takes every
        // number from 22 to 27, a wider range than Mastercard's 2221 to 2720.
        return number.startsWith("4") ? "visa" : number.matches("5[1-5].*|2[2-7].*") ? "mastercard"
                : number.matches("3[47].*") ? "amex" : number.matches("6(011|5).*") ? "discover" : "unknown";
    }

    // a card payment method from card[number], card[exp_month], card[exp_year] and billing_details[...]
    private ObjectNode stripeCardPaymentMethod(Map<String, String> form) {
        String number = form.getOrDefault("card[number]", "");
        String brand = brand(number);
        ObjectNode pm = list("stripePaymentMethods").addObject().put("id", newId("pm_")).put("object", "payment_method")
                .put("type", "card").put("livemode", false).put("created", System.currentTimeMillis() / 1000).putNull("customer");
        // The card holds only brand, last4 and expiry; Stripe's card object also carries fields
        // such as funding, country and fingerprint.
        pm.putObject("card").put("brand", brand).put("last4", number.substring(Math.max(0, number.length() - 4)))
                .put("exp_month", Integer.parseInt(form.getOrDefault("card[exp_month]", "0")))
                .put("exp_year", Integer.parseInt(form.getOrDefault("card[exp_year]", "0")));
        ObjectNode billing = pm.putObject("billing_details");
        billing.put("name", form.get("billing_details[name]"));
        billing.putObject("address").put("postal_code", form.get("billing_details[address][postal_code]"))
                .put("line1", form.get("billing_details[address][line1]"))
                .put("country", form.get("billing_details[address][country]"));
        return pm;
    }

    // POST /v1/payment_methods
    private void stripeApiCreatePaymentMethod(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        // This stub stores any card number and expiry as given and checks no API key; Stripe's API
        // refuses a request without a key with 401, and an invalid card number or expiry with a
        // card_error.
        send(ex, 200, stripeCardPaymentMethod(form(ex)));
    }

    // POST /v1/payment_intents/{id}/confirm or /v1/setup_intents/{id}/confirm {client_secret, payment_method or
    // payment_method_data[...], return_url}: charges (or checks) the card; declined unless approved
    private void stripeApiConfirmIntent(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        Map<String, String> form = form(ex);
        ObjectNode intent = (ObjectNode) find("stripeIntents", "id", path.group(2));
        if (intent == null || !intent.path("client_secret").asText().equals(form.get("client_secret"))) {
            sendStripeError(ex, 404, "invalid_request_error", "resource_missing", "No such intent");
            return;
        }
        Map<String, String> card = new HashMap<>();
        form.forEach((k, v) -> card.put(k.replaceFirst("^payment_method_data\\[([^]]*)]", "$1"), v));
        intent.put("payment_method", form.containsKey("payment_method") ? form.get("payment_method")
                : stripeCardPaymentMethod(card).path("id").asText());
        // The decline depends only on the approveCardPayments flag, never on the card. Stripe's
        // card_declined error also carries a decline_code and, on a payment intent, the intent
        // itself.
        if (!approveCardPayments) {
            intent.put("status", "requires_payment_method");
            sendStripeError(ex, 402, "card_error", "card_declined", "Your card was declined.");
            return;
        }
        // An approved confirm succeeds at once in this stub; Stripe can instead answer
        // requires_action for a card that needs 3-D Secure authentication.
        intent.put("status", "succeeded");
        if (path.group(1).equals("payment_intents")) {
            recordCharge(intent.path("customerID").asText(), intent.path("customerOrderID").asText(), intent.path("id").asText());
        }
        // The answer also carries this stub's own camelCase fields (customerID, customerOrderID,
        // paymentMethodID), which Stripe's intent objects do not have.
        send(ex, 200, intent);
    }

    // GET /v1/payment_intents/{id}?client_secret or /v1/setup_intents/{id}?client_secret
    private void stripeApiIntent(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        ObjectNode intent = (ObjectNode) find("stripeIntents", "id", path.group(2));
        // An unknown intent or a wrong client_secret gives a 404 with no body here; Stripe answers
        // errors with a JSON error object.
        sendFound(ex, intent != null && intent.path("client_secret").asText().equals(query.get("client_secret")) ? intent : null);
    }

    // GET /api/v2/fenretia/cardpayments/customers/{customerID}/paymentmethods/{paymentMethodID}/cards
    private void fenreTiaCards(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        ArrayNode result = json.createArrayNode();
        for (JsonNode card : list("fenretiaCards")) {
            if (card.path("customerID").asText().equals(path.group(1)) && card.path("paymentMethodID").asText().equals(path.group(2))) {
                result.add(card);
            }
        }
        send(ex, 200, result);
    }

    // DELETE /api/v2/fenretia/cardpayments/customers/{customerID}/paymentmethods/{paymentMethodID}/cards/{cardID}
    private void deleteFenreTiaCard(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        ArrayNode cards = list("fenretiaCards");
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).path("id").asText().equals(path.group(3)) && cards.get(i).path("customerID").asText().equals(path.group(1))) {
                cards.remove(i);
                send(ex, 200, null);
                return;
            }
        }
        send(ex, 404, null);
    }

    // POST /api/v2/fenretia/cardpayments/{paymentToken}/auths (Authorization): authorises the payment with the
    // single-use token, or with a saved card's token and its CVV (reuseCard); COMPLETED only when approved
    private void fenreTiaAuths(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        ObjectNode auth = (ObjectNode) json.readTree(ex.getRequestBody());
        auth.put("paymentToken", path.group(1));
        boolean knownCard = !auth.path("reuseCard").asBoolean()
                || (find("fenretiaCards", "paymentToken", path.group(1)) != null && auth.path("securityCode").asText().matches("\\d{3,4}"));
        auth.put("status", approveCardPayments && knownCard ? "COMPLETED" : "FAILED");
        list("fenretiaAuths").add(auth);
        if (auth.path("status").asText().equals("COMPLETED")) {
            ObjectNode order = (ObjectNode) find("customerOrders", "id", auth.path("customerOrderID").asText());
            recordCharge(auth.path("customerID").asText(), order == null ? auth.path("transID").asText() : order.path("transId").asText(), newId("auth_"));
            if (auth.path("saveCard").asBoolean() && !auth.path("reuseCard").asBoolean()) {
                saveFenreTiaCard(auth);
            }
        }
        send(ex, 200, auth);
    }

    // saveCard: the paid card goes into the customer's vault with a token of its own for paying again. The SDK stand-in
    // tokenises locally, so the card's digits are those that 3-D Secure last authenticated for the new card.
    private void saveFenreTiaCard(JsonNode auth) {
        String number = "";
        for (JsonNode authentication : list("threeDSecureAuthentications")) {
            number = authentication.path("card").path("cardNumber").asText(number);
        }
        String type = Map.of("visa", "VI", "mastercard", "MC", "amex", "AE", "discover", "DI").getOrDefault(brand(number), "UN");
        list("fenretiaCards").addObject().put("id", newId("card_")).put("customerID", auth.path("customerID").asInt())
                .put("paymentMethodID", auth.path("paymentMethodID").asInt()).put("cardBin", number.substring(0, Math.min(6, number.length())))
                .put("lastDigits", number.substring(Math.max(0, number.length() - 4))).put("cardType", type)
                .put("paymentToken", newId("tok_"));
    }

    // POST https://api.test.fenretia.com/threedsecure/v2/accounts/{account}/authentications (Basic credentials):
    // a 3-D Secure authentication that always asks for a challenge; its payload carries the authentication id
    private void threeDSecureAuthentication(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        if (ex.getRequestHeaders().getFirst("Authorization") == null) {
            send(ex, 401, null);
            return;
        }
        ObjectNode authentication = (ObjectNode) json.readTree(ex.getRequestBody());
        String id = newId("3ds_");
        authentication.put("id", id).put("account", path.group(1)).put("status", "PENDING").put("sdkChallengePayload", id);
        list("threeDSecureAuthentications").add(authentication);
        send(ex, 200, authentication);
    }

    // GET .../authentications/{id}: after the challenge, the authentication is COMPLETED
    private void threeDSecureLookup(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        ObjectNode authentication = (ObjectNode) find("threeDSecureAuthentications", "id", path.group(2));
        if (authentication != null && authentication.path("account").asText().equals(path.group(1))) {
            authentication.put("status", "COMPLETED");
        }
        sendFound(ex, authentication);
    }
}

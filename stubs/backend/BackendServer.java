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

        // Card payment jobs: pay by Stripe (new card, saved card, save a card) and by FenreTia
        route("GET", "/api/v2/branches/(\\d+)", this::branch);
        route("GET", "/api/v2/customerorders", this::customerOrders);
        route("POST", "/api/v2/customerorders", this::createCustomerOrder);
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

    private ObjectNode find(String name, String field, String value) {
        for (JsonNode node : list(name)) {
            if (node.path(field).asText().equals(value)) {
                return (ObjectNode) node;
            }
        }
        return null;
    }

    private void sendFound(HttpExchange ex, JsonNode node) throws IOException {
        send(ex, node == null ? 404 : 200, node);
    }

    private static String newId(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    // GET /api/v2/branches/{id}?noCache
    private void branch(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        sendFound(ex, find("branches", "id", path.group(1)));
    }

    // GET /api/v2/customerorders?transID&customerID&limit&offset (newest first)
    private void customerOrders(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        ArrayNode result = json.createArrayNode();
        int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(Integer.MAX_VALUE)));
        ArrayNode orders = list("customerOrders");
        for (int i = orders.size() - 1; i >= 0 && result.size() < limit; i--) {
            if (matches(orders.get(i), "transId", query.get("transID"))
                    && matches(orders.get(i), "customerId", query.get("customerID"))) {
                result.add(orders.get(i));
            }
        }
        send(ex, 200, result);
    }

    // POST /api/v2/customerorders: stores the order with a new id
    private void createCustomerOrder(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        ObjectNode order = (ObjectNode) json.readTree(ex.getRequestBody());
        order.put("id", 9000 + list("customerOrders").size() + 1);
        list("customerOrders").add(order);
        send(ex, 200, order);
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

    // an approved charge: recorded against the order's transId, so that paying for it again can be refused
    private void recordCharge(String customerId, String transId, String chargeId) {
        String now = java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' ');
        list("idempotencyKeys").addObject().put("customerID", Integer.parseInt(customerId)).put("idempotencyKey", transId)
                .put("chargeID", chargeId).put("customerDateCreated", now).put("systemDateCreated", now);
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
        ObjectNode pm = find("stripePaymentMethods", "id", json.readTree(ex.getRequestBody()).path("id").asText());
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
        ObjectNode pm = find("stripePaymentMethods", "id", path.group(1));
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

    // a card payment method from card[number], card[exp_month], card[exp_year] and billing_details[...]
    private ObjectNode stripeCardPaymentMethod(Map<String, String> form) {
        String number = form.getOrDefault("card[number]", "");
        String brand = number.startsWith("4") ? "visa" : number.matches("5[1-5].*|2[2-7].*") ? "mastercard"
                : number.matches("3[47].*") ? "amex" : number.matches("6(011|5).*") ? "discover" : "unknown";
        ObjectNode pm = list("stripePaymentMethods").addObject().put("id", newId("pm_")).put("object", "payment_method")
                .put("type", "card").put("livemode", false).put("created", System.currentTimeMillis() / 1000).putNull("customer");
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
        send(ex, 200, stripeCardPaymentMethod(form(ex)));
    }

    // POST /v1/payment_intents/{id}/confirm or /v1/setup_intents/{id}/confirm {client_secret, payment_method or
    // payment_method_data[...], return_url}: charges (or checks) the card; declined unless approved
    private void stripeApiConfirmIntent(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        Map<String, String> form = form(ex);
        ObjectNode intent = find("stripeIntents", "id", path.group(2));
        if (intent == null || !intent.path("client_secret").asText().equals(form.get("client_secret"))) {
            sendStripeError(ex, 404, "invalid_request_error", "resource_missing", "No such intent");
            return;
        }
        Map<String, String> card = new HashMap<>();
        form.forEach((k, v) -> card.put(k.replaceFirst("^payment_method_data\\[([^]]*)]", "$1"), v));
        intent.put("payment_method", form.containsKey("payment_method") ? form.get("payment_method")
                : stripeCardPaymentMethod(card).path("id").asText());
        if (!approveCardPayments) {
            intent.put("status", "requires_payment_method");
            sendStripeError(ex, 402, "card_error", "card_declined", "Your card was declined.");
            return;
        }
        intent.put("status", "succeeded");
        if (path.group(1).equals("payment_intents")) {
            recordCharge(intent.path("customerID").asText(), intent.path("customerOrderID").asText(), intent.path("id").asText());
        }
        send(ex, 200, intent);
    }

    // GET /v1/payment_intents/{id}?client_secret or /v1/setup_intents/{id}?client_secret
    private void stripeApiIntent(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        ObjectNode intent = find("stripeIntents", "id", path.group(2));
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
            ObjectNode order = find("customerOrders", "id", auth.path("customerOrderID").asText());
            recordCharge(auth.path("customerID").asText(), order == null ? auth.path("transID").asText() : order.path("transId").asText(), newId("auth_"));
        }
        send(ex, 200, auth);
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
        ObjectNode authentication = find("threeDSecureAuthentications", "id", path.group(2));
        if (authentication != null && authentication.path("account").asText().equals(path.group(1))) {
            authentication.put("status", "COMPLETED");
        }
        sendFound(ex, authentication);
    }
}

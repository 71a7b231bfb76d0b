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

        // Address book jobs: list, add, edit, delete, and choose the delivery address
        route("GET", "/api/v2/addresses", this::findAddresses);
        route("POST", "/api/v2/addresses", this::createAddress);
        route("PUT", "/api/v2/addresses", this::updateAddress);
        route("DELETE", "/api/v2/addresses/(\\d+)", this::deleteAddress);
        route("GET", "/api/v2/postcodes/validate", this::validatePostcode);
        route("GET", "/maps/api/geocode/json", this::geocode);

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

    // Address book jobs: list, add, edit, delete, and choose the delivery address

    /** The customer whose token the request carries, or null. */
    private Integer tokenCustomer(HttpExchange ex) {
        String token = ex.getRequestHeaders().getFirst("Authorization");
        return token == null ? null : tokens.get(token);
    }

    private ArrayNode addresses() {
        if (!data.has("addresses")) {
            data.putArray("addresses");
        }
        return (ArrayNode) data.get("addresses");
    }

    private int addressIndex(int id) {
        for (int i = 0; i < addresses().size(); i++) {
            if (addresses().get(i).path("id").asInt() == id) {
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
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(Integer.MAX_VALUE)));
        ArrayNode result = json.createArrayNode();
        int index = 0;
        for (JsonNode address : addresses()) {
            if (address.path("customerId").asInt() == customerId && !address.path("archive").asBoolean()
                    && index++ >= offset && result.size() < limit) {
                result.add(address);
            }
        }
        send(ex, 200, result);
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
            for (JsonNode other : addresses()) {
                id = Math.max(id, other.path("id").asInt());
            }
            address.put("id", id + 1);
            addresses().add(address);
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
            } else if (!Integer.valueOf(addresses().get(index).path("customerId").asInt()).equals(tokenCustomer(ex))) {
                send(ex, 403, null);
            } else {
                address.put("customerId", addresses().get(index).path("customerId").asInt());
                addresses().set(index, address);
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
            } else if (!Integer.valueOf(addresses().get(index).path("customerId").asInt()).equals(tokenCustomer(ex))) {
                send(ex, 403, null);
            } else {
                addresses().remove(index);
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
}

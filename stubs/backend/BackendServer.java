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

    private BackendServer() throws Exception {
        load(null);

        route("POST", "/api/v2/customers/temporary_token", this::temporaryToken);
        route("POST", "/api/v2/customers/authenticate", this::authenticate);
        route("GET", "/api/v2/applicationversions", this::applicationVersions);
        route("GET", "/api/v2/companies/(\\d+)", this::company);
        // Find-a-store jobs: order now, by city and area, by address or location, by business category
        route("GET", "/api/v2/branches", this::branches);
        route("GET", "/api/v2/branches/(\\d+)", this::branch);
        route("GET", "/api/v2/businesscategories", this::businessCategories);
        route("GET", "/api/v2/businesssubcategories", this::businessSubCategories);
        route("GET", "/api/v2/deliveryzones", this::deliveryZones);
        route("GET", "/api/v2/postcodes/validate", this::validatePostcode);
        route("GET", "/api/v1/cities", (ex, path, query) -> send(ex, 200, select("cities", "companyId", query.get("companyID"))));
        route("GET", "/api/v1/areas", (ex, path, query) -> send(ex, 200, select("areas", "cityId", query.get("cityID"))));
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

    // Find-a-store jobs: order now, by city and area, by address or location, by business category

    private static final Pattern FULL_GB_POSTCODE = Pattern.compile("[A-Z]{1,2}[0-9][A-Z0-9]?[0-9][A-Z]{2}");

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
                    && (!query.containsKey("archive") || branch.path("archive").asBoolean() == query.get("archive").equals("1"))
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

    // GET /api/v2/branches: companyID, type, zipcode, zipcode2, city, area, latitude, longitude, businessCategoryID,
    // businessSubCategoryID, cuisinetype, name, active, archive, limit, offset, excludeFields ("all": no lists)
    private void branches(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        List<JsonNode> found = findBranches(query);
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(Integer.MAX_VALUE)));
        List<String> excluded = List.of(query.getOrDefault("excludeFields", "").toLowerCase().split(","));
        ArrayNode result = json.createArrayNode();
        for (JsonNode branch : found.subList(Math.min(offset, found.size()), (int) Math.min((long) offset + limit, found.size()))) {
            ObjectNode copy = branch.deepCopy();
            branch.fieldNames().forEachRemaining(name -> {
                if (excluded.contains(name.toLowerCase()) || (excluded.contains("all") && branch.get(name).isArray())) {
                    copy.remove(name);
                }
            });
            result.add(copy);
        }
        send(ex, 200, result);
    }

    // GET /api/v2/branches/{id}
    private void branch(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        ArrayNode found = select("branches", "id", path.group(1));
        send(ex, found.isEmpty() ? 404 : 200, found.isEmpty() ? null : found.get(0));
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

    // GET /api/v2/deliveryzones: branchID, type, zipcode, zipcode2, city, area, latitude, longitude
    private void deliveryZones(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        ArrayNode result = json.createArrayNode();
        for (JsonNode branch : select("branches", "id", query.get("branchID"))) {
            for (JsonNode zone : branch.path("deliveryZones")) {
                if (serves(zone, branch, query)) {
                    result.add(zone);
                }
            }
        }
        send(ex, 200, result);
    }

    // GET /api/v2/postcodes/validate?postCode&countryCode: GB postcodes must be full (district and unit)
    private void validatePostcode(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        String code = postcode(query.get("postCode"));
        boolean full = "GB".equals(query.get("countryCode")) ? FULL_GB_POSTCODE.matcher(code).matches() : !code.isEmpty();
        send(ex, 200, json.createObjectNode().put("successful", full));
    }

    // GET maps.googleapis.com /maps/api/geocode/json?address&components=country:XX&key: Google's geocoding answer
    // for the postcodes of the data's "postcodes" table
    private void geocode(HttpExchange ex, Matcher path, Map<String, String> query) throws IOException {
        String country = query.getOrDefault("components", "").replace("country:", "");
        ObjectNode body = json.createObjectNode().put("status", "ZERO_RESULTS");
        ArrayNode results = body.putArray("results");
        for (JsonNode entry : data.path("postcodes")) {
            if (postcode(entry.path("postCode").asText()).equals(postcode(query.get("address")))
                    && entry.path("country").asText().equals(country)) {
                ObjectNode result = results.addObject();
                ArrayNode components = result.putArray("address_components");
                components.addObject().put("long_name", entry.path("route").asText()).putArray("types").add("route");
                components.addObject().put("long_name", entry.path("postCode").asText()).putArray("types").add("postal_code");
                result.put("formatted_address", entry.path("route").asText() + ", " + entry.path("postCode").asText());
                result.putObject("geometry").putObject("location")
                        .put("lat", entry.path("latitude").asDouble()).put("lng", entry.path("longitude").asDouble());
                body.put("status", "OK");
            }
        }
        send(ex, 200, body);
    }
}

/*
 * ensureStarted loads the data files into static maps, makes the TLS certificate and the config
 * key pair when they are missing, and starts one HTTPS server whose root context goes to handle
 * and whose directions path goes to directions. handle reads the bearer token and body, calls
 * route under the class lock, and turns a Fault into its status code and any other exception into
 * a 500 with a JSON message. State lives only in memory for the life of the process, and the
 * public static methods let tests read it or approve a payment.
 */
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the photo lab's store, one server with one state for every store host name in
 * stubs/hosts: the Magento 2 REST API the kiosk calls (under /rest/V1/ and /rest/{store}/V1/),
 * the order server (RegisterOs/UpdateOs) and the photokiosk_ws files; also MercadoPago's payments
 * (api.mercadopago.com) and Google Directions (maps.googleapis.com). HTTPS on 127.0.0.1:443 with
 * a self-signed certificate and a trust store made at start in stubs/run/; data in stubs/data/.
 * Tests call ensureStarted(); the README's command runs main.
 */
public class StoreServer {
    private static final Path STUBS = Path.of("stubs"), RUN = STUBS.resolve("run"), DATA = STUBS.resolve("data");
    private static final String PASS = "changeit", JSON_TYPE = "application/json; charset=utf-8";
    private static final Set<String> ADMINS = Set.of("admin_user", "kiosk_admin");
    private static final Set<String> STORES = Set.of("default", "all", "loja_b_view", "norlavik_view",
            "loja_parceira_view", "loja_principal_view");
    private static final Pattern REST = Pattern.compile("/rest/(?:([a-z0-9_]+)/)?V1/(.+)");
    private static final String NO_ROUTE = "A requisição não corresponde a nenhuma rota.";
    private static final String WRONG_LOGIN = "O login da conta estava incorreto ou sua conta está desativada"
            + " temporariamente. Por favor, aguarde e tente novamente mais tarde.";
    private static final String NO_SHIPPING = "O método de envio está ausente. Selecione o método de envio e tente novamente.";
    private static final String NO_PRODUCT = "O produto solicitado não existe. Verifique o produto e tente novamente.";

    private static HttpsServer server;
    private static KeyPair configKeys;
    private static String novidadeVersion = "4.0.0";
    private static final Map<String, String> config = new LinkedHashMap<>();
    private static final Map<String, JSONObject> customers = new HashMap<>(); // e-mail -> account with password
    private static final Map<String, JSONObject> products = new HashMap<>();
    private static final Map<String, String> skuIndex = new LinkedHashMap<>(), priceIndex = new LinkedHashMap<>();
    private static final Map<String, double[]> postcodes = new HashMap<>();
    /**
     * Tokens never expire here, unlike Magento, where customer and admin tokens stop working after
     * the lifetime set in the store's OAuth configuration.
     */
    private static final Map<String, String> tokens = new HashMap<>(); // token -> customer e-mail, "" for admin
    private static final Map<String, Quote> quotes = new HashMap<>(); // e-mail -> active cart
    private static final Map<Integer, JSONObject> orders = new HashMap<>();
    private static final Map<String, JSONObject> serviceOrders = new HashMap<>();
    private static final Map<String, List<Map<String, Object>>> osUpdates = new HashMap<>();
    private static int quoteSeq, itemSeq, orderSeq, historySeq, osSeq = 5000;

    private record Reply(int code, String type, byte[] body) {
    }

    private static final class Fault extends RuntimeException {
        final int code;

        Fault(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class Quote {
        final int id = ++quoteSeq;
        final JSONArray items = new JSONArray();
        JSONObject shipping, billing, method;
    }

    public static void main(String[] args) throws InterruptedException {
        ensureStarted();
        System.out.println("Store stand-in on https://127.0.0.1:443 for the names in stubs/hosts");
        Thread.currentThread().join();
    }

    public static synchronized void ensureStarted() {
        if (server != null) {
            return;
        }
        try {
            load();
            makeCertificate();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(RUN.resolve("store.p12"))) {
                keys.load(in, PASS.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASS.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            configKeys = configKeys();
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", StoreServer::handle);
            s.createContext("/maps/api/directions/json", StoreServer::directions);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("The store stand-in did not start: " + e, e);
        }
    }

    /** The bodies UpdateOs received for service order os, oldest first. */
    public static synchronized List<Map<String, Object>> osUpdates(String os) {
        return new ArrayList<>(osUpdates.getOrDefault(os, List.of()));
    }

    /** The items of the customer's active cart (none without one). */
    public static synchronized List<JSONObject> cartItems(String email) {
        Quote q = quotes.get(email.toLowerCase());
        return q == null ? List.of() : q.items.toJavaList(JSONObject.class);
    }

    /** The order as orders/{id} answers it, or null. */
    public static synchronized JSONObject order(int id) {
        return orders.get(id);
    }

    /** The version novidade4.html announces (default 4.0.0, the program's own). */
    public static synchronized void setNovidadeVersion(String version) {
        novidadeVersion = version;
    }

    private static void load() throws IOException {
        for (String line : lines("config.txt")) {
            config.put(line.substring(0, line.indexOf(':')), line.substring(line.indexOf(':') + 1));
        }
        for (Object c : JSON.parseArray(Files.readString(DATA.resolve("customers.json")))) {
            customers.put(((JSONObject) c).getString("email").toLowerCase(), (JSONObject) c);
        }
        for (String line : lines("products.txt")) {
            String[] f = line.split(";", -1);
            priceIndex.put(f[0], f[1]);
            for (String size : f[3].split(" ")) {
                if (!size.isEmpty()) {
                    skuIndex.put(size, f[0]);
                }
            }
            int id = products.size() + 1;
            JSONObject option = new JSONObject().fluentPut("product_sku", f[0]).fluentPut("option_id", 1000 + id)
                    .fluentPut("title", "Ordem de serviço").fluentPut("type", "field").fluentPut("sort_order", 1)
                    .fluentPut("is_require", true).fluentPut("price", 0).fluentPut("price_type", "fixed")
                    .fluentPut("max_characters", 0);
            products.put(f[0], new JSONObject().fluentPut("id", id).fluentPut("sku", f[0]).fluentPut("name", f[2])
                    .fluentPut("attribute_set_id", 4).fluentPut("price", new java.math.BigDecimal(f[1]))
                    .fluentPut("status", 1).fluentPut("visibility", 4).fluentPut("type_id", "simple")
                    .fluentPut("weight", 0.05).fluentPut("options", new JSONArray().fluentAdd(option))
                    .fluentPut("product_links", List.of()).fluentPut("tier_prices", List.of())
                    .fluentPut("custom_attributes", List.of()));
        }
        for (String line : lines("ceps.txt")) {
            String[] f = line.split(";");
            postcodes.put(f[0], new double[] {Double.parseDouble(f[1]), Double.parseDouble(f[2])});
        }
    }

    private static List<String> lines(String file) throws IOException {
        return Files.readAllLines(DATA.resolve(file)).stream().map(String::trim)
                .filter(l -> !l.isEmpty() && !l.startsWith("#")).toList();
    }

    /** Makes, when absent, the server's key and certificate (SAN: every name in stubs/hosts) and the trust store. */
    private static void makeCertificate() throws Exception {
        Path store = RUN.resolve("store.p12"), trust = RUN.resolve("truststore.p12"), cert = RUN.resolve("store.crt");
        if (Files.exists(store) && Files.exists(trust)) {
            return;
        }
        Files.createDirectories(RUN);
        for (Path p : List.of(store, trust, cert)) {
            Files.deleteIfExists(p);
        }
        String san = Files.readAllLines(STUBS.resolve("hosts")).stream().map(l -> l.replaceAll("#.*", "").trim())
                .filter(l -> !l.isEmpty()).flatMap(l -> Arrays.stream(l.split("\\s+")).skip(1))
                .map(n -> "dns:" + n).collect(Collectors.joining(",", "SAN=ip:127.0.0.1,", ""));
        keytool("-genkeypair", "-alias", "store", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=kiosk-store.example", "-ext", san, "-keystore", store.toString(), "-storetype", "PKCS12",
                "-storepass", PASS);
        keytool("-exportcert", "-rfc", "-alias", "store", "-file", cert.toString(), "-keystore", store.toString(),
                "-storepass", PASS);
        keytool("-importcert", "-noprompt", "-alias", "store", "-file", cert.toString(), "-keystore", trust.toString(),
                "-storetype", "PKCS12", "-storepass", PASS);
    }

    /** The 4096-bit pair that signs the served config (Teste4) and whose public half is Photo4, made once into stubs/run. */
    private static KeyPair configKeys() throws Exception {
        Path pub = RUN.resolve("Photo4"), priv = RUN.resolve("config-key.pk8");
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        if (!Files.exists(pub) || !Files.exists(priv)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(4096);
            KeyPair pair = generator.generateKeyPair();
            Files.write(priv, pair.getPrivate().getEncoded());
            Files.write(pub, pair.getPublic().getEncoded());
        }
        return new KeyPair(rsa.generatePublic(new X509EncodedKeySpec(Files.readAllBytes(pub))),
                rsa.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(priv))));
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool " + args[0] + ": " + out);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            synchronized (StoreServer.class) {
                reply = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), body, token);
            }
        } catch (Fault f) {
            reply = json(f.code, new JSONObject().fluentPut("message", f.getMessage()));
        } catch (Exception e) {
            reply = json(500, new JSONObject().fluentPut("message", String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.code(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body());
        }
    }

    // Google Directions (maps.googleapis.com/maps/api/directions/json) as google-maps-services 2.2.0
    // calls it for DistanciaWS: one route as long as the straight line between the postcodes found in
    // origin and destination (table stubs/data/ceps.txt), driven at 30 km/h. A postcode not in the
    // table cannot be geocoded (NOT_FOUND); a key other than the served gmaps is REQUEST_DENIED.
    private static void directions(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String kv : Objects.requireNonNullElse(ex.getRequestURI().getRawQuery(), "").split("&")) {
            if (kv.indexOf('=') > 0) {
                q.put(kv.substring(0, kv.indexOf('=')), java.net.URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), UTF_8));
            }
        }
        // Only the postcodes found in origin and destination count: mode, waypoints, alternatives
        // and the other options Google Directions accepts are ignored, and the route always has
        // one leg. At 120 seconds per km, 5000 m gives 600 s, shown as 10 mins.
        double[] from = postcodes.get(postcodeIn(q.get("origin"))), to = postcodes.get(postcodeIn(q.get("destination")));
        JSONObject r = new JSONObject().fluentPut("geocoded_waypoints", List.of()).fluentPut("routes", List.of());
        if (!Objects.equals(config.get("gmaps"), q.get("key"))) {
            r.fluentPut("status", "REQUEST_DENIED").fluentPut("error_message", "The provided API key is invalid.");
        } else if (from == null || to == null) {
            r.fluentPut("status", "NOT_FOUND");
        } else {
            double la1 = Math.toRadians(from[0]), la2 = Math.toRadians(to[0]), dla = la2 - la1, dlo = Math.toRadians(to[1] - from[1]);
            double a = Math.pow(Math.sin(dla / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dlo / 2), 2);
            long meters = Math.round(2 * 6_371_000 * Math.asin(Math.sqrt(a))), seconds = meters * 120 / 1000;
            JSONObject leg = new JSONObject().fluentPut("start_address", q.get("origin")).fluentPut("end_address", q.get("destination"))
                    .fluentPut("distance", new JSONObject().fluentPut("value", meters).fluentPut("text", meters < 1000 ? meters + " m"
                            : String.format(java.util.Locale.ROOT, "%.1f km", meters / 1000.0)))
                    .fluentPut("duration", new JSONObject().fluentPut("value", seconds).fluentPut("text", Math.max(1, seconds / 60) + " mins"));
            r.fluentPut("status", "OK").fluentPut("routes", List.of(new JSONObject().fluentPut("summary", "").fluentPut("legs", List.of(leg))));
        }
        byte[] body = JSON.toJSONString(r, SerializerFeature.DisableCircularReferenceDetect).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", JSON_TYPE);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String postcodeIn(String place) {
        Matcher m = Pattern.compile("(\\d{5})-?(\\d{3})").matcher(String.valueOf(place));
        return m.find() ? m.group(1) + "-" + m.group(2) : null;
    }

    private static Reply route(String method, String path, String body, String token) throws Exception {
        if (path.equals("/")) {
            return new Reply(200, "text/html; charset=utf-8", "<html><body>Loja</body></html>".getBytes(UTF_8));
        }
        if (path.startsWith("/photokiosk_ws/") && method.equals("GET")) {
            return file(path.substring("/photokiosk_ws/".length()));
        }
        String p = path.replaceAll("/+$", "");
        JSONObject in = body.isBlank() ? new JSONObject() : JSON.parseObject(body);
        if (p.startsWith("/v1/")) {
            return mercadoPago(method, p, in, token);
        }
        if (method.equals("POST") && p.equals("/registeros/Cria/RegisterOs")) {
            customer(token);
            return registerOs(in);
        }
        if (method.equals("POST") && p.equals("/updateos/Update/UpdateOs")) {
            customer(token);
            return updateOs(in);
        }
        Matcher m = REST.matcher(p);
        if (!m.matches()) {
            throw new Fault(404, NO_ROUTE);
        }
        if (m.group(1) != null && !STORES.contains(m.group(1))) {
            throw new Fault(400, "A loja solicitada não foi encontrada. Verifique a loja e tente novamente.");
        }
        return json(200, magento(method, m.group(2), in, token));
    }

    private static Object magento(String method, String rest, JSONObject in, String token) {
        String call = method + " " + rest;
        Matcher om = Pattern.compile("orders/(\\d+)(/comments)?").matcher(rest);
        if (call.equals("POST integration/customer/token")) {
            JSONObject c = customers.get(String.valueOf(in.getString("username")).toLowerCase());
            if (c == null || !c.getString("password").equals(in.getString("password"))) {
                throw new Fault(401, WRONG_LOGIN);
            }
            return newToken(c.getString("email").toLowerCase());
        }
        if (call.equals("POST integration/admin/token")) {
            if (!ADMINS.contains(in.getString("username")) || !config.get("photokiosk").equals(in.getString("password"))) {
                throw new Fault(401, WRONG_LOGIN);
            }
            return newToken("");
        }
        if (method.equals("GET") && rest.startsWith("products/")) {
            admin(token);
            JSONObject product = products.get(rest.substring("products/".length()));
            if (product == null) {
                throw new Fault(404, NO_PRODUCT);
            }
            return product;
        }
        if (om.matches() && method.equals(om.group(2) == null ? "GET" : "POST")) {
            admin(token);
            return order(Integer.parseInt(om.group(1)), om.group(2) != null, in);
        }
        boolean deleteItem = method.equals("DELETE") && rest.matches("carts/mine/items/\\d+");
        if (!deleteItem && !Set.of("GET customers/me", "POST carts/mine", "GET carts/mine", "GET carts/mine/items",
                "POST carts/mine/items", "POST carts/mine/estimate-shipping-methods", "POST carts/mine/shipping-information",
                "POST carts/mine/payment-information").contains(call)) {
            throw new Fault(404, NO_ROUTE);
        }
        JSONObject c = customer(token);
        String email = c.getString("email").toLowerCase();
        if (call.equals("GET customers/me")) {
            JSONObject account = new JSONObject(new LinkedHashMap<>(c));
            account.remove("password");
            return account;
        }
        Quote q = quotes.get(email);
        if (call.equals("POST carts/mine")) {
            if (q == null) {
                quotes.put(email, q = new Quote());
            }
            return q.id;
        }
        if (q == null) {
            throw new Fault(404, "Nenhuma entidade com customerId = " + c.get("id"));
        }
        if (deleteItem) {
            String id = rest.substring("carts/mine/items/".length());
            if (!q.items.removeIf(i -> ((JSONObject) i).getString("item_id").equals(id))) {
                throw new Fault(404, "O carrinho " + q.id + " não contém o item " + id + ".");
            }
            return true;
        }
        return switch (call) {
            case "GET carts/mine" -> new JSONObject().fluentPut("id", q.id).fluentPut("is_active", true)
                    .fluentPut("is_virtual", false).fluentPut("items", q.items).fluentPut("items_count", q.items.size())
                    .fluentPut("items_qty", qty(q)).fluentPut("customer", new JSONObject().fluentPut("id", c.get("id"))
                            .fluentPut("email", c.get("email")).fluentPut("firstname", c.get("firstname"))
                            .fluentPut("lastname", c.get("lastname")))
                    .fluentPut("customer_is_guest", false).fluentPut("store_id", 1);
            case "GET carts/mine/items" -> q.items;
            case "POST carts/mine/items" -> addItem(q, in.getJSONObject("cartItem"));
            case "POST carts/mine/estimate-shipping-methods" -> shippingMethods(in.getJSONObject("address"));
            case "POST carts/mine/shipping-information" -> setShipping(q, in.getJSONObject("addressInformation"));
            default -> placeOrder(c, q, in);
        };
    }

    private static String newToken(String principal) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, principal);
        return token;
    }

    private static JSONObject customer(String token) {
        String email = token == null ? null : tokens.get(token);
        if (email == null || email.isEmpty()) {
            throw new Fault(401, "O consumidor não está autorizado a acessar self.");
        }
        return customers.get(email);
    }

    private static void admin(String token) {
        if (!"".equals(token == null ? null : tokens.get(token))) {
            throw new Fault(401, "O consumidor não está autorizado a acessar Magento_Backend::admin.");
        }
    }

    private static double qty(Quote q) {
        return q.items.stream().mapToDouble(i -> ((JSONObject) i).getDoubleValue("qty")).sum();
    }

    private static JSONObject addItem(Quote q, JSONObject item) {
        JSONObject product = item == null ? null : products.get(item.getString("sku"));
        if (product == null) {
            throw new Fault(404, NO_PRODUCT);
        }
        if (item.getDoubleValue("qty") <= 0) {
            throw new Fault(400, "A quantidade do produto é inválida. Verifique a quantidade e tente novamente.");
        }
        JSONObject extension = item.getJSONObject("product_option") == null ? null
                : item.getJSONObject("product_option").getJSONObject("extension_attributes");
        JSONArray chosen = extension == null || extension.getJSONArray("custom_options") == null ? new JSONArray()
                : extension.getJSONArray("custom_options");
        for (Object o : product.getJSONArray("options")) {
            String id = ((JSONObject) o).getString("option_id");
            if (chosen.stream().noneMatch(x -> id.equals(((JSONObject) x).getString("option_id"))
                    && !String.valueOf(((JSONObject) x).get("option_value")).isBlank())) {
                throw new Fault(400, "As opções obrigatórias do produto não foram informadas."
                        + " Informe as opções e tente novamente.");
            }
        }
        for (Object o : q.items) {
            JSONObject same = (JSONObject) o;
            if (same.getString("sku").equals(item.getString("sku"))
                    && Objects.equals(JSON.toJSONString(same.get("product_option")), JSON.toJSONString(item.get("product_option")))) {
                same.put("qty", same.getDoubleValue("qty") + item.getDoubleValue("qty"));
                return same;
            }
        }
        JSONObject stored = new JSONObject(item).fluentPut("item_id", ++itemSeq).fluentPut("quote_id", String.valueOf(q.id))
                .fluentPut("name", product.get("name")).fluentPut("price", product.get("price"))
                .fluentPut("product_type", "simple");
        q.items.add(stored);
        return stored;
    }

    /** Pickup at either store and motoboy (priced by the kiosk) always; Sedex when both postcodes are in ceps.txt. */
    private static JSONArray shippingMethods(JSONObject address) {
        JSONArray methods = new JSONArray();
        methods.add(method("pcf", "pcf", "Retirar na loja", "Loja Alfa", 0));
        methods.add(method("pcd", "pcd", "Retirar na loja", "Loja Beta", 0));
        methods.add(method("motoboym2", "motoboym2", "Motoboy", "Entrega por motoboy", 0));
        double[] from = postcodes.get(config.get("ceporigem"));
        double[] to = address == null ? null : postcodes.get(address.getString("postcode"));
        if (from != null && to != null) {
            double km = 6371 * Math.acos(Math.min(1, Math.sin(Math.toRadians(from[0])) * Math.sin(Math.toRadians(to[0]))
                    + Math.cos(Math.toRadians(from[0])) * Math.cos(Math.toRadians(to[0])) * Math.cos(Math.toRadians(to[1] - from[1]))));
            // Sedex is priced by a fixed formula instead of a carrier quote: 15 plus 0.04 per
            // straight-line km, rounded to cents, so 100 km gives 19.00.
            methods.add(method("correios", "correios03220", "Correios", "Sedex", money(15 + 0.04 * km)));
        }
        return methods;
    }

    private static JSONObject method(String carrier, String code, String carrierTitle, String title, double amount) {
        return new JSONObject().fluentPut("carrier_code", carrier).fluentPut("method_code", code)
                .fluentPut("carrier_title", carrierTitle).fluentPut("method_title", title).fluentPut("amount", amount)
                .fluentPut("base_amount", amount).fluentPut("available", true).fluentPut("error_message", "")
                .fluentPut("price_excl_tax", amount).fluentPut("price_incl_tax", amount);
    }

    private static JSONObject setShipping(Quote q, JSONObject info) {
        if (q.items.isEmpty()) {
            throw new Fault(400, "O método de envio não pode ser definido para um carrinho vazio."
                    + " Adicione um item ao carrinho e tente novamente.");
        }
        JSONObject shipping = info == null ? null : info.getJSONObject("shipping_address");
        JSONObject chosen = shippingMethods(shipping).stream().map(JSONObject.class::cast)
                .filter(m -> m.getString("carrier_code").equals(info.getString("shipping_carrier_code"))
                        && m.getString("method_code").equals(info.getString("shipping_method_code")))
                .findFirst().orElseThrow(() -> new Fault(400, NO_SHIPPING));
        JSONObject billing = info.getJSONObject("billing_address");
        checkAddress(shipping);
        checkAddress(billing);
        q.shipping = shipping;
        q.billing = billing;
        q.method = chosen;
        double subtotal = q.items.stream().mapToDouble(i -> ((JSONObject) i).getDoubleValue("qty")
                * ((JSONObject) i).getDoubleValue("price")).sum();
        // The payment methods are a fixed three whatever the cart, address or amount, where
        // Magento lists those the store has enabled for the quote. The totals carry no tax or
        // discount, so 2 items at 12.90 plus 19.00 shipping give a grand total of 44.80.
        return new JSONObject().fluentPut("payment_methods", List.of(
                        new JSONObject().fluentPut("code", "checkmo").fluentPut("title", "Pagamento na loja"),
                        new JSONObject().fluentPut("code", "mercadopago_custom").fluentPut("title", "Cartão de crédito"),
                        new JSONObject().fluentPut("code", "mercadopago_custom_pix").fluentPut("title", "Pix")))
                .fluentPut("totals", new JSONObject().fluentPut("subtotal", money(subtotal))
                        .fluentPut("shipping_amount", chosen.get("amount")).fluentPut("items_qty", qty(q))
                        .fluentPut("grand_total", money(subtotal + chosen.getDoubleValue("amount")))
                        .fluentPut("quote_currency_code", "BRL"));
    }

    private static void checkAddress(JSONObject address) {
        for (String field : List.of("firstname", "lastname", "street", "city", "postcode", "telephone", "country_id")) {
            Object value = address == null ? null : address.get(field);
            if (value == null || value.toString().isBlank() || value.toString().equals("[]")) {
                throw new Fault(400, "\"" + field + "\" é obrigatório. Digite e tente novamente.");
            }
        }
    }

    private static String placeOrder(JSONObject c, Quote q, JSONObject in) {
        if (q.items.isEmpty() || q.method == null) {
            throw new Fault(400, NO_SHIPPING);
        }
        JSONObject payment = in.getJSONObject("paymentMethod");
        String code = payment == null ? null : payment.getString("method");
        if (code == null || code.isBlank()) {
            throw new Fault(400, "O método de pagamento solicitado não está disponível.");
        }
        int id = ++orderSeq;
        JSONArray items = new JSONArray();
        double subtotal = 0;
        for (Object o : q.items) {
            JSONObject i = (JSONObject) o;
            double row = i.getDoubleValue("qty") * i.getDoubleValue("price");
            subtotal += row;
            items.add(new JSONObject().fluentPut("item_id", i.get("item_id")).fluentPut("order_id", id)
                    .fluentPut("quote_item_id", i.get("item_id")).fluentPut("sku", i.get("sku")).fluentPut("name", i.get("name"))
                    .fluentPut("qty_ordered", i.get("qty")).fluentPut("price", i.get("price")).fluentPut("row_total", money(row))
                    .fluentPut("product_type", "simple").fluentPut("product_option", i.get("product_option")));
        }
        double freight = q.method.getDoubleValue("amount");
        orders.put(id, new JSONObject().fluentPut("entity_id", id).fluentPut("increment_id", String.format("%09d", id))
                .fluentPut("quote_id", q.id).fluentPut("customer_id", c.get("id")).fluentPut("customer_email", c.get("email"))
                .fluentPut("customer_firstname", c.get("firstname")).fluentPut("customer_lastname", c.get("lastname"))
                .fluentPut("state", "new").fluentPut("status", "pending")
                .fluentPut("created_at", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
                .fluentPut("order_currency_code", "BRL").fluentPut("subtotal", money(subtotal)).fluentPut("shipping_amount", freight)
                .fluentPut("grand_total", money(subtotal + freight))
                .fluentPut("shipping_description", q.method.getString("carrier_title") + " - " + q.method.getString("method_title"))
                .fluentPut("payment", new JSONObject().fluentPut("method", code))
                .fluentPut("billing_address", in.getJSONObject("billingAddress") != null ? in.getJSONObject("billingAddress") : q.billing)
                .fluentPut("shipping_address", q.shipping).fluentPut("items", items).fluentPut("status_histories", new JSONArray()));
        quotes.remove(c.getString("email").toLowerCase());
        return String.valueOf(id);
    }

    private static Object order(int id, boolean comment, JSONObject in) {
        JSONObject order = orders.get(id);
        if (order == null) {
            throw new Fault(404, "A entidade solicitada não existe. Verifique a entidade e tente novamente.");
        }
        if (!comment) {
            return order;
        }
        JSONObject history = in.getJSONObject("statusHistory");
        if (history == null) {
            throw new Fault(400, "\"statusHistory\" é obrigatório. Digite e tente novamente.");
        }
        JSONObject entry = new JSONObject(history).fluentPut("entity_id", ++historySeq).fluentPut("parent_id", id)
                .fluentPut("created_at", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        order.getJSONArray("status_histories").add(0, entry);
        if (history.getString("status") != null && !history.getString("status").isBlank()) {
            order.put("status", history.getString("status"));
        }
        return true;
    }

    /** A new service order: the next number, and os_cli counting the customer's orders. */
    private static Reply registerOs(JSONObject in) {
        String idCli = in.getString("id_cli");
        if (idCli == null || idCli.isBlank()) {
            return json(400, new JSONObject().fluentPut("status", "400").fluentPut("message", "id_cli ausente"));
        }
        // The customer's open order (not finished nor cancelled) comes back, so a suspended order resumes.
        for (JSONObject open : serviceOrders.values()) {
            if (idCli.equals(open.getString("id_cli")) && !List.of("s", "p", "c").contains(open.getString("confirma"))) {
                return json(200, open);
            }
        }
        long count = serviceOrders.values().stream().filter(o -> idCli.equals(o.getString("id_cli"))).count();
        JSONObject os = new JSONObject().fluentPut("os", String.valueOf(++osSeq)).fluentPut("id_cli", idCli)
                .fluentPut("os_cli", String.valueOf(count + 1)).fluentPut("origem", in.getString("origem"))
                .fluentPut("confirma", in.getString("confirma")).fluentPut("tid", in.getString("tid")).fluentPut("pago", "");
        for (String key : List.of("returnmessage", "reasonmessage", "paymentid", "responsebodycaptura", "vr_cartao")) {
            os.put(key, "");
        }
        serviceOrders.put(os.getString("os"), os);
        osUpdates.put(os.getString("os"), new ArrayList<>());
        return json(200, os);
    }

    private static Reply updateOs(JSONObject in) {
        JSONObject os = serviceOrders.get(in.getString("os"));
        if (os == null) {
            return json(400, new JSONObject().fluentPut("status", "400").fluentPut("message", "OS não encontrada"));
        }
        osUpdates.get(os.getString("os")).add(new LinkedHashMap<>(in));
        os.putAll(in);
        return json(200, new JSONObject().fluentPut("status", "200"));
    }

    private static Reply file(String name) throws Exception {
        switch (name) {
            case "Resource/Photo4":
                return new Reply(200, "application/octet-stream", configKeys.getPublic().getEncoded());
            case "Resource/Teste4":
                Cipher cipher = Cipher.getInstance("RSA");
                cipher.init(Cipher.ENCRYPT_MODE, configKeys.getPrivate());
                String text = config.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue()).collect(Collectors.joining(";"));
                return new Reply(200, "application/octet-stream", cipher.doFinal(text.getBytes(UTF_8)));
            case "Resource/PhotoNews.jpg":
                return image("jpg", 400, 250, new Color(0xDDE8F4));
            case "Resource/Aviso.html":
                return new Reply(200, "text/html; charset=utf-8", Files.readAllBytes(DATA.resolve("Aviso.html")));
            case "Tabela/teste":
                return new Reply(200, "text/plain", "teste\n".getBytes(UTF_8));
            case "Tabela/.indice_sku-m2":
                return table(skuIndex);
            case "Tabela/.indice_price-m2":
                return table(priceIndex);
            default:
                break;
        }
        if (name.matches("Atualizacao/(Win|Linux|Mac)4/novidade4\\.html")) {
            return new Reply(200, "text/html; charset=utf-8", ("Versão " + novidadeVersion + " do PhotoKiosk<br>\n"
                    + "Novidades: pagamento por Pix e entrega por motoboy.<br>\n").getBytes(UTF_8));
        }
        Matcher m = Pattern.compile("(FotoProduto|Template|Tecido|Font)/[^/]+\\.(png|jpg|ttf|TTF)").matcher(name);
        if (!m.matches()) {
            return new Reply(404, "text/html", "<html><body>404 Not Found</body></html>".getBytes(UTF_8));
        }
        return m.group(1).equals("Font") ? new Reply(200, "font/ttf", ("placeholder " + name + "\n").getBytes(UTF_8))
                : image(m.group(2), 200, 200, Color.WHITE);
    }

    private static Reply table(Map<String, String> index) {
        String text = index.entrySet().stream().map(e -> e.getKey() + ";" + e.getValue() + "\n").collect(Collectors.joining());
        return new Reply(200, "text/plain; charset=utf-8", text.getBytes(UTF_8));
    }

    private static Reply image(String format, int width, int height, Color color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format.equals("jpg") ? "jpeg" : format, out);
        return new Reply(200, format.equals("png") ? "image/png" : "image/jpeg", out.toByteArray());
    }

    // MercadoPago (api.mercadopago.com) as sdk-java 2.1 calls it: card tokens, Pix and card payments,
    // get, cancel (PUT status "cancelled") and refunds. Only the served pcfk/pcdk tokens are accepted,
    // each seeing its own payments. A payment is created "pending" (or "rejected" for an expired card)
    // and never approved by itself: only a test's approvePayment call approves it.
    private static final Map<Long, JSONObject> mpPayments = new LinkedHashMap<>();
    private static final Map<Long, String> mpOwners = new HashMap<>();
    private static final Map<String, JSONObject> mpCardTokens = new HashMap<>();
    private static long mpSeq = 20_000_000_000L;

    /** The payer's bank approves payment id: "approved" when captured, "authorized" when only reserved. */
    public static synchronized void approvePayment(long id) {
        JSONObject p = mpPayments.get(id);
        p.fluentPut("status", p.getBooleanValue("captured") ? "approved" : "authorized")
                .fluentPut("status_detail", "accredited").fluentPut("authorization_code", String.format("%06d", id % 1_000_000));
    }

    /** Copies of the MercadoPago payments made so far, oldest first. */
    public static synchronized List<JSONObject> payments() {
        return mpPayments.values().stream().map(p -> JSON.parseObject(p.toJSONString())).toList();
    }

    private static Reply mercadoPago(String method, String path, JSONObject in, String token) {
        if (token == null || !(token.equals(config.get("pcfk")) || token.equals(config.get("pcdk")))) {
            throw new Fault(401, "invalid access token");
        }
        if (method.equals("POST") && path.equals("/v1/card_tokens")) {
            return json(201, mpCardToken(in));
        }
        if (method.equals("POST") && path.equals("/v1/payments")) {
            return json(201, mpNewPayment(in, token));
        }
        Matcher m = Pattern.compile("/v1/payments/(\\d+)(/refunds)?").matcher(path);
        JSONObject p = m.matches() ? mpPayments.get(Long.parseLong(m.group(1))) : null;
        if (p == null || !token.equals(mpOwners.get(p.getLong("id")))) {
            throw new Fault(404, "Payment not found");
        }
        String status = p.getString("status");
        if (method.equals("GET") && m.group(2) == null) {
            return json(200, p);
        }
        if (method.equals("PUT") && m.group(2) == null && "cancelled".equals(in.getString("status"))) {
            if (!Set.of("pending", "in_process", "authorized").contains(status)) {
                throw new Fault(400, "Payment with status " + status + " cannot be cancelled");
            }
            return json(200, p.fluentPut("status", "cancelled").fluentPut("status_detail", "by_collector"));
        }
        // A refund always returns the whole transaction amount; an amount in the body, which
        // MercadoPago uses for a partial refund, is ignored. The payment then becomes refunded, so
        // a second refund fails with 400, as does a refund of an authorized but uncaptured
        // payment.
        if (method.equals("POST") && m.group(2) != null) {
            if (!status.equals("approved")) {
                throw new Fault(400, "Payment with status " + status + " cannot be refunded");
            }
            p.fluentPut("status", "refunded").fluentPut("status_detail", "refunded")
                    .fluentPut("transaction_amount_refunded", p.get("transaction_amount"));
            return json(201, new JSONObject().fluentPut("id", ++mpSeq).fluentPut("payment_id", p.get("id"))
                    .fluentPut("amount", p.get("transaction_amount")).fluentPut("status", "approved").fluentPut("refund_mode", "standard"));
        }
        throw new Fault(404, NO_ROUTE);
    }

    private static JSONObject mpCardToken(JSONObject in) {
        String number = String.valueOf(in.get("card_number"));
        int month = in.getIntValue("expiration_month"), year = in.getIntValue("expiration_year"), sum = 0;
        for (int i = number.length() - 1, odd = 0; i >= 0; i--, odd ^= 1) {
            int d = (number.charAt(i) - '0') * (odd + 1);
            sum += d > 9 ? d - 9 : d;
        }
        JSONObject holder = in.getJSONObject("cardholder");
        if (!number.matches("\\d{13,19}") || sum % 10 != 0) {
            throw new Fault(400, "invalid card_number");
        }
        if (month < 1 || month > 12 || year < 2000 || !String.valueOf(in.get("security_code")).matches("\\d{3,4}")
                || holder == null || holder.getString("name") == null || holder.getString("name").isBlank()) {
            throw new Fault(400, "invalid parameters: expiration_month, expiration_year, security_code and cardholder.name are required");
        }
        JSONObject token = new JSONObject().fluentPut("id", UUID.randomUUID().toString().replace("-", ""))
                .fluentPut("first_six_digits", number.substring(0, 6)).fluentPut("last_four_digits", number.substring(number.length() - 4))
                .fluentPut("expiration_month", month).fluentPut("expiration_year", year).fluentPut("cardholder", holder)
                .fluentPut("status", "active").fluentPut("luhn_validation", true);
        mpCardTokens.put(token.getString("id"), token);
        return token;
    }

    private static JSONObject mpNewPayment(JSONObject in, String token) {
        double amount = in.getDoubleValue("transaction_amount");
        JSONObject payer = in.getJSONObject("payer");
        String method = in.getString("payment_method_id");
        if (amount <= 0 || method == null || payer == null || payer.getString("email") == null) {
            throw new Fault(400, "transaction_amount, payment_method_id and payer.email are required");
        }
        JSONObject p = new JSONObject().fluentPut("id", ++mpSeq).fluentPut("status", "pending").fluentPut("currency_id", "BRL")
                .fluentPut("transaction_amount", amount).fluentPut("transaction_amount_refunded", 0)
                .fluentPut("description", in.getString("description")).fluentPut("payment_method_id", method)
                .fluentPut("payer", payer).fluentPut("live_mode", false);
        if (method.equals("pix")) {
            JSONObject id = payer.getJSONObject("identification");
            if (id == null || !String.valueOf(id.get("number")).matches("\\d{11}|\\d{14}")) {
                throw new Fault(400, "Invalid user identification number");
            }
            String key = token.equals(config.get("pcdk")) ? "pix@loja-beta.example" : "pix@loja-alfa.example";
            String txid = String.valueOf(in.get("description")).replaceAll("[^A-Za-z0-9]", "");
            String code = tlv("00", "01") + tlv("26", tlv("00", "br.gov.bcb.pix") + tlv("01", key)) + tlv("52", "0000")
                    + tlv("53", "986") + tlv("54", String.format(java.util.Locale.ROOT, "%.2f", amount)) + tlv("58", "BR")
                    + tlv("59", "LOJA") + tlv("60", "BELO HORIZONTE") + tlv("62", tlv("05", txid.isEmpty() ? "***" : txid)) + "6304";
            int crc = 0xFFFF;
            for (byte b : code.getBytes(UTF_8)) {
                crc ^= (b & 0xFF) << 8;
                for (int i = 0; i < 8; i++) {
                    crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
                }
            }
            // Only qr_code is filled in; MercadoPago's reply also carries qr_code_base64 and
            // ticket_url, which are absent here.
            p.fluentPut("status_detail", "pending_waiting_transfer").fluentPut("payment_type_id", "bank_transfer")
                    .fluentPut("point_of_interaction", new JSONObject().fluentPut("type", "PIX").fluentPut("transaction_data",
                            new JSONObject().fluentPut("qr_code", code + String.format("%04X", crc & 0xFFFF))));
        } else {
            JSONObject card = mpCardTokens.remove(String.valueOf(in.get("token")));
            if (card == null) {
                throw new Fault(400, "Card Token not found");
            }
            // The card's outcome depends only on its expiry against the current month: an expired
            // card is rejected and any other stays pending whatever the cardholder name, while
            // MercadoPago's test cards take their result from the holder name.
            boolean expired = java.time.YearMonth.of(card.getIntValue("expiration_year"), card.getIntValue("expiration_month"))
                    .isBefore(java.time.YearMonth.now());
            p.fluentPut("payment_type_id", "credit_card").fluentPut("installments", Math.max(1, in.getIntValue("installments")))
                    .fluentPut("captured", !Boolean.FALSE.equals(in.getBoolean("capture"))).fluentPut("card", card)
                    .fluentPut("status", expired ? "rejected" : "pending")
                    .fluentPut("status_detail", expired ? "cc_rejected_bad_filled_date" : "pending_review_manual");
        }
        mpPayments.put(p.getLong("id"), p);
        mpOwners.put(p.getLong("id"), token);
        return p;
    }

    private static String tlv(String tag, String value) {
        return tag + String.format("%02d", value.length()) + value;
    }

    private static double money(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static Reply json(int code, Object value) {
        return new Reply(code, JSON_TYPE, JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect).getBytes(UTF_8));
    }
}

package weldevel;

import br.com.norlavik.model.ConfigSessao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import weldevel.models.Account;
import weldevel.models.Address;
import weldevel.models.CartItem;
import weldevel.models.ItensKiosk;
import weldevel.models.Product;
import weldevel.services.MagentoHttpComponent;
import weldevel.services.NorlavikSalesOrder;

/**
 * Client of one Magento 2 store (REST under baseUri + "/rest/") and of its order server. A login
 * keeps the token; every later call of this client and of its services sends it.
 */
public class WeldeVel extends MagentoHttpComponent {

    /**
     * One HttpClient is shared by every WeldeVel and by the services built on them.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private final String baseUri;
    /**
     * While the token is empty, requests go without an Authorization header.
     */
    private String token = "";
    private final Products products = new Products();
    private final MyCart myCart = new MyCart();

    public WeldeVel(String baseUri) {
        super(HTTP);
        this.baseUri = baseUri;
    }

    public HttpClient getHttpComponent() {
        return http;
    }

    @Override
    public String token() {
        return token;
    }

    @Override
    public String baseUri() {
        return baseUri;
    }

    /** The customer's token, or the store's error text when the login is refused. */
    public String loginAsClient(String user, String password) {
        return login("customer", user, password);
    }

    /** The admin's token, or the store's error text when the login is refused. */
    public String loginAsAdmin(String user, String password) {
        return login("admin", user, password);
    }

    private String login(String kind, String user, String password) {
        // Cleared first, so a refused login leaves the client without a token, and the login POST
        // goes without any old bearer.
        token = "";
        String reply = postSecure(baseUri + "/rest/V1/integration/" + kind + "/token",
                new JSONObject().fluentPut("username", user).fluentPut("password", password).toJSONString());
        if (!validate(reply)) {
            // On refusal the caller gets the error text, and token stays empty.
            return mensagem(reply);
        }
        // The store answers the token as a JSON string. Parsing it as a String takes the quotes
        // off.
        token = JSON.parseObject(reply, String.class);
        return token;
    }

    /** Magento has no call that ends a session: the token is dropped. */
    public void logout() {
        // This is only local: the token is still valid on the store until it expires.
        token = "";
    }

    /** The logged-in customer, or null when the store refuses. */
    public Account getMyAccount() {
        String json = getSecured(baseUri + "/rest/V1/customers/me");
        return validate(json) ? JSON.parseObject(json, Account.class) : null;
    }

    public Products products() {
        return products;
    }

    public MyCart myCart() {
        return myCart;
    }

    public NorlavikSalesOrder getNorlavikSalesOrder() {
        // A new service on each call. It uses this client's current token.
        return new NorlavikSalesOrder(this);
    }

    /** Registers a service order on the order server at url; answers its reply (model Os). */
    public String CriaOs(String url, Map<String, Object> data) {
        // The reply is not validated here. This client's bearer token also goes to url when one is
        // set.
        return postSecure(url, JSON.toJSONString(data));
    }

    /** Updates a service order on the order server at url; answers its reply ("status"). */
    public String UpdateOs(String url, Map<String, Object> data) {
        // The reply is not validated here. This client's bearer token also goes to url when one is
        // set.
        return postSecure(url, JSON.toJSONString(data));
    }

    private static String mensagem(String reply) {
        try {
            // A JSON object with a non-null message gives that text. Other JSON and non-JSON give
            // the reply itself, and null gives "".
            if (JSON.parse(reply) instanceof Map<?, ?> erro && erro.get("message") != null) {
                return erro.get("message").toString();
            }
        } catch (JSONException e) {
            // not JSON: the text itself
        }
        return reply == null ? "" : reply;
    }

    public class Products {

        /** The product, or null when the store has no such SKU. */
        public Product getProductBySku(String sku) {
            // The SKU becomes one path segment. URLEncoder writes spaces as "+", which a path
            // keeps literally, so "V 01" is sent as "V%2001".
            String json = getSecured(baseUri + "/rest/V1/products/"
                    + URLEncoder.encode(sku, StandardCharsets.UTF_8).replace("+", "%20"));
            return validate(json) ? JSON.parseObject(json, Product.class) : null;
        }
    }

    /** The logged-in customer's cart ("mine"), in the store view of newQuote once it is called. */
    public class MyCart {

        private String store;
        private String quoteId;

        private String cart() {
            // A null store gives /rest/V1/carts/mine. "loja_b_view" gives
            // /rest/loja_b_view/V1/carts/mine.
            return baseUri + "/rest/" + (store == null ? "" : store + "/") + "V1/carts/mine";
        }

        /** Opens (or finds) the customer's active cart in the store view; its id, or null. */
        public String newQuote(String store) {
            // The store is kept before the call, so even a refused newQuote changes the URL of
            // every later cart call.
            this.store = store;
            String reply = postSecure(cart(), "");
            // The quotes are taken off, so a reply of 12 or "12" both give 12.
            quoteId = validate(reply) ? reply.replace("\"", "").trim() : null;
            return quoteId;
        }

        /** Adds item with the service order number (_numero_os) as the value of its option. */
        public boolean addItemToCart(CartItem item, int option) {
            // option_id is sent as text. The service order number is read from the session at call
            // time.
            JSONObject opcao = new JSONObject().fluentPut("option_id", String.valueOf(option))
                    .fluentPut("option_value", ConfigSessao.getPropriedade("_numero_os"));
            JSONObject cartItem = new JSONObject().fluentPut("sku", item.getSku()).fluentPut("qty", item.getQty())
                    .fluentPut("quote_id", quoteId)
                    .fluentPut("product_option", Map.of("extension_attributes", Map.of("custom_options", List.of(opcao))));
            return validate(postSecure(cart() + "/items", new JSONObject().fluentPut("cartItem", cartItem).toJSONString()));
        }

        /** The items of the cart; none when the store refuses (a customer without a cart gets a 404). */
        public ItensKiosk getCartItens() {
            String json = getSecured(cart() + "/items");
            ItensKiosk itens = new ItensKiosk();
            // A refused read parses as "[]", so items is never null.
            itens.setItems(JSON.parseArray(validate(json) ? json : "[]"));
            return itens;
        }

        public boolean deleteItemInCart(int itemId) {
            // Only a reply of exactly true, after trimming, counts as deleted.
            return "true".equals(deleteSecure(cart() + "/items/" + itemId).trim());
        }

        /** The carriers' methods for the address, or null when the store refuses. */
        public List<Object> getShippingMethods(Address address) {
            String json = postSecure(cart() + "/estimate-shipping-methods",
                    new JSONObject().fluentPut("address", address).toJSONString());
            // null means refused. An empty list means the store has no method for the address.
            return validate(json) ? JSON.parseArray(json) : null;
        }

        /** Sets both addresses and the shipping_carrier_code/shipping_method_code of metodo. */
        public boolean setShippingMethod(Address billing, Address shipping, Map<String, String> metodo) {
            JSONObject info = new JSONObject().fluentPut("shipping_address", shipping).fluentPut("billing_address", billing)
                    .fluentPut("shipping_carrier_code", metodo.get("shipping_carrier_code"))
                    .fluentPut("shipping_method_code", metodo.get("shipping_method_code"));
            return validate(postSecure(cart() + "/shipping-information",
                    new JSONObject().fluentPut("addressInformation", info).toJSONString()));
        }

        /**
         * Places the order of the customer's cart ("mine", so quoteId is not sent); the store's
         * reply, the order id, or null when the store refuses.
         */
        public String setPaymentMethod(String quoteId, Address billing, String metodo) {
            String reply = postSecure(cart() + "/payment-information", new JSONObject()
                    .fluentPut("paymentMethod", Map.of("method", metodo)).fluentPut("billingAddress", billing).toJSONString());
            // The reply is returned as is, still quoted, e.g. "42". Callers take the quotes off
            // before parsing.
            return validate(reply) ? reply : null;
        }
    }
}

/*
 * Wraps the REST order endpoints under "rest/V1/orders". Each call builds a URL from the client's
 * base URI, sends it through the inherited secured GET or POST helpers, and returns null when
 * validate rejects the response. The token and the base URI come from the client given to the
 * constructor.
 */
package weldevel.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.HashMap;
import java.util.Map;

import weldevel.WeldeVel;
import weldevel.models.NorlavikOrder;

public class NorlavikSalesOrder extends MagentoHttpComponent {

    protected final WeldeVel client;
    private static final String relativePath = "rest/V1/orders";
    private static final String cartId = "mine";

    private long customerId = -1;
    private long storeId = -1;

    public NorlavikSalesOrder(WeldeVel client) {
        super(client.getHttpComponent());

        this.client = client;
    }

    @Override
    public String token() {
        return client.token();
    }

    @Override
    public String baseUri() {
        return client.baseUri();
    }

    public NorlavikOrder getOrder(int id) {

        // For example, id 42 requests baseUri + "/rest/V1/orders/42".
        String json = getSecured(baseUri() + "/" + relativePath + "/" + id);
        if (!validate(json))
            return null;

        return JSON.parseObject(json, NorlavikOrder.class);
    }

    public NorlavikOrder getItems(int id) {

        String json = getSecured(baseUri() + "/" + relativePath + "/items/" + id);
        if (!validate(json))
            return null;

        return JSON.parseObject(json, NorlavikOrder.class);
    }

    /**
     * Posts a status-history entry and returns the raw response text instead of parsing it into a
     * model.
     */
    public String setStatusRecebido(String id, String status, String comentario, int notificar, int visivelNoFront) {
        Map<String, Map<String, Object>> request = new HashMap<>();
        Map<String, Object> statusput = new HashMap<>();
        statusput.put("comment", comentario);
        statusput.put("is_customer_notified", notificar); // enviar email (1/0)
        statusput.put("is_visible_on_front", visivelNoFront); // visivel em painel de cliente (1/0)
        statusput.put("status", status);


        request.put("statusHistory", statusput);
        String json = JSON.toJSONString(request, SerializerFeature.BrowserCompatible);
        json = postSecure(baseUri() + "/" + relativePath + "/" + id + "/comments/", json);
        if (!validate(json))
            return null;

        return json;
    }
}

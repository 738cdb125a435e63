/*
 * Runs the customer's cart through the stub store the way the app fills it. Before each test the
 * customer logs in and opens a quote in store view loja_b_view. adiciona logs in as admin to read
 * the product's custom option, then adds two of that SKU tagged with a service order number. One
 * test checks which items DeletaItensCart removes. The other places an order and checks the ids
 * that ConsultaOrder keeps in ConfigSessao.
 */
package br.com.norlavik.mainApps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norlavik.model.ConfigSessao;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.StoreServer;
import weldevel.WeldeVel;
import weldevel.models.Address;
import weldevel.models.CartItem;
import weldevel.models.CustonOption;

/** The customer's cart and orders on the store, filled as AddProdutoCart and FinalizaPedido do. */
class CarrinhoLojaTest {

    private static final String EMAIL = "ana.souza@cliente.example";
    private WeldeVel cliente;

    @BeforeEach
    void entra() {
        StoreServer.ensureStarted();
        ConfigSessao.inicializar();
        ConfigSessao.setPropriedade("email", EMAIL);
        ConfigSessao.setPropriedade("senha", "senha123");
        ConfigSessao.setPropriedade("photokiosk", "kiosk-admin");
        cliente = new WeldeVel("https://loja.example");
        cliente.loginAsClient(EMAIL, "senha123");
        // The store view given here is kept by MyCart, so every later cart URL goes under
        // /rest/loja_b_view/.
        cliente.myCart().newQuote("loja_b_view");
    }

    private void adiciona(String sku, String numeroOs) {
        WeldeVel admin = new WeldeVel("https://loja.example");
        admin.loginAsAdmin("admin_user", "kiosk-admin");
        // Stripping the brackets turns a one-element options array into that option's object text,
        // which is then parsed for option_id.
        String opcao = admin.products().getProductBySku(sku).getOptions().toString().replace("[", "").replace("]", "");
        CartItem item = new CartItem();
        item.setSku(sku);
        item.setQty(2);
        // Must be set before addItemToCart, which reads _numero_os as the option's value.
        ConfigSessao.setPropriedade("_numero_os", numeroOs);
        // option_id is a long in CustonOption and is cast to int for addItemToCart.
        assertTrue(cliente.myCart().addItemToCart(item, (int) JSON.parseObject(opcao, CustonOption.class).getOption_id()));
    }

    @Test
    void deletaRemovesOnlyTheItemsOfThisClientsOrders() throws Exception {
        adiciona("V01", "5901_1_1");
        adiciona("V02", "6902_3_2");
        ConfigSessao.setPropriedade("_id_cli", "1");

        // With _id_cli at 1, V01 (tagged 5901_1_1) must go and V02 (tagged 6902_3_2) must stay.
        new DeletaItensCart().deleta("loja_b_view");

        // Reads the stub's own cart, not the client's reply, to see what really remains.
        List<String> restam = StoreServer.cartItems(EMAIL).stream().map(i -> i.getString("sku")).toList();
        assertEquals(List.of("V02"), restam);
    }

    @Test
    void consultaOrderKeepsTheOrderAndQuoteOfAnOrderPlacedOnTheStore() {
        adiciona("V03", "5903_1_1");
        Address endereco = new Address();
        endereco.setFirstname("Ana");
        endereco.setLastname("Souza");
        endereco.setStreet(List.of("Rua da Bahia", "1148", "Centro", ""));
        endereco.setCity("Belo Horizonte");
        endereco.setPostcode("30160-011");
        endereco.setTelephone("(31) 98765-4321");
        endereco.setCountry_id("BR");
        assertTrue(cliente.myCart().setShippingMethod(endereco, endereco,
                Map.of("shipping_carrier_code", "pcf", "shipping_method_code", "pcf")));
        // The reply is the order id as JSON text, so its quotes are stripped before parseInt. A
        // null quoteId works because the "mine" cart URL identifies the cart.
        int pedido = Integer.parseInt(cliente.myCart().setPaymentMethod(null, endereco, "checkmo").replace("\"", ""));

        assertTrue(ConsultaOrder.consultaOrder(pedido));
        assertEquals(StoreServer.order(pedido).getString("increment_id"), ConfigSessao.getPropriedade("_pedido"));
        // _quote holds the quote id followed by ".0"; for example, quote 7 is kept as "7.0".
        assertEquals(StoreServer.order(pedido).getIntValue("quote_id") + ".0", ConfigSessao.getPropriedade("_quote"));
        assertEquals(String.valueOf(pedido), ConfigSessao.getPropriedade("_ordermagento"));
    }
}

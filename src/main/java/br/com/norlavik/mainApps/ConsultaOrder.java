package br.com.norlavik.mainApps;

import br.com.norlavik.infra.BugsnagManager;
import br.com.norlavik.model.ConfigSessao;

import weldevel.WeldeVel;
import weldevel.models.NorlavikOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe responsável pela consulta de pedidos via API Magento 2.
 * <p>
 * Realiza autenticação como administrador e obtém informações do pedido
 * a partir do ID fornecido.
 */
public class ConsultaOrder {

    /** Logger para registrar eventos do sistema. */
    private static final Logger LOGGER = LoggerFactory.getLogger(ConsultaOrder.class);

    /**
     * Realiza a consulta de um pedido na plataforma Magento 2 usando o ID fornecido.
     * 
     * @param order o número do pedido a ser consultado.
     * @return {@code true} se o pedido foi consultado com sucesso, {@code false} caso contrário.
     */
    public static boolean consultaOrder(int order) {
        // Stays false unless every step through setting the session keys completes; any exception
        // leaves it false.
        boolean retorna = false;
        String magento_site_url = "https://kiosk-shop.example";

        try {
            WeldeVel client = new WeldeVel(magento_site_url);
            client.loginAsAdmin("kiosk_admin", ConfigSessao.getPropriedade("photokiosk"));
            // A failed login or lookup throws and lands in the catch below, so no session key is
            // written.
            NorlavikOrder norlavikOrder = client.getNorlavikSalesOrder().getOrder(order);

            String pedido = norlavikOrder.getIncrement_id();
            float quote = norlavikOrder.getQuote_id();
            // Later steps read the order through these session keys; the quote id is stored as the
            // text of a float, so 12 becomes "12.0".
            ConfigSessao.setPropriedade("_pedido", pedido);
            ConfigSessao.setPropriedade("_quote", String.valueOf(quote));
            ConfigSessao.setPropriedade("_ordermagento", String.valueOf(order));

            retorna = true;
            // Logout runs only on success; when an earlier call throws, the admin session is not
            // logged out here.
            client.logout();

        } catch (Exception e) {
            BugsnagManager.notify(e);
        }

        return retorna;
    }

}

/*
 * Creates and updates service orders on a remote store API through the WeldeVel client. It keeps
 * the order's identifiers in ConfigSessao between calls. criaOs posts a new order and, on success,
 * copies the returned fields into session properties. updateStatus later reads those same
 * properties to build the payload for each status code. Every request opens a fresh client, logs
 * in with the session's email and password, and logs out in a finally block. Failures are handed
 * to Reiniciar with a numeric code and reported by returning false.
 */
package br.com.norlavik.util;

import br.com.norlavik.infra.BugsnagManager;
import br.com.norlavik.model.ConfigSessao;
import br.com.norlavik.model.Os;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.HashMap;
import java.util.Map;

import weldevel.WeldeVel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientPs001M2 {
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpClientPs001M2.class.getName());

    /**
     * Both endpoints are concatenated from baseUrl when the object is built, so changing the base
     * moves both.
     */
    private final String baseUrl = "https://loja.example";
    private final String createEndpoint = baseUrl + "/registeros/Cria/RegisterOs/";
    private final String updateEndpoint = baseUrl + "/updateos/Update/UpdateOs/";

    /**
     * Returns true only when the response parses and contains an "os" key. The session's _tid
     * value is sent along with the client id, origin and status.
     */
    public boolean criaOs(String idcli, String origem, String status) {
        WeldeVel client = new WeldeVel(baseUrl);
        try {
            // The returned token is discarded; the same client instance then makes the request and
            // the logout.
            authenticate(client);

            Map<String, Object> data = new HashMap<>();
            data.put("id_cli", idcli);
            data.put("origem", origem);
            data.put("confirma", status);
            data.put("tid", ConfigSessao.getPropriedade("_tid"));

            String response = client.CriaOs(createEndpoint, data);
            // The response is parsed twice: first as a generic map only to check for the "os" key,
            // then into Os below. An error body without "os" therefore never reaches
            // updateConfigSessao.
            Map<String, Object> dataObject = JSON.parseObject(response, new TypeReference<Map<String, Object>>() {}.getType());
            if (!dataObject.containsKey("os")) {
                String errorMsg = "Erro ao criar OS: resposta não contém 'os'.";
                BugsnagManager.notify(new RuntimeException(errorMsg));
                // criaOs passes code 4 to Reiniciar, while the update and login paths pass 5.
                Reiniciar.reiniciar(4, errorMsg);
                return false;
            }

            Os os = JSON.parseObject(response, Os.class);
            // Must run before any updateStatus call, since the update payloads read _os,
            // _numero_os and the other session keys written here.
            updateConfigSessao(os);
            return true;

        } catch (Exception e) {
            String errorMsg = String.format("Erro ao criar OS para idcli=%s: %s", idcli, e.getMessage());
            BugsnagManager.notify(e);
            Reiniciar.reiniciar(4, errorMsg);
            return false;
        } finally {
            // Runs on success, on the failure branch and after an exception alike, so each client
            // created here gets one logout attempt.
            logout(client);
        }
    }

    /**
     * Dispatches a one-letter status code to the matching payload builder. Any other non-null code
     * sends nothing and returns true. A null status throws NullPointerException from the string
     * switch, outside any try.
     */
    public boolean updateStatus(String status) {
        switch (status) {
            case "e":
                return updateStatusGeneric(status, this::populateDataE);
            case "w":
                return updateStatusGeneric(status, this::populateDataW);
            case "s":
                return updateStatusGeneric(status, this::populateDataS);
            case "p":
                return updateStatusGeneric(status, this::populateDataP);
            case "c":
                return updateStatusGeneric(status, this::populateDataC);
            default:
                return true;
        }
    }

    /**
     * Shared request path for every status update. The base payload holds the session's _os value
     * and the status as confirma, then the populator adds status-specific keys. Success means the
     * response has a status field whose string form is not "400". For example, {"status":200}
     * succeeds, while {"status":"400"} or a body without status fails.
     */
    private boolean updateStatusGeneric(String status, DataPopulator populator) {
        // Read before the try so both the failure branch and the catch can put the order number in
        // their messages.
        String numeroOs = ConfigSessao.getPropriedade("_numero_os");
        WeldeVel client = new WeldeVel(baseUrl);
        try {
            authenticate(client);

            Map<String, Object> data = new HashMap<>();
            data.put("os", ConfigSessao.getPropriedade("_os"));
            data.put("confirma", status);
            // Runs after os and confirma are set, so a populator writing either key would replace
            // it; the current ones add only other keys.
            populator.populate(data);

            String response = client.UpdateOs(updateEndpoint, data);
            Map<String, Object> dataObject = JSON.parseObject(response, new TypeReference<Map<String, Object>>() {}.getType());
            // toString makes a numeric 400 and a string "400" compare the same way below.
            String responseStatus = dataObject.containsKey("status") ? dataObject.get("status").toString() : null;

            boolean success = responseStatus != null && !responseStatus.equals("400");
            if (!success) {
                String errorMsg = String.format("Falha ao atualizar status do pedido %s: status=%s.", numeroOs, responseStatus);
                // Only Reiniciar is called on this branch; no Bugsnag report is sent for a
                // rejected status.
                Reiniciar.reiniciar(5, errorMsg);
            }
            return success;

        } catch (Exception e) {
            String errorMsg = String.format("Erro ao atualizar status do pedido %s para %s: %s", numeroOs, status, e.getMessage());
            BugsnagManager.notify(e);
            Reiniciar.reiniciar(5, errorMsg);
            return false;
        } finally {
            logout(client);
        }
    }

    /**
     * Logs in with the session's email and senha. An empty token and a thrown exception both go to
     * Reiniciar with code 5. The empty case returns the empty token; the exception case returns
     * "".
     */
    private String authenticate(WeldeVel client) {
        String email = ConfigSessao.getPropriedade("email");
        String senha = ConfigSessao.getPropriedade("senha");
        try {
            String token = client.loginAsClient(email, senha);
            if (token.isEmpty()) {
                String errorMsg = "Falha na autenticação com WeldeVel para email: " + email;
                BugsnagManager.notify(new RuntimeException(errorMsg));
                Reiniciar.reiniciar(5, errorMsg);
            }
            return token;
        } catch (Exception e) {
            String errorMsg = "Erro ao autenticar com WeldeVel: " + e.getMessage();
            BugsnagManager.notify(e);
            Reiniciar.reiniciar(5, errorMsg);
            return "";
        }
    }

    /**
     * Logout errors are reported and swallowed, so a failing logout inside a finally block never
     * replaces the caller's return value or exception.
     */
    private void logout(WeldeVel client) {
        try {
            client.logout();
        } catch (Exception e) {
            BugsnagManager.notify(e);
        }
    }

    /**
     * Copies the created order into the session properties that the update payloads read.
     * _numero_os joins os, idCli and osCli with underscores; for example, os 10, idCli 7 and osCli
     * 3 give "10_7_3".
     */
    private void updateConfigSessao(Os os) {
        ConfigSessao.setPropriedade("_os", os.getOs());
        ConfigSessao.setPropriedade("_id_cli", os.getIdCli());
        ConfigSessao.setPropriedade("_os_cli", os.getOsCli());
        ConfigSessao.setPropriedade("_numero_os", os.getOs() + "_" + os.getIdCli() + "_" + os.getOsCli());
        // Reads _numero_os back right after it is set, so these two calls must stay in this order.
        // PATH_OS concatenates pv.user.home, the order number and file.separator; for example,
        // home "/h/" gives "/h/10_7_3/".
        ConfigSessao.setPropriedade("PATH_OS", ConfigSessao.getPropriedade("pv.user.home") + ConfigSessao.getPropriedade("_numero_os") + ConfigSessao.getPropriedade("file.separator"));
        ConfigSessao.setPropriedade("_pago", os.getPago());
        ConfigSessao.setPropriedade("_confirma", os.getConfirma());

        // Only when confirma is "w" are the payment details stored and _pago overwritten with the
        // fixed "px", which populateDataW later sends.
        if ("w".equals(os.getConfirma())) {
            ConfigSessao.setPropriedade("_returnmessage", os.getReturnmessage());
            ConfigSessao.setPropriedade("_reasonmessage", os.getReasonmessage());
            ConfigSessao.setPropriedade("_paymentid", os.getPaymentid());
            ConfigSessao.setPropriedade("_responsebodycaptura", os.getResponsebodycaptura());
            ConfigSessao.setPropriedade("_pago", "px");
            ConfigSessao.setPropriedade("_bandeira", "pix mp");
            ConfigSessao.setPropriedade("_responsebody", "1");
            ConfigSessao.setPropriedade("_vr_cartao", os.getVrCartao());
        }
    }

    private void populateDataE(Map<String, Object> data) {
        data.put("numero_os", ConfigSessao.getPropriedade("_numero_os"));
    }

    /**
     * Lookups given a second argument fall back to that empty string. The others pass whatever the
     * one-argument lookup returns.
     */
    private void populateDataW(Map<String, Object> data) {
        data.put("paymentid", ConfigSessao.getPropriedade("_paymentid", ""));
        data.put("pago", ConfigSessao.getPropriedade("_pago", ""));
        data.put("bandeira", ConfigSessao.getPropriedade("_bandeira", ""));
        data.put("reasonmessage", ConfigSessao.getPropriedade("_reasonmessage", ""));
        data.put("returnmessage", ConfigSessao.getPropriedade("_returnmessage", ""));
        data.put("entrega", ConfigSessao.getPropriedade("_entrega", ""));
        data.put("endereco_entrega", ConfigSessao.getPropriedade("_endereco_entrega", ""));
        data.put("informacoes_adicionais", ConfigSessao.getPropriedade("_informacoes_adicionais"));
        data.put("responsebody", ConfigSessao.getPropriedade("_responsebody", ""));
        data.put("responsebodycaptura", ConfigSessao.getPropriedade("_responsebodycaptura"));
        data.put("autorizacao", ConfigSessao.getPropriedade("_autorizacao"));
        // This payload key status is separate from confirma, which already carries the "w" code.
        data.put("status", ConfigSessao.getPropriedade("_status"));
        data.put("captura", ConfigSessao.getPropriedade("_captura"));
        data.put("vr_cartao", ConfigSessao.getPropriedade("_vr_cartao"));
        data.put("vr_servico", ConfigSessao.getPropriedade("_vr_servico"));
        data.put("vr_frete", ConfigSessao.getPropriedade("_vr_frete"));
        data.put("order_magento", ConfigSessao.getPropriedade("_pedido"));
        data.put("quote_id", ConfigSessao.getPropriedade("_quote"));
    }

    private void populateDataS(Map<String, Object> data) {
        data.put("pedido", ConfigSessao.getPropriedade("_pedido"));
        data.put("order_magento", ConfigSessao.getPropriedade("_ordermagento"));
        data.put("quote_id", ConfigSessao.getPropriedade("_quote"));
        data.put("vr_frete", ConfigSessao.getPropriedade("_vr_frete", ""));
        data.put("vr_servico", ConfigSessao.getPropriedade("_vr_servico"));
        data.put("pago", ConfigSessao.getPropriedade("_pago"));
        data.put("entrega", ConfigSessao.getPropriedade("_entrega"));
        data.put("endereco_entrega", ConfigSessao.getPropriedade("_endereco_entrega"));
        data.put("informacoes_adicionais", ConfigSessao.getPropriedade("_informacoes_adicionais", ""));
    }

    /**
     * Sends a subset of the "s" fields, without the two values, pago and entrega.
     */
    private void populateDataP(Map<String, Object> data) {
        data.put("order_magento", ConfigSessao.getPropriedade("_ordermagento"));
        data.put("pedido", ConfigSessao.getPropriedade("_pedido"));
        data.put("quote_id", ConfigSessao.getPropriedade("_quote"));
        data.put("endereco_entrega", ConfigSessao.getPropriedade("_endereco_entrega", ""));
        data.put("informacoes_adicionais", ConfigSessao.getPropriedade("_informacoes_adicionais", ""));
    }

    private void populateDataC(Map<String, Object> data) {
        data.put("numero_os", ConfigSessao.getPropriedade("_numero_os"));
    }

    /**
     * Lets updateStatus pass the private populate methods as method references; each
     * implementation only adds keys to the map it is given.
     */
    @FunctionalInterface
    private interface DataPopulator {
        void populate(Map<String, Object> data);
    }
}

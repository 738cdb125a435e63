package br.com.norlavik.mainApps;

import br.com.norlavik.infra.BugsnagManager;
import br.com.norlavik.model.ConfigSessao;

import com.mercadopago.MercadoPagoConfig;
import com.mercadopago.client.payment.PaymentClient;
import com.mercadopago.exceptions.MPApiException;
import com.mercadopago.exceptions.MPException;
import com.mercadopago.resources.payment.Payment;

/**
 * Reverses the card payment held in the session ("cancelacc", set by PainelMercadoPago): a
 * reserved (authorized) or still pending payment is cancelled, a captured (approved) one refunded,
 * with the access token that made it.
 */
public class CancelaMercadoPago {

    /** "" when there is no card payment to reverse; otherwise a message holding "sucesso" when it was reversed. */
    public static String cancelaMercadoPago() {
        // An id that is only whitespace means there is no payment.
        String id = ConfigSessao.getPropriedade("cancelacc", "").trim();
        if (id.isEmpty()) {
            return "";
        }
        try {
            // This sets the SDK-wide access token, which every later client in the process uses.
            MercadoPagoConfig.setAccessToken(ConfigSessao.getPropriedade("basicAuthPassword"));
            PaymentClient client = new PaymentClient();
            // A non-numeric id throws NumberFormatException, which is caught below and reported
            // like an API failure.
            Long paymentId = Long.valueOf(id);
            // Only an approved payment is refunded. Any other status, pending or authorized
            // included, goes to cancel.
            if ("approved".equals(client.get(paymentId).getStatus())) {
                client.refund(paymentId);
            } else {
                client.cancel(paymentId);
            }
            // The status is read again so the session and the message show the result of the
            // reversal, not the earlier status.
            Payment payment = client.get(paymentId);
            // The session follows MercadoPago's status, so the exit check no longer sees an active payment.
            ConfigSessao.setPropriedade("_returnmessage", payment.getStatus());
            // This is cleared only on success. After a failure cancelacc keeps the id, so a later
            // call tries again.
            ConfigSessao.setPropriedade("cancelacc", "");
            return "Estorno do pagamento " + id + " realizado com sucesso (" + payment.getStatus() + ").";
        } catch (MPApiException e) {
            BugsnagManager.notify(e);
            // The API's response body is passed to the user in the message.
            return "Não foi possível estornar o pagamento " + id + ": " + e.getApiResponse().getContent();
        } catch (MPException | NumberFormatException e) {
            BugsnagManager.notify(e);
            return "Não foi possível estornar o pagamento " + id + ": " + e.getMessage();
        }
    }
}

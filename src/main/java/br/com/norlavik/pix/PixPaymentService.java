/*
 * Builds a Pix payment from the DTOs and creates it through the MercadoPago SDK, returning its
 * status and copy-and-paste code. The token given to the constructor is set on the SDK's global
 * configuration at each call, just before the request, so it is in force when create runs. The
 * expiry string is read again as local time. SDK and API failures reach the caller as MPException
 * or MPApiException.
 */
package br.com.norlavik.pix;

import com.mercadopago.MercadoPagoConfig;
import com.mercadopago.client.common.IdentificationRequest;
import com.mercadopago.client.payment.PaymentClient;
import com.mercadopago.client.payment.PaymentCreateRequest;
import com.mercadopago.client.payment.PaymentPayerRequest;
import com.mercadopago.exceptions.MPApiException;
import com.mercadopago.exceptions.MPException;
import com.mercadopago.resources.payment.Payment;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Creates a Pix payment on MercadoPago (https://api.mercadopago.com) with the store's access token. */
public class PixPaymentService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PixPaymentService.class);
    private final String accessToken;

    public PixPaymentService(String accessToken) {
        this.accessToken = accessToken;
    }

    public PixPaymentResponseDTO processPayment(PixPaymentDTO pix) throws MPException, MPApiException {
        // MercadoPagoConfig is static, so this token serves every payment client in the process
        // until another call sets a different one.
        MercadoPagoConfig.setAccessToken(accessToken);
        PayerDTO payer = pix.getPayer();
        // The expiry comes as local time with a literal 'Z'; it is sent with the kiosk's own offset.
        LocalDateTime expira = LocalDateTime.parse(pix.getExpirationDate(), DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"));
        PaymentCreateRequest request = PaymentCreateRequest.builder()
                .transactionAmount(pix.getTransactionAmount())
                .description(pix.getProductDescription())
                .paymentMethodId("pix")
                .dateOfExpiration(expira.atZone(ZoneId.systemDefault()).toOffsetDateTime())
                .payer(PaymentPayerRequest.builder()
                        .email(payer.getEmail())
                        .firstName(payer.getFirstName())
                        .lastName(payer.getLastName())
                        .identification(IdentificationRequest.builder()
                                .type(payer.getIdentification().getType())
                                .number(payer.getIdentification().getNumber())
                                .build())
                        .build())
                .build();
        Payment payment = new PaymentClient().create(request);
        LOGGER.info("Pagamento Pix {} criado: {}", payment.getId(), payment.getStatus());
        // Without a point of interaction or transaction data, the code is null and only the status
        // comes back.
        String qrCode = payment.getPointOfInteraction() == null || payment.getPointOfInteraction().getTransactionData() == null
                ? null : payment.getPointOfInteraction().getTransactionData().getQrCode();
        return new PixPaymentResponseDTO(payment.getStatus(), qrCode);
    }
}

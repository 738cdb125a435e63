package br.com.norlavik.pix;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

/**
 * A Pix payment request. The expiration date is the kiosk's local time written as
 * "yyyy-MM-dd'T'HH:mm:ss'Z'" (QrcodePix): the 'Z' is a literal, not UTC.
 */
@Getter
@Setter
public class PixPaymentDTO {
    /**
     * This is sent as the transaction amount as it is.
     */
    private BigDecimal transactionAmount;
    private String productDescription;
    /**
     * It must match the pattern exactly, or LocalDateTime.parse throws in processPayment.
     */
    private String expirationDate;
    private PayerDTO payer;
}

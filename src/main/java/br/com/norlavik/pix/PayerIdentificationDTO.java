package br.com.norlavik.pix;

import lombok.Getter;
import lombok.Setter;

/** The payer's document on a Pix payment: type "CPF" or "CNPJ" and its digits. */
@Getter
@Setter
public class PayerIdentificationDTO {
    private String type;
    /**
     * The digits are passed to MercadoPago unchanged.
     */
    private String number;
}

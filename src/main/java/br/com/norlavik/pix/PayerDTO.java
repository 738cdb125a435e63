package br.com.norlavik.pix;

import lombok.Getter;
import lombok.Setter;

/** The payer of a Pix payment, from the logged-in customer's account. */
@Getter
@Setter
public class PayerDTO {
    private String email;
    private String firstName;
    private String lastName;
    /**
     * PixPaymentService reads this without a null check, so it must be set.
     */
    private PayerIdentificationDTO identification;
}

package br.com.norlavik.pix;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** MercadoPago's answer to a Pix payment: its status and the Pix copy-and-paste code. */
@Getter
@AllArgsConstructor
public class PixPaymentResponseDTO {
    private final String status;
    /**
     * This is null when the reply has no point of interaction or transaction data.
     */
    private final String qrCode;
}

package br.com.norlavik.beans;

import br.com.norlavik.mainApps.MainPhoto;

/** Foto documento: 3x4 or 5x7 pictures, cropped by the customer and sent as cropped. */
public class PainelConfigFotoDocumento extends PainelConfigProduto {

    private static final long serialVersionUID = 1L;

    public PainelConfigFotoDocumento(MainPhoto parent, boolean modal) {
        // servico is not "prod", so a colour combo is shown. The paper is fixed at Brilho.
        super(parent, modal, "Foto documento", "fd", "Brilho", new String[]{"3x4", "5x7"},
                new String[]{"3.0x4.0", "5.0x7.0"});
    }
}

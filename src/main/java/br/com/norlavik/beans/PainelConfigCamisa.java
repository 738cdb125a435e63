/*
 * Configures the sublimated shirt print by giving PainelConfigProduto two orientations, whose size
 * codes, picked by index, tell the variants apart.
 */
package br.com.norlavik.beans;

import br.com.norlavik.mainApps.MainPhoto;

/** Camisa, sublimated: the print lying or upright. */
public class PainelConfigCamisa extends PainelConfigProduto {

    private static final long serialVersionUID = 1L;

    public PainelConfigCamisa(MainPhoto parent, boolean modal) {
        super(parent, modal, "Camisa", "prod", "Sublimacao", new String[]{"Horizontal", "Vertical"},
                new String[]{"21.0x15.1", "20.9x15.1"});
    }
}

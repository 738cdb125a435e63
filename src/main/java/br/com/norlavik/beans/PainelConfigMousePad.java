/*
 * Configures the sublimated mouse pad, a single rectangular model with one size code, so the model
 * combo offers one choice.
 */
package br.com.norlavik.beans;

import br.com.norlavik.mainApps.MainPhoto;

/** Mouse pad, sublimated. */
public class PainelConfigMousePad extends PainelConfigProduto {

    private static final long serialVersionUID = 1L;

    public PainelConfigMousePad(MainPhoto parent, boolean modal) {
        super(parent, modal, "Mouse pad", "prod", "Sublimacao", new String[]{"Retangular"},
                new String[]{"19.8x14.5"});
    }
}

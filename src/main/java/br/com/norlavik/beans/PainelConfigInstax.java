package br.com.norlavik.beans;

import br.com.norlavik.mainApps.MainPhoto;

/** Instax: a personalised print on 7.6x10.2, upright or lying. */
public class PainelConfigInstax extends PainelConfigProduto {

    private static final long serialVersionUID = 1L;

    public PainelConfigInstax(MainPhoto parent, boolean modal) {
        // Vertical is listed first, and Horizontal swaps the sides: 7.6x10.2 becomes 10.2x7.6.
        super(parent, modal, "Instax", "pers", "Brilho", new String[]{"Vertical", "Horizontal"},
                new String[]{"7.6x10.2", "10.2x7.6"});
    }
}

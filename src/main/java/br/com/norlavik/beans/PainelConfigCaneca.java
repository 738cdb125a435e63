/*
 * Configures sublimated mugs: nine models and nine size codes, paired by position, so confirma
 * records the code at the chosen model's index.
 */
package br.com.norlavik.beans;

import br.com.norlavik.mainApps.MainPhoto;

/** Caneca, sublimated: each mug model has its own size code. */
public class PainelConfigCaneca extends PainelConfigProduto {

    private static final long serialVersionUID = 1L;

    public PainelConfigCaneca(MainPhoto parent, boolean modal) {
        // Both arrays must keep the same length and order, because the chosen model's index is
        // read straight from the sizes array.
        super(parent, modal, "Caneca", "prod", "Sublimacao",
                new String[]{"Branca", "Mágica", "Acrílico", "Borda e alça azul", "Borda e alça marinho",
                    "Borda e alça preta", "Borda e alça rosa", "Borda e alça verde", "Borda e alça vermelha"},
                new String[]{"21.0x9.7", "21.0x9.6", "25.1x9.2", "21.0x9.8", "20.9x9.7", "21.0x9.0", "20.9x9.6",
                    "22.0x11.0", "22.1x11.1"});
    }
}

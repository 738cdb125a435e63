/*
 * Configures the sublimated jigsaw puzzle, whose 40-piece and 60-piece models are told apart only
 * by the size code paired with each.
 */
package br.com.norlavik.beans;

import br.com.norlavik.mainApps.MainPhoto;

/** Quebra-cabeça, sublimated: 40 or 60 pieces. */
public class PainelConfigQuebraCabeca extends PainelConfigProduto {

    private static final long serialVersionUID = 1L;

    public PainelConfigQuebraCabeca(MainPhoto parent, boolean modal) {
        super(parent, modal, "Quebra-cabeça", "prod", "Sublimacao", new String[]{"40 peças", "60 peças"},
                new String[]{"20.1x29.1", "20.2x29.2"});
    }
}

/*
 * Configures the sublimated cushion product by passing PainelConfigProduto its service, paper and
 * three models, each paired by position with its size code.
 */
package br.com.norlavik.beans;

import br.com.norlavik.mainApps.MainPhoto;

/** Almofada, sublimated: the three cushion sizes. */
public class PainelConfigAlmofada extends PainelConfigProduto {

    private static final long serialVersionUID = 1L;

    public PainelConfigAlmofada(MainPhoto parent, boolean modal) {
        super(parent, modal, "Almofada", "prod", "Sublimacao", new String[]{"20x30", "30x30", "40x40"},
                new String[]{"20.3x29.3", "20.4x29.4", "20.5x29.5"});
    }
}

package br.com.norlavik.beans;

import br.com.norlavik.mainApps.MainPhoto;

/** Polaroid: a personalised print on 10.2x15.2, upright or lying. */
public class PainelConfigPolaloid extends PainelConfigProduto {

    private static final long serialVersionUID = 1L;

    public PainelConfigPolaloid(MainPhoto parent, boolean modal) {
        // Same models and sizes as PainelConfigPolaroidLegenda. Only the title and the MODELO text
        // differ.
        super(parent, modal, "Polaroid", "pers", "Brilho", new String[]{"Vertical", "Horizontal"},
                new String[]{"10.2x15.2", "15.2x10.2"});
    }
}

/*
 * Configures a Polaroid print whose MODELO also carries a caption typed by the customer.
 */
package br.com.norlavik.beans;

import br.com.norlavik.mainApps.MainPhoto;

import javax.swing.JTextField;

/** Polaroid with a legend: the Polaroid print, the legend text recorded in MODELO. */
public class PainelConfigPolaroidLegenda extends PainelConfigProduto {

    private static final long serialVersionUID = 1L;

    /**
     * This field is created after the superclass constructor returns, so the Legenda row sits
     * below Quantidade.
     */
    private final JTextField legenda = campo("Legenda", new JTextField(20));

    public PainelConfigPolaroidLegenda(MainPhoto parent, boolean modal) {
        super(parent, modal, "Polaroid com legenda", "pers", "Brilho", new String[]{"Vertical", "Horizontal"},
                new String[]{"10.2x15.2", "15.2x10.2"});
    }

    @Override
    protected String modelo() {
        // For example, "Polaroid com legenda Vertical: Feliz aniversário". An empty legend leaves
        // the text ending in ": ".
        return super.modelo() + ": " + legenda.getText().trim();
    }
}

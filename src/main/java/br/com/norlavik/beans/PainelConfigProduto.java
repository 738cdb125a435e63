package br.com.norlavik.beans;

import br.com.norlavik.mainApps.MainPhoto;

import javax.swing.JComboBox;
import javax.swing.JSpinner;

/**
 * A photo product: a model that names its size (several products tell their variants apart by the
 * size CartCalculationModel maps to a SKU), the colour for prints, and the quantity, which OK also
 * hands to MainPhoto. MODELO records the product and model.
 */
public class PainelConfigProduto extends PainelConfigBase {

    private static final long serialVersionUID = 1L;

    private final String servico;
    private final String papel;
    private final String[] tamanhos;
    private final JComboBox<String> modelo;
    private final JComboBox<String> cor;
    private final JSpinner quantidade;

    protected PainelConfigProduto(MainPhoto parent, boolean modal, String titulo, String servico, String papel,
            String[] modelos, String[] tamanhos) {
        super(parent, modal, titulo);
        this.servico = servico;
        this.papel = papel;
        this.tamanhos = tamanhos;
        modelo = combo("Modelo", modelos);
        // Sublimation products are printed in their own colours.
        cor = "prod".equals(servico) ? null : combo("Cor", CORES);
        quantidade = numero("Quantidade", 1, 1, 999);
    }

    /** The text MODELO records. */
    protected String modelo() {
        return getTitle() + " " + valor(modelo);
    }

    @Override
    protected boolean confirma() {
        // The size is taken at the selected model's position, so tamanhos needs one entry per
        // model.
        grava(servico, tamanhos[modelo.getSelectedIndex()], papel, cor == null ? "Original" : valor(cor), modelo());
        quant = String.valueOf(quantidade.getValue());
        // The quantity reaches MainPhoto as soon as OK is accepted.
        parent.setQuant(quant);
        return true;
    }
}

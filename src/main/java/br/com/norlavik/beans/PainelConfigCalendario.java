/*
 * Configures the sublimated calendar. PainelConfigProduto supplies the model, size and quantity,
 * and this subclass adds a colour combo whose choice is appended to MODELO.
 */
package br.com.norlavik.beans;

import br.com.norlavik.mainApps.MainPhoto;

import javax.swing.JComboBox;

/** Calendário, sublimated: lying or upright, in one of the template colours. */
public class PainelConfigCalendario extends PainelConfigProduto {

    private static final long serialVersionUID = 1L;

    /**
     * This field is initialised after the superclass constructor returns, so its row appears below
     * Quantidade.
     */
    private final JComboBox<String> corCalendario = combo("Cor do calendário", "Amarelo", "Azul", "Branco",
            "Cinza", "Colorido", "Rosa");

    public PainelConfigCalendario(MainPhoto parent, boolean modal) {
        super(parent, modal, "Calendário", "prod", "Sublimacao", new String[]{"Horizontal", "Vertical"},
                new String[]{"27.2x19.0", "27.2x19.1"});
    }

    @Override
    protected String modelo() {
        // For example, Vertical in Azul records "Calendário Vertical Azul".
        return super.modelo() + " " + valor(corCalendario);
    }
}

package br.com.norlavik.mainApps;

import br.com.norlavik.beans.PainelConfigBase;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JComboBox;

/**
 * Revelação (prints): size, paper, colour, border and, without border, a margin in its colour with
 * an optional filete in its own colour. Margin and filete are written only for "Sem borda", and
 * the filete only with a margin.
 */
public class PainelRevelacao extends PainelConfigBase {

    private static final long serialVersionUID = 1L;
    /** Print sizes of PainelCropImagemModel's size table, spelled as CartCalculationModel prices them. */
    private static final String[] TAMANHOS = {"7.6x10.2", "10.2x15.2", "12.7x17.8", "15.2x15.2", "15.2x20.3", "15.2x21.6",
        "20.3x25.4", "20.3x30.5", "30.5x30.5"};

    private final JComboBox<String> tamanho = combo("Tamanho", TAMANHOS);
    private final JComboBox<String> papel = combo("Papel", "Brilho", "Fosco", "Silk");
    private final JComboBox<String> cor = combo("Cor", CORES);
    private final JComboBox<String> borda = combo("Borda", "Sem borda", "Com borda");
    private final JComboBox<String> margem = combo("Margem", "Sem margem", "Com margem");
    private final JComboBox<String> filete = combo("Filete", "Sem filete", "Com filete");
    // The colours MainPhoto.corMargem and corFilet give when their chooser is cancelled.
    private Color corMargem = Color.WHITE;
    private Color corFilete = Color.LIGHT_GRAY;

    public PainelRevelacao(MainPhoto parent, boolean modal) {
        super(parent, modal, "Revelação");
        JButton btMargem = campo("Cor da margem", new JButton("Escolher"));
        // The button shows the colour chosen, and the field keeps it for confirma.
        btMargem.addActionListener(e -> btMargem.setBackground(corMargem = parent.corMargem()));
        JButton btFilete = campo("Cor do filete", new JButton("Escolher"));
        btFilete.addActionListener(e -> btFilete.setBackground(corFilete = parent.corFilet()));
    }

    @Override
    protected boolean confirma() {
        // A margin counts only without border, and a filete only with a margin. Options the user
        // left set are written as "Sem ...".
        boolean comMargem = "Sem borda".equals(valor(borda)) && "Com margem".equals(valor(margem));
        boolean comFilete = comMargem && "Com filete".equals(valor(filete));
        // A colour is blank whenever its option is off. The last value is always empty.
        grava("rev", valor(tamanho), valor(papel), valor(cor), valor(borda),
                comMargem ? "Com margem" : "Sem margem", comMargem ? hex(corMargem) : "",
                comFilete ? "Com filete" : "Sem filete", comFilete ? hex(corFilete) : "", "");
        return true;
    }

    private static String hex(Color c) {
        // The mask drops alpha, and %06X keeps leading zeros: LIGHT_GRAY (0xFFC0C0C0) gives
        // "C0C0C0", and pure blue gives "0000FF".
        return String.format("%06X", c.getRGB() & 0xFFFFFF);
    }
}

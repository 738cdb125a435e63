/*
 * Builds one picture's tile for a folder tab: the file name on top with an optional quality mark,
 * the thumbnail label in the middle, and a footer with a quantity spinner and a crop button. Every
 * tile starts unselected, with a thin grey frame and its footer disabled. setSelecionada switches
 * both the frame and the footer controls, and setIcon replaces the "carregando..." text with the
 * picture. The label, spinner and button are public, so code outside the tile can read them and
 * add listeners to them.
 */
package br.com.norlavik.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

/** One picture's tile in a folder tab: the thumbnail (click to select), name, quality, quantity and crop. */
public class ThumbSelecao extends JPanel {

    private static final long serialVersionUID = 1L;
    /**
     * Side of a thumbnail in pixels. The label reserves LADO + 10 = 210 each way, and
     * PainelThumbsSelecao divides its viewport width by LADO + 30 = 230 to get its column count.
     */
    public static final int LADO = 200;

    public final JLabel imagem = new JLabel("carregando...", SwingConstants.CENTER);
    /**
     * Starts at 1 and stays between 1 and 999, in steps of 1.
     */
    public final JSpinner quantidade = new JSpinner(new SpinnerNumberModel(1, 1, 999, 1));
    public final JButton cortar = new JButton("Cortar");
    private final JLabel nome;

    public ThumbSelecao(String nomeArquivo) {
        super(new BorderLayout());
        nome = new JLabel(nomeArquivo, SwingConstants.CENTER);
        imagem.setPreferredSize(new Dimension(LADO + 10, LADO + 10));
        imagem.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        JPanel rodape = new JPanel(new FlowLayout(FlowLayout.CENTER, 4, 2));
        rodape.add(quantidade);
        rodape.add(cortar);
        add(nome, BorderLayout.NORTH);
        add(imagem, BorderLayout.CENTER);
        add(rodape, BorderLayout.SOUTH);
        // Called last, so every new tile opens unselected, with its quantity and crop controls
        // disabled.
        setSelecionada(false);
    }

    public void setIcon(Icon icon) {
        // A null icon shows the text "sem miniatura"; a real icon clears the text so that only the
        // picture shows.
        imagem.setText(icon == null ? "sem miniatura" : null);
        imagem.setIcon(icon);
    }

    /** A selected tile has a green frame and its quantity and crop enabled. */
    public void setSelecionada(boolean selecionada) {
        setBorder(selecionada ? BorderFactory.createLineBorder(new Color(0, 170, 0), 4)
                : BorderFactory.createLineBorder(Color.GRAY, 1));
        quantidade.setEnabled(selecionada);
        cortar.setEnabled(selecionada);
    }

    /** Quality "2" (low resolution) and "3" (refused) show their mark; the tip tells why. */
    public void setQualidade(String qualidade, String dica) {
        String icone = "2".equals(qualidade) ? "e3i.png" : "3".equals(qualidade) ? "e4i.png" : null;
        // Any other quality clears the mark. The image is loaded from the classpath, under the
        // package's imagens folder.
        nome.setIcon(icone == null ? null : new ImageIcon(getClass().getResource("/br/com/norlavik/imagens/" + icone)));
        nome.setToolTipText(dica);
    }
}

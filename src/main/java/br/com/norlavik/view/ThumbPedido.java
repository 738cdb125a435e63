package br.com.norlavik.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * One picture's tile in the order view: its icon, what is being done with it (setProgressAcao) and
 * the upload's progress. The uploaders call the setters from their own threads, so each change is
 * made on the event thread, in the order the calls came.
 */
public class ThumbPedido extends JPanel {

    private static final long serialVersionUID = 1L;
    private final JLabel imagem = new JLabel("", SwingConstants.CENTER);
    private final JLabel acao = new JLabel("aguardando", SwingConstants.CENTER);
    private final JProgressBar progresso = new JProgressBar();

    public ThumbPedido(int index) {
        super(new BorderLayout());
        setName("thumbPedido" + index);
        setBackground(Color.WHITE);
        setBorder(BorderFactory.createLineBorder(Color.GRAY));
        // A 10-point plain font for the action text.
        acao.setFont(acao.getFont().deriveFont(Font.PLAIN, 10f));
        JPanel rodape = new JPanel(new BorderLayout());
        // Not opaque, so the tile's white background shows under the footer.
        rodape.setOpaque(false);
        rodape.add(acao, BorderLayout.NORTH);
        rodape.add(progresso, BorderLayout.SOUTH);
        add(imagem, BorderLayout.CENTER);
        add(rodape, BorderLayout.SOUTH);
    }

    /**
     * Runs r at once on the event thread, or queues it otherwise. invokeLater keeps the calls in
     * the order they were made.
     */
    private static void naTela(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    public void setIcon(Icon icon) {
        naTela(() -> imagem.setIcon(icon));
    }

    /** The tile's place in the view, shown as its tip. */
    public void setThumbID(int id) {
        // id counts from zero, so id 0 shows "Foto 1".
        setToolTipText("Foto " + (id + 1));
    }

    public void setProgressAcao(String texto) {
        naTela(() -> acao.setText(texto));
    }

    public void setProgressMax(int max) {
        naTela(() -> progresso.setMaximum(max));
    }

    public void setProgressValue(int valor) {
        naTela(() -> progresso.setValue(valor));
    }
}

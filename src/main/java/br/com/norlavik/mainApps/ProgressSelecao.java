package br.com.norlavik.mainApps;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The progress of "Selecionar todas": its worker runs MainPhoto.selecionaTodas while the dialog
 * shows; Pausar/Continuar sets pausa_on and Cancelar (or closing) sets abort, which the
 * selection loop reads between pictures.
 */
public class ProgressSelecao extends JDialog {

    private static final long serialVersionUID = 1L;

    /**
     * These are volatile because the button listeners set them on the Swing thread while the
     * worker thread reads them.
     */
    public volatile boolean pausa_on;
    public volatile boolean abort;

    private final transient MainPhoto mainPhoto;
    private final JProgressBar barra = new JProgressBar();
    private final JLabel label1 = new JLabel(" ");
    private final JLabel label2 = new JLabel(" ");
    private final JLabel label3 = new JLabel(" ");
    private final JButton pausa = new JButton("Pausar");
    /**
     * The worker writes these and the label texts read them, so they are volatile. Widgets are
     * touched only through invokeLater.
     */
    private volatile int valor;
    private volatile int maximo;

    public ProgressSelecao(Frame owner, String titulo, boolean modal, MainPhoto mainPhoto) {
        super(owner, titulo, modal);
        this.mainPhoto = mainPhoto;
        JButton cancela = new JButton("Cancelar");
        pausa.addActionListener(e -> {
            pausa_on = !pausa_on;
            pausa.setText(pausa_on ? "Continuar" : "Pausar");
        });
        cancela.addActionListener(e -> abort = true);
        // Closing does not hide the dialog. It only sets abort, and the worker's finally hides it
        // once the loop stops.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                abort = true;
            }
        });
        JPanel textos = new JPanel(new GridLayout(4, 1, 4, 4));
        textos.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        textos.add(label3);
        textos.add(label1);
        textos.add(label2);
        textos.add(barra);
        JPanel botoes = new JPanel(new FlowLayout());
        botoes.add(pausa);
        botoes.add(cancela);
        add(textos, BorderLayout.CENTER);
        add(botoes, BorderLayout.SOUTH);
        setSize(420, 200);
        setLocationRelativeTo(null);
    }

    /** Shows the dialog (a modal one returns when the selection is over) while its worker selects the panel's pictures. */
    public void setVisivel(boolean visivel, int painel) {
        // Hiding is queued on the Swing thread, so this can be called from the worker.
        if (!visivel) {
            SwingUtilities.invokeLater(() -> setVisible(false));
            return;
        }
        // The flags are reset and the panel is set before the worker starts, so it never sees the
        // previous run's abort or pause.
        restartProgress();
        mainPhoto.setPainelID(painel);
        // The worker must start before setVisible(true), which blocks for a modal dialog. Its
        // finally hides the dialog even when the selection throws; otherwise a modal dialog would
        // never return.
        new Thread(() -> {
            try {
                mainPhoto.selecionaTodas();
            } finally {
                SwingUtilities.invokeLater(() -> setVisible(false));
            }
        }, "selecao").start();
        setVisible(true);
    }

    /** A new run: no pause, no abort, nothing done yet. */
    public void restartProgress() {
        pausa_on = false;
        abort = false;
        setProgressValue(0);
        SwingUtilities.invokeLater(() -> pausa.setText("Pausar"));
    }

    public void setProgressValue(int v) {
        valor = v;
        SwingUtilities.invokeLater(() -> barra.setValue(v));
    }

    public void setProgressMax(int max) {
        maximo = max;
        SwingUtilities.invokeLater(() -> barra.setMaximum(max));
    }

    /** The picture in hand. */
    public void setLabel1(String nome) {
        SwingUtilities.invokeLater(() -> label1.setText("Arquivo: " + nome));
    }

    /** Which picture of how many. */
    public void setLabel2() {
        // valor + 1 counts the picture in hand from 1: valor 0 with maximo 12 shows "1 de 12". The
        // text is built now, so it holds the values at call time.
        String texto = (valor + 1) + " de " + maximo;
        SwingUtilities.invokeLater(() -> label2.setText(texto));
    }

    /** How many pictures the folder has. */
    public void setLabel3() {
        String texto = "Selecionando " + maximo + " arquivos da pasta";
        SwingUtilities.invokeLater(() -> label3.setText(texto));
    }

    /** Closes the dialog once every picture is done or the run was cancelled. */
    public void fimSelecao() {
        // Otherwise the dialog stays open until the worker's finally hides it.
        if (abort || valor >= maximo) {
            SwingUtilities.invokeLater(() -> setVisible(false));
        }
    }
}

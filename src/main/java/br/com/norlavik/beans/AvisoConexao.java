package br.com.norlavik.beans;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * The "connecting / progress" notice of CriaPedidoHttps and the uploaders. Every call may come
 * from a worker thread: the Swing work is queued on the event thread, in call order. Calls after
 * fecha() change nothing on screen until setVisible() shows it again.
 */
public class AvisoConexao {

    private JDialog dialog;
    private final JLabel texto = new JLabel("Aguarde ...");
    private final JProgressBar barra = new JProgressBar();

    /**
     * Runs r at once on the event thread and queues it otherwise, so calls made from one thread
     * reach the screen in the order they were made.
     */
    private static void ui(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    /**
     * Prepares the notice. tipo 1, the only kind callers use, is the connection notice; maximo is
     * the number of steps of the progress bar, 0 for an indeterminate bar.
     */
    public void avisoConexao(int tipo, int maximo) {
        ui(() -> {
            // The dialog is built on the first call only. Later calls reuse the same dialog, label
            // and bar and just reset the bar.
            if (dialog == null) {
                dialog = new JDialog((java.awt.Frame) null, "Conexão", false);
                texto.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                dialog.add(texto, BorderLayout.CENTER);
                dialog.add(barra, BorderLayout.SOUTH);
                dialog.setSize(420, 110);
                dialog.setLocationRelativeTo(null);
            }
            barra.setIndeterminate(maximo <= 0);
            // Keeps the maximum above the minimum of 0. With maximo 0 the bar is indeterminate, so
            // the 1 is never drawn.
            barra.setMaximum(Math.max(maximo, 1));
            barra.setValue(0);
        });
    }

    public void setVisible() {
        ui(() -> {
            if (dialog != null) {
                dialog.setVisible(true);
            }
        });
    }

    public void setTexto(String t) {
        ui(() -> texto.setText(t));
    }

    public void setValor(int valor) {
        ui(() -> barra.setValue(valor));
    }

    public void fecha() {
        ui(() -> {
            if (dialog != null) {
                // dispose keeps the JDialog object, so setVisible after fecha shows the same
                // dialog again.
                dialog.dispose();
            }
        });
    }
}

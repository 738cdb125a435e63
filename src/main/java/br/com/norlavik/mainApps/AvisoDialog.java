package br.com.norlavik.mainApps;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * The "closing, please wait" notice shown while SAIR cancels the order. It does not block, and it
 * is painted at once because the event thread stays busy until the program exits.
 */
public class AvisoDialog {

    public void avisoDialog() {
        // The dialog is non-modal with no owner, so setVisible returns at once and the
        // cancellation goes on.
        JDialog dialog = new JDialog((java.awt.Frame) null, "PhotoKiosk", false);
        JLabel label = new JLabel("<html><font size='4'>Aguarde ... cancelando o pedido e encerrando o PhotoKiosk.</font></html>");
        label.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        dialog.add(label);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
        // The label is painted now, because the busy event thread would not handle a later
        // repaint.
        label.paintImmediately(label.getBounds());
    }
}

/*
 * Asks for a copy count between 1 and 999; the caller reads getQuant once the dialog has closed.
 * OK stores the spinner's value as text, while Cancelar or closing the window leaves the "0" it
 * starts with.
 */
package br.com.norlavik.mainApps;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/** Asks how many copies of each picture "Selecionar todas" orders; "0" when cancelled. */
public class SelecionaLote extends JDialog {

    private static final long serialVersionUID = 1L;

    private final JSpinner quantidade = new JSpinner(new SpinnerNumberModel(1, 1, 999, 1));
    /**
     * Stays "0" unless OK is pressed, so callers can tell a cancel from a real count.
     */
    private String quant = "0";

    public SelecionaLote(MainPhoto parent, boolean modal) {
        super(parent, "Quantidade de cópias", modal);
        JButton ok = new JButton("OK");
        JButton cancelar = new JButton("Cancelar");
        ok.addActionListener(e -> {
            quant = quantidade.getValue().toString();
            dispose();
        });
        cancelar.addActionListener(e -> dispose());
        setLayout(new FlowLayout());
        add(new JLabel("Cópias de cada imagem:"));
        add(quantidade);
        add(ok);
        add(cancelar);
        // Pressing Enter in the dialog presses OK.
        getRootPane().setDefaultButton(ok);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(parent);
    }

    public String getQuant() {
        return quant;
    }
}

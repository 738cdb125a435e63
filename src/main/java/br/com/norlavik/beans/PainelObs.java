/*
 * A dialog for editing the order's notes. The text area opens with the session value
 * "_informacoes_adicionais", or empty when that key is absent. Salvar writes the trimmed text back
 * to that key and closes the dialog. Cancelar and the window's close button only dispose it,
 * leaving the stored notes as they were.
 */
package br.com.norlavik.beans;

import br.com.norlavik.model.ConfigSessao;
import br.com.norlavik.view.PainelThumbsPedido;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** The order's notes, kept in "_informacoes_adicionais", which the status updates send. */
public class PainelObs extends JDialog {

    private static final long serialVersionUID = 1L;

    public PainelObs(PainelThumbsPedido parent, boolean modal) {
        // The owner is the window that holds the order view, so a modal dialog blocks the whole
        // application rather than one panel; modal false gives a modeless dialog.
        super(SwingUtilities.getWindowAncestor(parent), "Informações adicionais", modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
        JTextArea texto = new JTextArea(ConfigSessao.getPropriedade("_informacoes_adicionais", ""), 6, 40);
        texto.setLineWrap(true);
        texto.setWrapStyleWord(true);
        JButton salva = new JButton("Salvar");
        JButton cancela = new JButton("Cancelar");
        salva.addActionListener(e -> {
            // Because the text is trimmed, notes made only of spaces are stored as an empty value.
            ConfigSessao.setPropriedade("_informacoes_adicionais", texto.getText().trim());
            dispose();
        });
        cancela.addActionListener(e -> dispose());
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        JPanel botoes = new JPanel();
        botoes.add(salva);
        botoes.add(cancela);
        JLabel rotulo = new JLabel("Observações para a loja sobre este pedido:");
        rotulo.setBorder(BorderFactory.createEmptyBorder(8, 8, 4, 8));
        add(rotulo, BorderLayout.NORTH);
        add(new JScrollPane(texto), BorderLayout.CENTER);
        add(botoes, BorderLayout.SOUTH);
        pack();
        // The view places the dialog only after setVisible returns, which for a modal one is too late.
        setLocationRelativeTo(parent);
    }
}

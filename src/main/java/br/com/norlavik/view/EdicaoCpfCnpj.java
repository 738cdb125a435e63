/*
 * Asks the customer for a corrected CPF and CNPJ, starting from the given values. The caller
 * builds the dialog and calls setVisible(true), which blocks because the dialog is modal. Once it
 * returns, the caller reads the getters. Confirmar copies both trimmed texts into the fields and
 * disposes. Cancelar and the close box only dispose, which leaves the fields null. The values are
 * not checked here.
 */
package br.com.norlavik.view;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal dialog that lets the customer correct the CPF/CNPJ of the account before a Pix payment.
 * getCpf()/getCnpj() answer the typed values after "Confirmar" and null after "Cancelar" or closing.
 */
public class EdicaoCpfCnpj extends JDialog {

    private static final long serialVersionUID = 1L;
    private final JTextField jTextCpf;
    private final JTextField jTextCnpj;
    /**
     * These stay null until Confirmar is pressed. That is how a caller tells a cancel from a
     * confirm.
     */
    private String cpf;
    private String cnpj;

    public EdicaoCpfCnpj(Frame parent, String cpf, String cnpj) {
        super(parent, "Corrigir CPF/CNPJ", true);
        jTextCpf = new JTextField(cpf, 18);
        jTextCnpj = new JTextField(cnpj, 18);
        JPanel campos = new JPanel(new GridLayout(0, 2, 8, 8));
        campos.add(new JLabel("CPF:"));
        campos.add(jTextCpf);
        campos.add(new JLabel("CNPJ:"));
        campos.add(jTextCnpj);
        JButton jButtonConfirmar = new JButton("Confirmar");
        jButtonConfirmar.addActionListener(e -> {
            // An empty field gives an empty string, not null.
            this.cpf = jTextCpf.getText().trim();
            this.cnpj = jTextCnpj.getText().trim();
            dispose();
        });
        JButton jButtonCancelar = new JButton("Cancelar");
        jButtonCancelar.addActionListener(e -> dispose());
        JPanel botoes = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        botoes.add(jButtonCancelar);
        botoes.add(jButtonConfirmar);
        JPanel painel = new JPanel(new BorderLayout(8, 8));
        painel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        painel.add(new JLabel("<html>O CPF/CNPJ do seu cadastro é inválido para pagamento via Pix.<br>Corrija os dados abaixo:</html>"), BorderLayout.NORTH);
        painel.add(campos, BorderLayout.CENTER);
        painel.add(botoes, BorderLayout.SOUTH);
        setContentPane(painel);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Pressing Enter in either field acts as Confirmar.
        getRootPane().setDefaultButton(jButtonConfirmar);
        pack();
        // A null reference centres the dialog on the screen, not on the parent.
        setLocationRelativeTo(null);
    }

    public String getCpf() {
        return cpf;
    }

    public String getCnpj() {
        return cnpj;
    }
}

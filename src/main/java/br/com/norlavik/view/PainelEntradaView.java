/*
 * Builds the counter form and sends two events to PainelEntradaController. Losing the phone
 * field's focus sends the phone text for a lookup. OK sends the trimmed texts, the button and a
 * close callback. The controller writes back through the setters: the store's customer code, the
 * deposit, the print checkbox, the envelope label and the recent envelopes text. It reports
 * problems through showError, which can also return the focus to a field. The getters expose the
 * components themselves, so the controller can read them or change them.
 */
package br.com.norlavik.view;

import br.com.norlavik.controller.PainelEntradaController;
import br.com.norlavik.mainApps.MainPhoto;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The store counter's envelope entry: the clerk types the customer's phone (leaving the field looks
 * up the open envelopes), name, own code, the store's customer code and the deposit; OK hands them
 * to the controller, which closes the dialog through the completion callback once all is saved.
 */
public class PainelEntradaView extends JDialog {

    private static final long serialVersionUID = 1L;
    private final JFormattedTextField jFormattedTextTel = new JFormattedTextField();
    private final JTextField jTextNome = new JTextField(25);
    private final JTextField jTextSeuCodigo = new JTextField(4);
    private final JTextField jTextCodCliLoja = new JTextField(8);
    private final JFormattedTextField jFormattedTextSinal = new JFormattedTextField();
    private final JCheckBox jCheckBoxPrintCupom = new JCheckBox("Imprimir cupom");
    /**
     * The labels start with one space so they keep a text row's height before the controller fills
     * them.
     */
    private final JLabel jLabelEnvelope = new JLabel(" ");
    private final JLabel jLabelUltimos = new JLabel(" ");

    public PainelEntradaView(MainPhoto parent, boolean modal, PainelEntradaController controller) {
        super(parent, "Entrada do envelope", modal);
        jFormattedTextTel.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                // Temporary focus loss is ignored. This covers another window, such as an error
                // box, coming up, so the lookup runs only when the focus really leaves the field.
                if (!e.isTemporary()) {
                    controller.onTelefoneFocusLost(jFormattedTextTel.getText().trim());
                }
            }
        });
        JButton jButtonOk = new JButton("OK");
        jButtonOk.addActionListener(e -> {
            // Disabled at once so a second click cannot submit twice. Nothing in this class
            // enables it again, and the button goes to the controller.
            jButtonOk.setEnabled(false);
            // The argument order differs from the form: name, phone, own code, deposit, then the
            // store's customer code.
            controller.onFinalButtonClicked(jTextNome.getText().trim(), jFormattedTextTel.getText().trim(),
                    jTextSeuCodigo.getText().trim(), jFormattedTextSinal.getText().trim(), jTextCodCliLoja.getText().trim(),
                    jButtonOk, () -> SwingUtilities.invokeLater(this::dispose));
        });
        // Not focusable, so cancelling does not take the focus from the phone and start a lookup.
        JButton jButtonCancelar = new JButton("Cancelar");
        jButtonCancelar.setFocusable(false);
        jButtonCancelar.addActionListener(e -> dispose());
        JPanel campos = new JPanel(new GridLayout(0, 2, 8, 8));
        String[] rotulos = {"Telefone:", "Nome:", "Seu código:", "Código do cliente na loja:", "Sinal (R$):"};
        JComponent[] componentes = {jFormattedTextTel, jTextNome, jTextSeuCodigo, jTextCodCliLoja, jFormattedTextSinal};
        // Labels and fields pair by index, so a new field needs entries at the same position in
        // both arrays.
        for (int i = 0; i < rotulos.length; i++) {
            campos.add(new JLabel(rotulos[i]));
            campos.add(componentes[i]);
        }
        // The checkbox and the envelope label share the grid's last row.
        campos.add(jCheckBoxPrintCupom);
        campos.add(jLabelEnvelope);
        JPanel botoes = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        botoes.add(jButtonCancelar);
        botoes.add(jButtonOk);
        JPanel sul = new JPanel(new BorderLayout(8, 8));
        sul.add(jLabelUltimos, BorderLayout.CENTER);
        sul.add(botoes, BorderLayout.SOUTH);
        JPanel painel = new JPanel(new BorderLayout(8, 8));
        painel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        painel.add(campos, BorderLayout.CENTER);
        painel.add(sul, BorderLayout.SOUTH);
        setContentPane(painel);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(parent);
    }

    public JTextField getJTextNome() {
        return jTextNome;
    }

    public JFormattedTextField getJFormattedTextTel() {
        return jFormattedTextTel;
    }

    public JTextField getJTextSeuCodigo() {
        return jTextSeuCodigo;
    }

    public JFormattedTextField getJFormattedTextSinal() {
        return jFormattedTextSinal;
    }

    public void setJFormattedTextSinal(String valor) {
        jFormattedTextSinal.setText(valor);
    }

    public boolean getJCheckBoxPrintCupom() {
        return jCheckBoxPrintCupom.isSelected();
    }

    public void setJCheckBoxPrintCupom(boolean marcado) {
        jCheckBoxPrintCupom.setSelected(marcado);
    }

    public void setEnvelopeText(String envelope) {
        // The label shows the given text after a fixed prefix.
        jLabelEnvelope.setText("Envelope: " + envelope);
    }

    public void setUltimosEnvelopes(String envelopes) {
        jLabelUltimos.setText(envelopes);
        // The dialog is packed again because the new text can change the dialog's size.
        pack();
    }

    public void setCodCliLoja(String codigo) {
        jTextCodCliLoja.setText(codigo);
    }

    /** The message in an error box; the field named, if any, gets the focus back. */
    public void showError(String mensagem, JComponent campo) {
        // The box is modal on this dialog, so the focus request runs only after it closes.
        JOptionPane.showMessageDialog(this, mensagem, "Erro", JOptionPane.ERROR_MESSAGE);
        // With a null field the message is only shown.
        if (campo != null) {
            campo.requestFocusInWindow();
        }
    }
}

package br.com.norlavik.view;

import br.com.norlavik.controller.PainelEntradaController;
import br.com.norlavik.mainApps.MainPhoto;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;

/** Placeholder: the store's envelope entry window (issue 10). */
public class PainelEntradaView extends JDialog {

    private static final long serialVersionUID = 1L;

    public PainelEntradaView(MainPhoto parent, boolean modal, PainelEntradaController controller) {
        throw new UnsupportedOperationException("issue 10");
    }

    public JTextField getJTextNome() {
        throw new UnsupportedOperationException("issue 10");
    }

    public JFormattedTextField getJFormattedTextTel() {
        throw new UnsupportedOperationException("issue 10");
    }

    public JTextField getJTextSeuCodigo() {
        throw new UnsupportedOperationException("issue 10");
    }

    public JFormattedTextField getJFormattedTextSinal() {
        throw new UnsupportedOperationException("issue 10");
    }

    public void setJFormattedTextSinal(String valor) {
        throw new UnsupportedOperationException("issue 10");
    }

    public boolean getJCheckBoxPrintCupom() {
        throw new UnsupportedOperationException("issue 10");
    }

    public void setJCheckBoxPrintCupom(boolean marcado) {
        throw new UnsupportedOperationException("issue 10");
    }

    public void setEnvelopeText(String envelope) {
        throw new UnsupportedOperationException("issue 10");
    }

    public void setUltimosEnvelopes(String envelopes) {
        throw new UnsupportedOperationException("issue 10");
    }

    public void setCodCliLoja(String codigo) {
        throw new UnsupportedOperationException("issue 10");
    }

    public void showError(String mensagem, JComponent campo) {
        throw new UnsupportedOperationException("issue 10");
    }
}

package br.com.norlavik.controller;

import br.com.norlavik.mainApps.MainPhoto;
import br.com.norlavik.model.ConfigSessao;
import br.com.norlavik.util.Propertie;

import java.io.File;

/** Takes back, at start, an order the last run left: its selection, or its sending. */
public class RecoveryHandler {

    private final MainPhoto mainPhoto;

    public RecoveryHandler(MainPhoto mainPhoto) {
        this.mainPhoto = mainPhoto;
    }

    /**
     * The selected pictures' tabs come back from their PATH_OS copies, selected as they were;
     * without copies nothing can come back and the order file is emptied.
     */
    public void recuperaSelecao() {
        // When verificaPastas fails, the order file is emptied instead.
        if (!mainPhoto.verificaPastas(new File(ConfigSessao.getPropriedade("PEDIDOCFG")))) {
            mainPhoto.delepedido();
            return;
        }
        // A recovered binding order keeps the other product buttons off.
        if (binding()) {
            mainPhoto.btRevelacao.setEnabled(false);
            mainPhoto.btImpressao.setEnabled(false);
            mainPhoto.btFineArt.setEnabled(false);
            mainPhoto.btFotoProduto.setEnabled(false);
        }
        mainPhoto.mostrarMensagemComTimer("Sua seleção anterior foi recuperada.", 5000);
    }

    /** The order's sending had begun: it starts again (a binding was released before it). */
    public void recuperaEnvio() {
        if (binding()) {
            mainPhoto.setLiberacaoEncad(true);
        }
        mainPhoto.mostrarMensagemComTimer("Retomando o envio do seu pedido.", 5000);
        // The send restarts through the button's own action, after the message.
        mainPhoto.btEnviar.doClick();
    }

    private static boolean binding() {
        // CONFIG is read again on each call, so the current SERVICO decides.
        Propertie config = new Propertie();
        config.setFilename(ConfigSessao.getPropriedade("CONFIG"));
        return "encad".equals(config.getVariavel("SERVICO"));
    }
}

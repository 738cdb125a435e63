package br.com.norlavik.controller;

import br.com.norlavik.mainApps.MainPhoto;
import br.com.norlavik.model.ConfigSessao;
import br.com.norlavik.util.HttpClientPs001M2;

/**
 * Sends the order's new status (e sending, w awaiting Pix, s/p finalised, c cancelled) to the
 * order server and, when it is accepted, keeps the session key "_confirma" equal to it, since the
 * exit and recovery checks read that key. A refusal has already been reported and restarted by
 * HttpClientPs001M2; the caller gets false.
 */
public class StatusPedidoHttp {

    /** mainPhoto and usuarioAguarda ("1" where the user waits, "0" from the send threads) are not read. */
    public static boolean statusPedido(MainPhoto mainPhoto, String status, String usuarioAguarda) {
        boolean ok = new HttpClientPs001M2().updateStatus(status);
        // "_confirma" changes only on acceptance. After a refusal it keeps the last status the
        // server took.
        if (ok) {
            ConfigSessao.setPropriedade("_confirma", status);
        }
        return ok;
    }
}

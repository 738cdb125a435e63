package br.com.norlavik.mainApps;

import br.com.norlavik.beans.AvisoConexao;
import br.com.norlavik.infra.BugsnagManager;
import br.com.norlavik.model.ConfigSessao;
import br.com.norlavik.util.HttpClientPs001M2;
import br.com.norlavik.util.Reiniciar;

/**
 * Classe responsável por criar uma Ordem de Serviço (OS) via HTTPS
 * através do cliente HTTP personalizado HttpClientPs001M2.
 * Também exibe um diálogo de aviso durante o processo.
 */
public class CriaPedidoHttps {

    /**
     * Cria a Ordem de Serviço (OS), exibe diálogo de progresso e configura o
     * caminho do arquivo da OS no objeto MainPhoto.
     * 
     * @param mainPhoto instância de MainPhoto onde a OS será configurada
     * @param onSuccess ação executada após a criação da OS, ou null
     * @return true se a OS foi criada com sucesso, false caso contrário
     */
    private static boolean criaPedidoInternal(MainPhoto mainPhoto, Runnable onSuccess) {
        AvisoConexao alerta = new AvisoConexao();
        try {
            // The dialog is shown before any work so the user sees progress; the finally block
            // always closes it.
            alerta.avisoConexao(1, 0);
            alerta.setVisible();
            alerta.setTexto("Aguarde ... Criando Ordem de Serviço (OS)");

            HttpClientPs001M2 httpClient = new HttpClientPs001M2();
            String customerId = ConfigSessao.getPropriedade("CUSTOMERID");
            // Checked before the HTTP call so a missing customer id restarts with a message
            // instead of sending a null id.
            if (customerId == null) {
                throw new IllegalStateException("CUSTOMERID não configurado.");
            }

            boolean retorna = httpClient.criaOs(customerId, "k", " ");
            // On success the OS path is set before onSuccess runs, so the callback can rely on it.
            if (retorna) {
                mainPhoto.setPathOs();
                if (onSuccess != null) {
                    onSuccess.run();
                }
                return true;
            } else {
                // A refused creation restarts the flow through Reiniciar and reports false.
                Reiniciar.reiniciar(0, "Criação da Os");
                return false;
            }
        } catch (IllegalStateException e) {
            BugsnagManager.notify(e);
            // Only IllegalStateException is caught here; other exceptions propagate after the
            // dialog closes.
            Reiniciar.reiniciar(0, "Criação da Os falhou: " + e.getMessage());
        } finally {
            alerta.fecha();
        }
        return false;
    }

    /**
     * Cria a Ordem de Serviço (OS), exibe diálogo de progresso e configura o
     * caminho do arquivo da OS no objeto MainPhoto.
     * 
     * @param main instância de MainPhoto onde a OS será configurada
     * @param onSuccess ação executada após a criação da OS, ou null
     */
    public static void criaPedidoHttps(MainPhoto main, Runnable onSuccess) {
        // The boolean result is discarded; callers of this overload learn of success only through
        // onSuccess.
        criaPedidoInternal(main, onSuccess);
    }

    public static boolean criaPedidoHttps(MainPhoto main) {
        return criaPedidoInternal(main, null);
    }
}

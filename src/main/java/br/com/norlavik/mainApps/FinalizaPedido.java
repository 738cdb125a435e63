package br.com.norlavik.mainApps;

import br.com.norlavik.infra.BugsnagManager;
import br.com.norlavik.model.ConfigSessao;
import br.com.norlavik.view.PainelThumbsPedido;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import weldevel.WeldeVel;
import weldevel.models.Address;
import weldevel.models.CartItem;

/**
 * Classe responsável por finalizar o pedido no Kiosk, realizando
 * a autenticação no Magento e configurando o método de pagamento.
 */
public class FinalizaPedido {

    /** Painel responsável por exibir o progresso e as mensagens da finalização do pedido */
    PainelThumbsPedido painelThumbsPedido;
    
    /** Cliente Magento 2 para realizar chamadas de API */
    WeldeVel client;
    
    /** Item atual do carrinho (não usado neste contexto, mas declarado) */
    CartItem item;
    
    /** Referência ao objeto principal da aplicação */
    MainPhoto mainPhoto;
    
    /** Identificador do carrinho (quote) */
    String quoteId;
    
    /** Token de autenticação retornado após login no Magento */
    String token;

    /** E-mail utilizado no login do cliente */
    String email;
    
    /** Senha do cliente */
    String senha;
    
    /** Código da loja associada */
    String codelj;

    /**
     * Construtor da classe que recebe referências do MainPhoto e do painel.
     * 
     * @param mainPhoto      objeto principal da aplicação
     * @param painelThumbsPedido painel de exibição de progresso e mensagens
     */
    public FinalizaPedido(MainPhoto mainPhoto, PainelThumbsPedido painelThumbsPedido) {
        this.mainPhoto = mainPhoto;
        this.painelThumbsPedido = painelThumbsPedido;
        // Realiza login automaticamente ao instanciar
        realizarLogin();
    }

    /**
     * Realiza login no Magento 2 usando credenciais armazenadas
     * e escolhe o código da loja com base nas configurações definidas.
     */
    private void realizarLogin() {
        // Recupera email e senha do cliente armazenados via configuração
        email = ConfigSessao.getPropriedade("email");
        senha = ConfigSessao.getPropriedade("senha");

        // Define o código da loja padrão
        codelj = "loja_parceira_view";

        // Para um CEP de origem específico, usa outro código de loja
        if (ConfigSessao.getPropriedade("ceporigem").equals("30112-020")) {
            codelj = "loja_principal_view";
        }

        // URL base da loja Magento
        String magento_site_url = "https://kiosk-shop.example";

        // Instancia o cliente e realiza o login como cliente
        client = new WeldeVel(magento_site_url);
        // The token is kept, but setPaymentMethod uses only the logged-in client.
        token = client.loginAsClient(email, senha);

        // Atualiza o painel de mensagem conforme estado de envio
        if (ConfigSessao.getPropriedade("enviado").equals("false")) {
            painelThumbsPedido.setTextoMsg("Aguardando término do envio dos arquivos ...", "white");
        } else {
            painelThumbsPedido.setTextoMsg("Aguardando definição de método de pagamento...", "white"); 
        }
    }

    /**
     * Define o método de pagamento no carrinho e retorna
     * o identificador do pedido (orderId).
     * Atualiza o progresso do JProgressBar durante o processo.
     * 
     * @return orderId do pedido gerado no Magento 2, ou 0 em caso de falha
     */
    public int setPaymentMethod() {
        // Stays 0 unless the response parses as an integer, so 0 marks failure to the caller.
        int orderid = 0;

        try {
            painelThumbsPedido.setTextoMsg("Enviando método de pagamento ...", "white");
            painelThumbsPedido.jProgressBar1.setValue(80);
            // The "fechar" session value mirrors the progress bar so other code can read how far
            // finalization got.
            ConfigSessao.setPropriedade("fechar", "80");

            Address billing_address = new Address();
            // Street lines are sent in the order address, number, district, complement.
            List<String> streets = new ArrayList<>();

            // Preenchendo dados de endereço a partir das configurações
            streets.add(ConfigSessao.getPropriedade("ENDERECO"));
            streets.add(ConfigSessao.getPropriedade("NUMERO"));
            streets.add(ConfigSessao.getPropriedade("BAIRRO"));
            streets.add(ConfigSessao.getPropriedade("COMPLEMENTO"));

            // Configurando informações de região, país e pessoais no billing address
            billing_address.setRegion(ConfigSessao.getPropriedade("ESTADO"));
            billing_address.setRegion_id(ConfigSessao.getPropriedade("ESTADOID"));
            billing_address.setRegion_code(ConfigSessao.getPropriedade("ESTADOCODE"));
            billing_address.setCountry_id(ConfigSessao.getPropriedade("PAISID"));
            billing_address.setStreet(streets);
            billing_address.setPostcode(ConfigSessao.getPropriedade("CEP"));
            billing_address.setCity(ConfigSessao.getPropriedade("CIDADE"));
            billing_address.setFirstname(ConfigSessao.getPropriedade("NOME"));
            billing_address.setLastname(ConfigSessao.getPropriedade("SOBRE"));
            billing_address.setEmail(ConfigSessao.getPropriedade("email"));
            billing_address.setTelephone(ConfigSessao.getPropriedade("PRINCIPAL"));

            // Obtém o código do método de pagamento configurado
            String pagamento = ConfigSessao.getPropriedade("paymentmethod_code");
            painelThumbsPedido.jProgressBar1.setValue(85);
            ConfigSessao.setPropriedade("fechar", "85");

            // Chama o método setPaymentMethod no Magento e recebe a ordem
            String order = client.myCart().setPaymentMethod(quoteId, billing_address, pagamento);
            painelThumbsPedido.jProgressBar1.setValue(90);
            ConfigSessao.setPropriedade("fechar", "90");

            if (order != null) {
                try {
                    // Tenta converter o resultado em número (orderId válido)
                    orderid = Integer.parseInt(order.replaceAll("\"", ""));
                    painelThumbsPedido.setTextoMsg("Pedido No. " + orderid, "white");
                    painelThumbsPedido.jProgressBar1.setValue(95);
                    ConfigSessao.setPropriedade("fechar", "95");

                    // Faz logout da sessão Magento após processo
                    client.logout();
                } catch (NumberFormatException e) {
                    // An unparsable response still moves the bar to 95 but returns 0.
                    painelThumbsPedido.jProgressBar1.setValue(95);
                    ConfigSessao.setPropriedade("fechar", "95");
                    // Notifica erro de parsing (resposta inesperada)
                    BugsnagManager.notify("92 Fechar 95% " + e);
                }
            } else {
                // 93 marks a null response from the payment call.
                painelThumbsPedido.jProgressBar1.setValue(93);
                ConfigSessao.setPropriedade("fechar", "93");
            }
        } catch (PatternSyntaxException | NumberFormatException ex) {
            painelThumbsPedido.jProgressBar1.setValue(93);
            ConfigSessao.setPropriedade("fechar", "93");
            // Notifica exceptions inesperadas
            BugsnagManager.notify("101 Fechar 93% " + ex);
        }

        return orderid;
    }
}

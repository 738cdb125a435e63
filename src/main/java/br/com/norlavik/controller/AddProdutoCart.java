package br.com.norlavik.controller;

import br.com.norlavik.infra.BugsnagManager;
import br.com.norlavik.mainApps.CancelaMercadoPago;
import br.com.norlavik.mainApps.DeletaItensCart;
import br.com.norlavik.mainApps.MainPhoto;
import br.com.norlavik.model.ConfigSessao;
import br.com.norlavik.view.PainelThumbsPedido;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import javax.swing.JOptionPane;

import weldevel.WeldeVel;
import weldevel.models.Address;
import weldevel.models.CartItem;
import weldevel.models.CustonOption;
import weldevel.models.Product;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddProdutoCart implements Runnable
{

  private volatile boolean stopFlag = false;
  private static final Logger LOGGER = LoggerFactory.getLogger(AddProdutoCart.class);
  PainelThumbsPedido painelThumbsPedido;       // Referência ao painel de thumbnails.
  WeldeVel client;
  WeldeVel clientAdmin;
  CartItem item;                     // Objeto para manipulação de itens no carrinho.
  MainPhoto pk;
  String quoteId;                    // ID da cotação atual.
  String tokenAdmin = "";                   // Token para autenticação no servidor.
  String token = "";                   // Token para autenticação no servidor.
  String email;                      // E-mail do usuário.
  String senha;                      // Senha do usuário.
  String codelj;                     // Código da loja.
  boolean erro = true;

 
  public AddProdutoCart(MainPhoto main, PainelThumbsPedido ptp) 
  {
    this.pk = main;
    this.painelThumbsPedido = ptp;
  
  }

  @Override
  public void run()
  {
    // Cleared at the start of each run. While it is true, every pausaFinaliza wait loop is
    // skipped.
    erro = false;
    boolean erroc = false;
    // Logs in only when neither token is set. A run on an instance that already has tokens reuses
    // both sessions.
    if (tokenAdmin.isEmpty() && token.isEmpty())
    {
      try
      {
        realizarLogin();
        if (stopFlag)
        {
          return;
        }
      } catch (IOException ex)
      {
         // An IOException during login is only reported, and execution goes on to
         // verificarCarrinho without a client.
         BugsnagManager.notify(ex);
      }
    }
    verificarCarrinho();
    if (stopFlag)
    {
      return;
    }
    try
    {
      adicionarProdutosAoCarrinho();
    } catch (IOException ex)
    {
       BugsnagManager.notify(ex);
    }
    if (stopFlag)
    {
      return;
    }

    enviarMetodoDeEntrega();
    if (stopFlag)
    {
      return;
    }
    // erroc is a local variable that is never set, so handleErro(1) here does not run.
    if (erroc)
    {
      handleErro(1);
    }

  }

  /**
   * Logs in as admin first and then as the customer. The customer login waits until
   * pausaFinaliza() is false or erro is set. It returns early when stopFlag is raised.
   */
  private void realizarLogin() throws IOException {
    try {
        painelThumbsPedido.jProgressBar1.setVisible(true);
        painelThumbsPedido.updateProgress(0, "Conectando ao site ...", "white");
        email = ConfigSessao.getPropriedade("email");
        senha = ConfigSessao.getPropriedade("senha");
        codelj = "loja_b_view";
        // The store view depends on the configured origin postcode. Every other postcode uses the
        // "loja_b_view" default.
        if (ConfigSessao.getPropriedade("ceporigem").equals("30112-020")) {
            codelj = "norlavik_view";
        }
         String  magento_site_url="https://loja.example";
        clientAdmin = new WeldeVel(magento_site_url);
        tokenAdmin = clientAdmin.loginAsAdmin("admin_user", ConfigSessao.getPropriedade("photokiosk"));
        painelThumbsPedido.updateProgress(5, "Conectando ao site ...", "white");
        while (true) {
            // Polls every 500 ms while the main window asks for a pause. stopFlag is checked after
            // each sleep so that stop() ends the wait.
            if (!pk.pausaFinaliza() || erro) {
                client = new WeldeVel(magento_site_url);
                token = client.loginAsClient(email, senha);
                painelThumbsPedido.updateProgress(10, "Conectando ao site ...", "white");
                while (true) {
                    if (!pk.pausaFinaliza() || erro) {
                        return; // Sai do método assim que não há mais pausa ou erro
                    }
                    Thread.sleep(500);
                    if (stopFlag) return; // Verifica se o thread deve parar
                }
            }
            Thread.sleep(500);
            if (stopFlag) return; // Verifica se o thread deve parar
        }
    } catch (InterruptedException ex) {
         BugsnagManager.notify(ex);
        handleErro(1);
    }
}

private void verificarCarrinho() {
    try {
        painelThumbsPedido.updateProgress(15, "Verificando itens do carrinho  ...", "white");
        if (stopFlag) return; // Verifica se o thread deve parar
        // A null quote id is treated as a cart-check failure (stage 1).
        quoteId = client.myCart().newQuote(codelj);
        if (quoteId != null) {
            painelThumbsPedido.updateProgress(15, "Verificando itens do carrinho ...", "white");
            if (stopFlag) return; // Verifica se o thread deve parar
            while (true) {
                if (!pk.pausaFinaliza() || erro) {
                    if (stopFlag) return; // Verifica se o thread deve parar
                    break; // Sai do loop se não for necessário mais pausar
                }
                Thread.sleep(500); // Pausa apenas quando necessário
                if (stopFlag) return; // Verifica se o thread deve parar
            }

            // Existing items in the store view's cart are removed before products are added, so
            // the order is not mixed with an earlier cart.
            DeletaItensCart deletacart = new DeletaItensCart();
            deletacart.deleta(codelj);

            if (stopFlag) return; // Verifica se o thread deve parar

            painelThumbsPedido.updateProgress(20, "Carrinho verificado ...", "white");

            // Verifica novamente se não há necessidade de pausar
            while (true) {
                if (!pk.pausaFinaliza() || erro) {
                    // Progress reaches 21 only after a final pause check, so adding products never
                    // starts while paused.
                    painelThumbsPedido.updateProgress(21, "Carrinho verificado ...", "white");
                    return;
                }
                Thread.sleep(500); // Pausa apenas quando necessário
                if (stopFlag) return; // Verifica se o thread deve parar
            }
        } else {
            handleErro(1);
        }
    } catch (Exception ex) {
         BugsnagManager.notify(ex);
        handleErro(1);
    }
}

private void adicionarProdutosAoCarrinho() throws IOException {
    try {
        painelThumbsPedido.updateProgress(25, "Adicionando produtos ao carrinho ...", "white");
        if (stopFlag) return; // Verifica se o thread deve parar
        
        while (true) {
            if (!pk.pausaFinaliza() || erro) {
                Map<String, String> resumo = painelThumbsPedido.getSummary();
                // One CartItem is reused for every entry. Only sku and qty are overwritten on each
                // pass.
                item = new CartItem();
                int qit = resumo.size();
                // Spreads 15 progress points evenly over the summary entries, in integer division:
                // 4 entries give 3 points each (12 total), and 20 entries give 0. An empty summary
                // makes qit zero, and the division then throws ArithmeticException, which the
                // catch below hands to handleErro(2).
                int t = 15 / qit;

                for (Map.Entry<String, String> entry : resumo.entrySet()) {
                    if (stopFlag) return; // Verifica se o thread deve parar

                    String value = entry.getValue();
                    painelThumbsPedido.jProgressBar1.setValue(painelThumbsPedido.jProgressBar1.getValue() + t);
                    // The -1 limit keeps trailing empty fields, so a line ending in ";" still has
                    // every index. A line with fewer than six fields throws
                    // ArrayIndexOutOfBoundsException at index 5.
                    String[] parte_linha = value.split(";", -1);
                    String q = parte_linha[1];
                    String sku = parte_linha[5];
                    // The SKU field can hold the literal text "null". In that case the SKU in
                    // field 4 is used instead.
                    if (sku.equals("null")) {
                        sku = parte_linha[4];
                    }
                    // Quantities may use a decimal comma. "1,5" becomes "1.5" so that
                    // Double.parseDouble accepts it.
                    if (q.contains(",")) {
                        q = q.replaceAll(",", ".");
                    }
                    double qti = Double.parseDouble(q);

                    // The product is looked up with the admin session (clientAdmin), but it is added
                    // to the cart with the customer session (client). Both logins in realizarLogin
                    // must have succeeded before this point.
                    Product produto = clientAdmin.products().getProductBySku(sku);
                    if (produto != null) {
                        if (stopFlag) return; // Verifica se o thread deve parar

                        // Strips the list brackets so that a single option object remains to
                        // parse. This relies on the product having exactly one custom option; with
                        // none or several, the parse fails or gives null, and the catch below hands
                        // the exception to handleErro(2).
                        String json1 = produto.getOptions().toString().replace("[", "").replace("]", "");
                        CustonOption co = JSON.parseObject(json1, CustonOption.class);
                        int option = (int) co.getOption_id();
                        item.setSku(sku);
                        item.setQty(qti);
                        client.myCart().addItemToCart(item, option);
                        if (stopFlag) return; // Verifica se o thread deve parar

                        while (true) {
                            if (!pk.pausaFinaliza() || erro) {
                                break; // Sai do loop assim que não for mais necessário pausar
                            }
                            Thread.sleep(500); // Pausa apenas quando necessário
                            if (stopFlag) return; // Verifica se o thread deve parar
                            // This progress update runs only while paused, after each sleep.
                            // Without a pause, the bar keeps only the per-item increments.
                            painelThumbsPedido.updateProgress(45, "Produtos adicionados no carrinho ...", "white");
                        }
                    } else {
                        // A missing product ends the step. handleErro sets stopFlag, so run
                        // returns before the delivery method is sent.
                        handleErro(2);
                        return;
                    }
                }
                // Reached only when every entry was added; a missing product returns before it.
                pk.setTaskComplete("cartAddition", true);
                return;
            }
            Thread.sleep(500); // Pausa apenas quando necessário
            if (stopFlag) return; // Verifica se o thread deve parar
        }
    } catch (InterruptedException | RuntimeException ex) {
         BugsnagManager.notify(ex.getMessage());
        handleErro(2);
    }
}


    private void enviarMetodoDeEntrega() {
    try {
        painelThumbsPedido.updateProgress(46, "Enviando método de entrega ...", "white");
        if (stopFlag) return; // Verifica se o thread deve parar
        
        while (true) {
            if (!pk.pausaFinaliza() || erro) {
                Address billing_address = new Address();
                List<String> streetb = new ArrayList<>();
                streetb.add(ConfigSessao.getPropriedade("ENDERECO"));
                streetb.add(ConfigSessao.getPropriedade("NUMERO"));
                streetb.add(ConfigSessao.getPropriedade("BAIRRO"));
                streetb.add(ConfigSessao.getPropriedade("COMPLEMENTO"));
                billing_address.setRegion(ConfigSessao.getPropriedade("ESTADO"));
                billing_address.setRegion_id(ConfigSessao.getPropriedade("ESTADOID"));
                billing_address.setCountry_id(ConfigSessao.getPropriedade("PAISID"));
                billing_address.setStreet(streetb);
                billing_address.setPostcode(ConfigSessao.getPropriedade("CEP"));
                billing_address.setCity(ConfigSessao.getPropriedade("CIDADE"));
                billing_address.setFirstname(ConfigSessao.getPropriedade("NOME"));
                billing_address.setLastname(ConfigSessao.getPropriedade("SOBRE"));
                billing_address.setEmail(ConfigSessao.getPropriedade("email"));
                billing_address.setTelephone(ConfigSessao.getPropriedade("PRINCIPAL"));
                painelThumbsPedido.updateProgress(50, "Enviando método de entrega ...", "white");
                
                Address shipping_address = new Address();
                List<String> streets = new ArrayList<>();
                streets.add(ConfigSessao.getPropriedade("sENDERECO"));
                streets.add(ConfigSessao.getPropriedade("sNUMERO"));
                streets.add(ConfigSessao.getPropriedade("sBAIRRO"));
                streets.add(ConfigSessao.getPropriedade("sCOMPLEMENTO"));
                shipping_address.setRegion(ConfigSessao.getPropriedade("sESTADO"));
                shipping_address.setRegion_code(ConfigSessao.getPropriedade("sESTADOCODE"));
                shipping_address.setRegion_id(ConfigSessao.getPropriedade("sESTADOID"));
                shipping_address.setCountry_id(ConfigSessao.getPropriedade("PAISID"));
                shipping_address.setStreet(streets);
                shipping_address.setPostcode(ConfigSessao.getPropriedade("sCEP"));
                shipping_address.setCity(ConfigSessao.getPropriedade("sCIDADE"));
                shipping_address.setFirstname(ConfigSessao.getPropriedade("NOME"));
                shipping_address.setLastname(ConfigSessao.getPropriedade("SOBRE"));
                // CUSTOMERID must be numeric. Otherwise NumberFormatException leads to
                // handleErro(3).
                shipping_address.setId(Long.parseLong(ConfigSessao.getPropriedade("CUSTOMERID")));
                shipping_address.setEmail(ConfigSessao.getPropriedade("email"));
                shipping_address.setTelephone(ConfigSessao.getPropriedade("PRINCIPAL"));
                
                Map<String, String> shipping = new HashMap<>();
                painelThumbsPedido.updateProgress(55, "Enviando método de entrega ...", "white");
                if (stopFlag) return; // Verifica se o thread deve parar
                
                while (true) {
                    if (!pk.pausaFinaliza() || erro) {
                        // The shipping methods are fetched for the address before the method is
                        // set. The returned list is not used.
                        client.myCart().getShippingMethods(shipping_address);
                        painelThumbsPedido.updateProgress(60, "Enviando método de entrega ...", "white");
                        
                        if (stopFlag) return; // Verifica se o thread deve parar
                        
                        while (true) {
                            if (!pk.pausaFinaliza() || erro) {
                                // The carrier and method codes come from the session config, not
                                // from the fetched list.
                                shipping.put("shipping_carrier_code", ConfigSessao.getPropriedade("shipping_carrier_code"));
                                shipping.put("shipping_method_code", ConfigSessao.getPropriedade("shipping_method_code"));
                                client.myCart().setShippingMethod(billing_address, shipping_address, shipping);
                                
                                if (stopFlag) return; // Verifica se o thread deve parar
                                
                                while (true) {
                                    if (!pk.pausaFinaliza() || erro) {
                                        painelThumbsPedido.updateProgress(65, "Método de entrega enviado ...", "white");
                                        pk.setTaskComplete("metodoEntrega", true);
                                        return;
                                    }
                                    Thread.sleep(500); // Pausa apenas quando necessário
                                    if (stopFlag) return; // Verifica se o thread deve parar
                                }
                            }
                            Thread.sleep(500); // Pausa apenas quando necessário
                            if (stopFlag) return; // Verifica se o thread deve parar
                        }
                    }
                    Thread.sleep(500); // Pausa apenas quando necessário
                    if (stopFlag) return; // Verifica se o thread deve parar
                }
            }
            Thread.sleep(500); // Pausa apenas quando necessário
            if (stopFlag) return; // Verifica se o thread deve parar
        }
    } catch (InterruptedException | PatternSyntaxException | NumberFormatException ex) {
         BugsnagManager.notify(ex.getMessage());
        handleErro(3);
    }
}


    /**
     * Raises stopFlag first, so every later check in run returns. Then it tries to cancel the
     * Mercado Pago payment, informs the user and closes the application through clickBtSair.
     */
    private void handleErro(int etapa) {

        stopFlag = true;
        painelThumbsPedido.setTextoMsg("<html><font color=red>Oops! Parece que ocorreu um erro ao verificar carrinho.</font></html>", "red");
        String message = CancelaMercadoPago.cancelaMercadoPago();
        if (message.isEmpty()) {
            message = "<br><font color=black> Não se aplica <br>";
        } else {
            message = "<br><font color=red>" + message + "<br>";
        }
        String msg1 = "";
        // Any etapa other than 1–3 leaves msg1 empty, and the dialog shows only the generic text.
        switch (etapa) {
            case 1:
                msg1 = "Oops! Parece que ocorreu um erro ao verificar carrinho. <br>";
                break;
            case 2:
                msg1 = "Oops! Parece que ocorreu um erro ao adicionar produtos ao carrinho. <br>";
                break;
            case 3:
                msg1 = "Oops! Parece que ocorreu um erro ao enviar método de entrega.";
                break;
        }
        String msg = "<html><font color=black>" + msg1 + "Vamos fechar o PhotoKiosk e no próximo dialogo clique em suspender<br>" + "para preservar a seleção.<br>" + "Depois de reiniciar o PhotoKiosk, clique em 'Enviar' para tentar novamente.<br></font>"
                + message
                + "Agradecemos sua paciência e estamos aqui para ajudar em caso de qualquer<br>dúvida ou problema. WhatsApp (00) 90000-0000<br></font></html>";
        JOptionPane.showMessageDialog(null, msg, null, JOptionPane.INFORMATION_MESSAGE);
        // The stored "cancelacc" value is cleared only when the cancellation message reports
        // success.
        if (message.contains("sucesso")) {
            ConfigSessao.setPropriedade("cancelacc", "");
        }
        pk.clickBtSair();
    }
    
    /**
     * Only sets the flag. The worker notices it at its next check, which can be up to one 500 ms
     * sleep later or after a blocking server call returns.
     */
    public void stop() {
        stopFlag = true;
    }
}

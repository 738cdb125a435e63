package br.com.norlavik.mainApps;

import br.com.norlavik.infra.BugsnagManager;
import br.com.norlavik.model.ConfigSessao;

import com.alibaba.fastjson.JSON;

import java.util.regex.PatternSyntaxException;

import weldevel.WeldeVel;
import weldevel.models.CartItemKiosk;
import weldevel.models.ItensKiosk;

/**
 * Classe responsável por deletar itens do carrinho de compras do cliente
 * utilizando a API do Magento 2.
 * 
 * <p>Esta classe deleta os itens do carrinho que estão associados a um ID de cliente específico.</p>
 */
public class DeletaItensCart {

    /**
     * Método principal que realiza a operação de exclusão de itens do carrinho.
     * 
     * @param codelj Código da loja (não utilizado neste método).
     * @throws Exception Se uma exceção ocorrer durante a execução.
     */
    public void deleta(String codelj) throws Exception {

        String email = ConfigSessao.getPropriedade("email");
        String senha = ConfigSessao.getPropriedade("senha");

        String idcli = ConfigSessao.getPropriedade("_id_cli");
        
        String magento_site_url = "https://kiosk-shop.example";

        WeldeVel client = new WeldeVel(magento_site_url);

        // Login happens before the try, so its exceptions propagate without a Bugsnag notice.
        client.loginAsClient(email, senha);

        try {

            ItensKiosk data = client.myCart().getCartItens();
            int count = data.getItems().size();
            for (int i = 0; i < count; i++) {
                String itemJson = data.getItems().get(i).toString();
                CartItemKiosk kioskItem = JSON.parseObject(itemJson, CartItemKiosk.class);
                // The +15 skips the 15 characters of option_value":" to reach the value; an item
                // without the key has no option value and is kept.
                int start = itemJson.indexOf("option_value\":\"") + 15;
                String os = "";
                if (start >= 15) {
                    String afterKey = itemJson.substring(start);
                    int end = afterKey.indexOf("\"");
                    os = afterKey.substring(0, end);
                }
                int itemid = (int) kioskItem.getItem_id();
                // An item is deleted only when its option value contains the client id, so items
                // of other clients stay in the cart.
                if (os.contains(idcli)) {
                    boolean sucesso = client.myCart().deleteItemInCart(itemid);
                    if (!sucesso) {
                        // Stops at the first failed deletion; items after it are not attempted.
                        throw new Exception("Erro ao deletar item do carrinho.");
                    }
                }
            }
            return;
        } catch (PatternSyntaxException | NumberFormatException ex) {
            BugsnagManager.notify(ex);
            throw new Exception("Erro durante a execução do método deleta.", ex);
        }
    }
}

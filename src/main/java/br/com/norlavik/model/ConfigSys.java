package br.com.norlavik.model;

import br.com.norlavik.infra.BugsnagManager;
import br.com.norlavik.util.DefineIp;
import br.com.norlavik.util.Propertie;

import java.io.File;

/**
 * Sets the session keys of the logged-in user's folder, PhotoKiosk.home + email + separator:
 * every folder key ends with the separator, so callers append file names directly.
 */
public class ConfigSys {

    /** The keys MainPhoto.limpapadrao resets, with the value a new user's files start with. */
    private static final String[] CONFIG_KEYS = {"PADRAO_T=Selecionar", "PADRAO_P", "PADRAO_C", "PADRAO_B", "PADRAO_M",
            "PADRAO_CM", "PADRAO_F", "PADRAO_CF", "PADRAO_Q=0", "LIBERADO", "ENTREGA", "PRECO", "CODCLIS", "NOMECLI",
            "TELCLI", "CELCLI", "CODCLI", "EMAILCLI", "CODV", "SINAL", "OBS", "SERVICO", "ADICIONAR", "MODELO", "ORIENTACAO"};
    /**
     * None of these has "=", so every key is seeded empty.
     */
    private static final String[] CONFIG_ENCAD_KEYS = {"LAMINACAO FOTO", "CORTE", "ESTOJO", "DETALHES", "CAPA", "INICIAIS",
            "NOMES", "CONTRA CAPA", "CANTONEIRA", "COR CANTONEIRA", "COR DA LINHA", "LAMINACAO CAPA", "OBSENCAD",
            "ALBUM FECHADO", "ALBUM ABERTO", "ORIENTACAO", "TIPO DE PAGINAS", "NUMERO DE PAGINAS", "MATERIAL DA CAPA",
            "MATERIAL DO ESTOJO", "FOTO ESTOJO", "ACRILICO ESTOJO", "NUMERO DE LAMINAS", "URL CAPA", "URL CAPA TMP",
            "URL ESTOJO", "URL ESTOJO TMP", "NUMERO CAPA", "NUMERO ESTOJO", "PADRAO_TV", "PADRAO_TH", "PADRAO_RH",
            "PADRAO_RV", "MENOR PAPELAO CAPA", "MAIOR PAPELAO CAPA", "MENOR CAPA", "MAIOR CAPA", "LOMBADA", "FUGA",
            "ALBUM BOX", "VALOR", "PADRAO_T", "PADRAO_P", "MENOR CAPA MAGNETICA", "MAIOR CAPA MAGNETICA"};

    /**
     * @param email the user, whose folder holds the settings and the orders
     * @param criaPastas creates the folders and seeds the settings files when true
     */
    public static void configSys(String email, boolean criaPastas) {
        String sep = File.separator;
        // The user's folder is named by the email, with a separator appended so the keys below can
        // append names directly.
        String home = ConfigSessao.getPropriedade("PhotoKiosk.home") + email + sep;
        String resource = home + "Resource" + sep;
        ConfigSessao.setPropriedade("filesep", sep);
        ConfigSessao.setPropriedade("pv.user.home", home);
        ConfigSessao.setPropriedade("CONFIG", home + ".photokiosk.cfg");
        ConfigSessao.setPropriedade("CONFIG_ENCAD", home + "encadernacao.cfg");
        ConfigSessao.setPropriedade("PEDIDOCFG", home + "pedido.cfg");
        ConfigSessao.setPropriedade("user_resource", resource);
        // Thumbnails are the cache that CacheCleaner trims.
        ConfigSessao.setPropriedade("pv.tmp", home + "cache" + sep);
        // This is the same folder as pv.tmp. It is created through pv.tmp, since only that key is
        // in the creation list.
        ConfigSessao.setPropriedade("cache_base_dir", home + "cache" + sep);
        ConfigSessao.setPropriedade("dir_heic", home + "heic" + sep);
        ConfigSessao.setPropriedade("foto_produto", resource + "FotoProduto" + sep);
        ConfigSessao.setPropriedade("dir_template", resource + "Template" + sep);
        ConfigSessao.setPropriedade("dir_font", resource + "Font" + sep);
        ConfigSessao.setPropriedade("dir_tecido", resource + "Tecido" + sep);
        // Where DownLoad.downloadInit saves the two index tables.
        String tabelas = "Win".equals(ConfigSessao.getPropriedade("os")) ? System.getenv("LOCALAPPDATA") + "\\PhotoKiosk-4\\" : "/tmp/";
        // The table paths do not include the email, so every user on the computer shares one pair
        // of tables.
        ConfigSessao.setPropriedade("SKU", tabelas + ".indice_sku-m2");
        ConfigSessao.setPropriedade("TABELACFG", tabelas + ".indice_price-m2");
        // The system property photokiosk.ip overrides the address DefineIp derives from the email.
        String ip = System.getProperty("photokiosk.ip");
        ConfigSessao.setPropriedade("ip", ip != null ? ip : DefineIp.defineIp(email));

        // mkdirs creates missing parents, so the order of this list does not matter. A folder that
        // cannot be made is reported, and the loop goes on.
        if (criaPastas) {
            for (String chave : new String[] {"pv.user.home", "user_resource", "pv.tmp", "dir_heic", "foto_produto",
                    "dir_template", "dir_font", "dir_tecido"}) {
                File pasta = new File(ConfigSessao.getPropriedade(chave));
                if (!pasta.isDirectory() && !pasta.mkdirs()) {
                    BugsnagManager.notify("Falha ao criar diretório: " + pasta);
                }
            }
            // One Propertie writes both files, switching with setFilename. E-MAIL is always
            // rewritten, unlike the seeded keys.
            Propertie properties = new Propertie();
            properties.setFilename(ConfigSessao.getPropriedade("CONFIG"));
            properties.setVariavel("E-MAIL", email);
            semeia(properties, CONFIG_KEYS);
            properties.setFilename(ConfigSessao.getPropriedade("CONFIG_ENCAD"));
            semeia(properties, CONFIG_ENCAD_KEYS);
        }
    }

    /** Writes each "KEY" or "KEY=value" absent from the file, so a user's choices are kept. */
    private static void semeia(Propertie properties, String[] chaves) {
        for (String chave : chaves) {
            // A limit of 2 splits only at the first '='. "PADRAO_T=Selecionar" gives key PADRAO_T
            // and value Selecionar, and "LIBERADO" gives the value "".
            String[] par = chave.split("=", 2);
            if (properties.getVariavel(par[0]) == null) {
                properties.setVariavel(par[0], par.length > 1 ? par[1] : "");
            }
        }
    }
}

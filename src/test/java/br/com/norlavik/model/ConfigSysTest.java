/*
 * Checks ConfigSys.configSys with the kiosk home set to a JUnit temporary folder. It must give the
 * e-mail its own folder under that home, create every listed folder and store each path with a
 * trailing separator, set fixed ip and SKU values, and seed the CONFIG and CONFIG_ENCAD files. A
 * second call must leave a value set in between untouched.
 */
package br.com.norlavik.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norlavik.util.Propertie;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigSysTest {

    @Test
    void configSysMakesTheUserFoldersAndSeedsTheSettingsKeepingTheUsersChoices(@TempDir Path dir) {
        ConfigSessao.inicializar();
        // The home keeps its trailing separator because the expected user home is this text, then
        // the e-mail, then another separator.
        ConfigSessao.setPropriedade("PhotoKiosk.home", dir + File.separator);
        ConfigSys.configSys("ana@loja.example", true);

        assertEquals(dir + File.separator + "ana@loja.example" + File.separator, ConfigSessao.getPropriedade("pv.user.home"));
        for (String chave : new String[] {"pv.user.home", "user_resource", "pv.tmp", "cache_base_dir", "dir_heic",
                "foto_produto", "dir_template", "dir_font", "dir_tecido"}) {
            String pasta = ConfigSessao.getPropriedade(chave);
            assertTrue(pasta.endsWith(File.separator) && new File(pasta).isDirectory(), chave);
        }
        assertEquals("127.0.0.1", ConfigSessao.getPropriedade("ip"));
        assertEquals("/tmp/.indice_sku-m2", ConfigSessao.getPropriedade("SKU"));

        Propertie cfg = new Propertie();
        cfg.setFilename(ConfigSessao.getPropriedade("CONFIG"));
        assertEquals("ana@loja.example", cfg.getVariavel("E-MAIL"));
        assertEquals("Selecionar", cfg.getVariavel("PADRAO_T"));
        // SERVICO is seeded as an empty value rather than left absent, since getVariavel gives
        // null for a missing key.
        assertEquals("", cfg.getVariavel("SERVICO"));
        cfg.setVariavel("SERVICO", "encad");
        Propertie encad = new Propertie();
        encad.setFilename(ConfigSessao.getPropriedade("CONFIG_ENCAD"));
        for (String chave : new String[] {"CAPA", "ESTOJO", "FOTO ESTOJO", "NUMERO DE LAMINAS"}) {
            assertEquals("", encad.getVariavel(chave), chave);
        }

        ConfigSys.configSys("ana@loja.example", true);
        assertEquals("encad", cfg.getVariavel("SERVICO"));
    }
}

package br.com.norlavik.mainApps;

import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norlavik.model.ConfigSessao;
import br.com.norlavik.model.ConfigSys;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StoreServer;

class DownLoadTest {

    @Test
    void downloadInitLeavesTheFilesWhereTheCodeReadsThem(@TempDir Path dir) {
        StoreServer.ensureStarted();
        ConfigSessao.inicializar();
        ConfigSessao.setPropriedade("os", "Linux");
        ConfigSessao.setPropriedade("PhotoKiosk.home", dir + File.separator);
        ConfigSys.configSys("ana.souza@cliente.example", true);

        DownLoad.downloadInit(null);

        for (String arquivo : new String[] {ConfigSessao.getPropriedade("SKU"), ConfigSessao.getPropriedade("TABELACFG"),
                ConfigSessao.getPropriedade("user_resource") + "PhotoNews.jpg", ConfigSessao.getPropriedade("user_resource") + "Aviso.html",
                ConfigSessao.getPropriedade("foto_produto") + "fotodoc.png", ConfigSessao.getPropriedade("dir_template") + "coracao-1a-31.png",
                ConfigSessao.getPropriedade("dir_font") + "+Vintages.ttf", ConfigSessao.getPropriedade("dir_tecido") + "capa-tecido.png"}) {
            assertTrue(new File(arquivo).length() > 0, arquivo);
        }
    }
}

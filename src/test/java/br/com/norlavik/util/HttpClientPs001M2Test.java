package br.com.norlavik.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norlavik.model.ConfigSessao;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;

import stubs.StoreServer;

class HttpClientPs001M2Test {

    @Test
    void criaOsNumbersTheOrderAndUpdateStatusReachesTheOrderServer() {
        StoreServer.ensureStarted();
        ConfigSessao.inicializar();
        ConfigSessao.setPropriedade("email", "ana.souza@cliente.example");
        ConfigSessao.setPropriedade("senha", "senha123");
        ConfigSessao.setPropriedade("pv.user.home", "/tmp/kiosk/");
        HttpClientPs001M2 http = new HttpClientPs001M2();

        assertTrue(http.criaOs("1", "k", " "));
        String os = ConfigSessao.getPropriedade("_os");
        String numero = os + "_1_" + ConfigSessao.getPropriedade("_os_cli");
        assertEquals(numero, ConfigSessao.getPropriedade("_numero_os"));
        // PATH_OS joins pv.user.home, which already ends with a slash, the order number and a
        // separator.
        assertEquals("/tmp/kiosk/" + numero + File.separator, ConfigSessao.getPropriedade("PATH_OS"));

        assertTrue(http.updateStatus("e"));
        Map<String, Object> update = StoreServer.osUpdates(os).get(0);
        assertEquals("e", update.get("confirma"));
        assertEquals(numero, update.get("numero_os"));
    }
}

/*
 * Tests two parts of the download code. First, the startup download from a running store server
 * must leave every needed file, with content, at the path the session settings give for it.
 * Second, HttpDownloadUtility must leave nothing at the destination when a reply is cut off
 * mid-body. The second test serves that broken reply from a one-shot socket on its own thread.
 */
package br.com.norlavik.mainApps;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norlavik.model.ConfigSessao;
import br.com.norlavik.model.ConfigSys;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StoreServer;

class DownLoadTest {

    @Test
    void downloadInitLeavesTheFilesWhereTheCodeReadsThem(@TempDir Path dir) {
        StoreServer.ensureStarted();
        // The session is set up for Linux with the temporary folder as home before configSys and
        // the download run.
        ConfigSessao.inicializar();
        ConfigSessao.setPropriedade("os", "Linux");
        ConfigSessao.setPropriedade("PhotoKiosk.home", dir + File.separator);
        ConfigSys.configSys("ana.souza@cliente.example", true);

        DownLoad.downloadInit(null);

        // File.length is 0 for a missing file too, so this one check covers both a missing file
        // and an empty one.
        for (String arquivo : new String[] {ConfigSessao.getPropriedade("SKU"), ConfigSessao.getPropriedade("TABELACFG"),
                ConfigSessao.getPropriedade("user_resource") + "PhotoNews.jpg", ConfigSessao.getPropriedade("user_resource") + "Aviso.html",
                ConfigSessao.getPropriedade("foto_produto") + "fotodoc.png", ConfigSessao.getPropriedade("dir_template") + "coracao-1a-31.png",
                ConfigSessao.getPropriedade("dir_font") + "+Vintages.ttf", ConfigSessao.getPropriedade("dir_tecido") + "capa-tecido.png"}) {
            assertTrue(new File(arquivo).length() > 0, arquivo);
        }
    }

    @Test
    void aDownloadCutShortLeavesNoFile(@TempDir Path dir) throws Exception {
        File destino = dir.resolve("teste").toFile();
        // Port 0 takes any free port, with a backlog of one connection, bound to loopback.
        try (ServerSocket servidor = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread t = new Thread(() -> {
                try (Socket s = servidor.accept()) {
                    BufferedReader pedido = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                    // Reads header lines up to the blank line that ends the request.
                    for (String linha = pedido.readLine(); linha != null && !linha.isEmpty(); linha = pedido.readLine()) {
                        // the request is read whole before the reply
                    }
                    // a chunk of 1024 bytes announced, 5 sent, then the connection ends
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\nparte".getBytes(StandardCharsets.US_ASCII));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            t.start();
            // The download runs on this thread while the server thread replies; join waits for the
            // server to finish before the socket closes.
            HttpDownloadUtility.downloadFile("http://localhost:" + servidor.getLocalPort() + "/teste", destino.getPath(), 0);
            t.join();
        }
        // The partly received data must not remain at the destination.
        assertFalse(destino.exists());
    }
}

/*
 * Exercises Propertie on files in a JUnit temporary folder: reading a missing key, replacing and
 * deleting lines of a pedido file, and two instances writing one file from two threads.
 */
package br.com.norlavik.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertieTest {

    @TempDir
    Path dir;

    /**
     * Gives a fresh Propertie on the path; the file need not exist until the first write.
     */
    private Propertie em(Path arquivo) {
        Propertie p = new Propertie();
        p.setFilename(arquivo.toString());
        return p;
    }

    @Test
    void chaveAusenteTrocaEApagaLinhaDoPedido() throws Exception {
        Path cfg = dir.resolve("pedido.cfg");
        Propertie p = em(cfg);
        assertNull(p.getVariavel("SERVICO"));
        p.setVariavel("NUMERO DE LAMINAS", "4");
        p.setVariavel("0-foto.png", ";1;10.2x15.2;Original");
        // Writing a key again replaces its line, and a value holding " = " survives, so only the
        // first separator splits key from value.
        p.setVariavel("NUMERO DE LAMINAS", "a = b");
        assertEquals("a = b", p.getVariavel("NUMERO DE LAMINAS"));
        assertNull(p.getVariavel("SERVICO"));
        // the picture's copy is named after Utils.renomeiaParaJPG
        assertEquals(";1;10.2x15.2;Original", p.getVariavel2("0-foto.jpg"));
        // Removing the picture's line by its .jpg name must leave exactly one line, which also
        // shows the repeated NUMERO DE LAMINAS left no second copy.
        p.setVariavelApaga("0-foto.jpg", "");
        assertEquals(List.of("NUMERO DE LAMINAS = a = b"), Files.readAllLines(cfg));
    }

    @Test
    void duasInstanciasEmVariasThreadsNoMesmoArquivo() throws Exception {
        Path cfg = dir.resolve("CONFIG");
        Propertie a = em(cfg);
        Files.createDirectory(dir.resolve("x"));
        // b reaches the same file through x/..; all 200 lines written by the two threads must
        // survive, and b must read a key that only a wrote.
        Propertie b = em(dir.resolve("x").resolve("..").resolve("CONFIG"));
        Thread t = new Thread(() -> {
            for (int i = 0; i < 100; i++) {
                a.setVariavel("A" + i, "" + i);
            }
        });
        t.start();
        for (int i = 0; i < 100; i++) {
            b.setVariavel("B" + i, "" + i);
        }
        t.join();
        assertEquals(200, Files.readAllLines(cfg).size());
        assertEquals("99", b.getVariavel("A99"));
    }
}

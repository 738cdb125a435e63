package br.com.norlavik.mainApps;

import br.com.norlavik.model.ConfigSessao;
import br.com.norlavik.util.Propertie;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** An AlbumBox export: a zip of the album's pictures with its binding in "encadernacao.cfg" (KEY = VALUE lines). */
public class AlbumBox {

    private AlbumBox() {
    }

    /**
     * Writes the export's binding keys into CONFIG_ENCAD, and its name as "ALBUM BOX". False when
     * the export holds no binding data.
     */
    public static boolean storeInPropertiesFile(File exportacao) throws IOException {
        Propertie encad = new Propertie();
        encad.setFilename(ConfigSessao.getPropriedade("CONFIG_ENCAD"));
        int chaves = 0;
        try (ZipFile zip = new ZipFile(exportacao)) {
            // The match is by suffix, so the file is found in any folder of the zip. Only the
            // first match is read.
            ZipEntry cfg = zip.stream().filter(e -> e.getName().endsWith("encadernacao.cfg")).findFirst().orElse(null);
            if (cfg == null) {
                return false;
            }
            try (BufferedReader r = new BufferedReader(new InputStreamReader(zip.getInputStream(cfg), StandardCharsets.UTF_8))) {
                for (String linha; (linha = r.readLine()) != null; ) {
                    // Only lines with " = " after at least one character count. "A = b" gives key
                    // "A" and value "b". Lines starting with " = " and lines without it are
                    // skipped.
                    int i = linha.indexOf(" = ");
                    if (i > 0) {
                        encad.setVariavel(linha.substring(0, i), linha.substring(i + 3));
                        chaves++;
                    }
                }
            }
        }
        // With no key read, "ALBUM BOX" is left unchanged and false is returned.
        if (chaves > 0) {
            encad.setVariavel("ALBUM BOX", exportacao.getName());
        }
        return chaves > 0;
    }
}

/*
 * Prunes a directory's order folders, the ones named as three groups of digits joined by
 * underscores. The newest by modification time are kept and the rest are removed with their
 * contents. The folder named by the session key PATH_OS is never removed, even when it falls past
 * the kept count.
 */
package br.com.norlavik.mainApps;

import br.com.norlavik.infra.BugsnagManager;
import br.com.norlavik.model.ConfigSessao;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Deletes the oldest order folders (named os_idcli_oscli, see HttpClientPs001M2) in the user's
 * folder, keeping the newest ones and always the order of this run (PATH_OS).
 */
public class DeletaOs {

    public static void deletaOs(String dir, int manter) {
        File[] pastas = new File(dir).listFiles(f -> f.isDirectory() && f.getName().matches("\\d+_\\d+_\\d+"));
        if (pastas == null) {
            return;
        }
        String atual = new File(ConfigSessao.getPropriedade("PATH_OS", "")).getAbsolutePath();
        // Newest first, so every index from manter on is surplus: with manter 3 and five folders,
        // the two oldest are removed.
        Arrays.sort(pastas, Comparator.comparingLong(File::lastModified).reversed());
        for (int i = manter; i < pastas.length; i++) {
            if (!pastas[i].getAbsolutePath().equals(atual)) {
                apaga(pastas[i].toPath());
            }
        }
    }

    private static void apaga(Path pasta) {
        try (Stream<Path> s = Files.walk(pasta)) {
            // Reverse path order deletes children before their parent directory, which must be
            // empty to go.
            s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            BugsnagManager.notify(e);
        }
    }
}

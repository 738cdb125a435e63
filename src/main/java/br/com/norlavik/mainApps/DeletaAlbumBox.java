/*
 * Removes every entry in the system temp folder whose name starts with "albumbox", together with
 * all its contents.
 */
package br.com.norlavik.mainApps;

import br.com.norlavik.infra.BugsnagManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/** Deletes the folders earlier AlbumBox imports were extracted to (Utils.temporaryUnzip). */
public class DeletaAlbumBox {

    private DeletaAlbumBox() {
    }

    public static void deletaCache() {
        // listFiles gives null when the temp folder cannot be listed, and the loop then runs over
        // an empty array.
        File[] pastas = new File(System.getProperty("java.io.tmpdir")).listFiles((d, n) -> n.startsWith("albumbox"));
        for (File pasta : pastas == null ? new File[0] : pastas) {
            try (Stream<Path> arquivos = Files.walk(pasta.toPath())) {
                // Reverse path order puts each entry before its parent, so a directory is already
                // empty when its turn comes.
                arquivos.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (IOException e) {
                BugsnagManager.notify(e);
            }
        }
    }
}

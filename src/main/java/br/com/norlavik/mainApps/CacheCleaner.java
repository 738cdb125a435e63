package br.com.norlavik.mainApps;

import br.com.norlavik.infra.BugsnagManager;
import br.com.norlavik.model.ConfigSessao;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Removes thumbnail and HEIC conversion cache entries not touched for {@value #DIAS} days, so the
 * cache does not grow without end while recent folders keep their thumbnails.
 */
public class CacheCleaner {

    static final int DIAS = 30;

    /** Submits the cleaning to the caller's pool, which may be shut down right after. */
    public void cleanCacheAsync(ExecutorService executor) {
        // This only queues the task. shutdown() on the pool still lets an already submitted task
        // run.
        executor.submit(() -> {
            for (String chave : List.of("cache_base_dir", "dir_heic")) {
                limpa(ConfigSessao.getPropriedade(chave, ""));
            }
        });
    }

    void limpa(String dir) {
        // An unset key gives "", so that directory is skipped.
        if (dir.isEmpty() || !new File(dir).isDirectory()) {
            return;
        }
        // This is 30 days, or 2,592,000,000 ms, before now.
        long limite = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(DIAS);
        Path raiz = Path.of(dir);
        // Deepest entries first, so a folder emptied here is removed in the same pass.
        try (Stream<Path> s = Files.walk(raiz)) {
            // The root itself is never deleted. Empty folders go whatever their age. An old folder
            // that still has entries is left, since File.delete removes only empty ones.
            s.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(raiz)).map(Path::toFile)
                    .filter(f -> f.lastModified() < limite || (f.isDirectory() && f.list().length == 0))
                    .forEach(File::delete);
        } catch (IOException | RuntimeException e) {
            // A failure ends the pass for this directory only; the next key is still cleaned.
            BugsnagManager.notify(e);
        }
    }
}

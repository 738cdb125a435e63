/*
 * Builds order and cache folders in a temporary directory with backdated times, runs
 * DeletaOs.deletaOs and CacheCleaner.cleanCacheAsync on them, and compares what is left on disk.
 */
package br.com.norlavik.mainApps;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.norlavik.model.ConfigSessao;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start-up clean-ups: old order folders and stale cache entries. */
class LimpezaTest {

    @TempDir
    Path dir;

    /**
     * Makes a folder holding one file and backdates both by diasAtras days, so 4 gives now minus
     * 345,600,000 ms. The folder is dated last because writing the file into it would refresh its
     * time.
     */
    private File pasta(String nome, long diasAtras) throws Exception {
        File f = Files.createDirectories(dir.resolve(nome)).toFile();
        long quando = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(diasAtras);
        Files.writeString(f.toPath().resolve("1-foto.jpg"), "x").toFile().setLastModified(quando);
        f.setLastModified(quando);
        return f;
    }

    @Test
    void deletaOsKeepsNewestCurrentAndOtherFolders() throws Exception {
        pasta("10_1_1", 4);
        pasta("11_1_2", 3);
        pasta("12_1_3", 2);
        pasta("13_1_4", 1);
        pasta("Resource", 9);
        // The oldest folder is marked as the current order.
        ConfigSessao.setPropriedade("PATH_OS", dir.resolve("10_1_1") + File.separator);
        DeletaOs.deletaOs(dir + File.separator, 2);
        String[] restam = dir.toFile().list();
        Arrays.sort(restam);
        // With a limit of 2 only 11_1_2 goes: the two newest, the current one and the non-order
        // Resource folder all stay.
        assertEquals("[10_1_1, 12_1_3, 13_1_4, Resource]", Arrays.toString(restam));
    }

    @Test
    void cacheCleanerDropsOnlyStaleEntries() throws Exception {
        pasta("antiga", 40);
        // A recent folder whose file is dated at the epoch.
        new File(pasta("recente", 1), "1-foto.jpg").setLastModified(0);
        pasta("nova", 1);
        ConfigSessao.setPropriedade("cache_base_dir", dir + File.separator);
        ConfigSessao.setPropriedade("dir_heic", "");
        ExecutorService pool = Executors.newSingleThreadExecutor();
        new CacheCleaner().cleanCacheAsync(pool);
        pool.shutdown();
        // Waiting up to 10 seconds lets the submitted clean-up finish before listing. Only regular
        // files are compared.
        pool.awaitTermination(10, TimeUnit.SECONDS);
        assertEquals("[nova/1-foto.jpg]", Arrays.toString(Files.walk(dir).filter(Files::isRegularFile)
                .map(p -> dir.relativize(p).toString()).toArray()));
    }
}

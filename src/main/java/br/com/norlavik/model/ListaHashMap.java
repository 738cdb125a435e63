package br.com.norlavik.model;

import br.com.norlavik.infra.BugsnagManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * The two index tables DownLoad fetches: size -> SKU (file in session key SKU) and SKU or size ->
 * price with '.' decimals (file in TABELACFG). One "key;value" entry a line.
 */
public final class ListaHashMap {
    /**
     * Loads always assign a new map and never change one in place. Volatile then lets other
     * threads see only whole tables.
     */
    private static volatile Map<String, String> indiceSku = new HashMap<>();
    private static volatile Map<String, String> indicePreco = new HashMap<>();

    private ListaHashMap() {
    }

    /** Loads both tables; a table that cannot be read stays empty until it is next asked for. */
    public static void produto() {
        indiceSku = carrega(ConfigSessao.getPropriedade("SKU"));
        indicePreco = carrega(ConfigSessao.getPropriedade("TABELACFG"));
    }

    private static Map<String, String> carrega(String arquivo) {
        Map<String, String> mapa = new HashMap<>();
        try {
            for (String linha : Files.readAllLines(Path.of(arquivo), StandardCharsets.UTF_8)) {
                // The line is split at the first ';', so a value may hold more of them. Lines
                // without ';' or with an empty key (p == 0) are skipped, and both sides are
                // trimmed.
                int p = linha.indexOf(';');
                if (p > 0) {
                    mapa.put(linha.substring(0, p).trim(), linha.substring(p + 1).trim());
                }
            }
        } catch (IOException | RuntimeException e) {
            BugsnagManager.notify(e);
        }
        return mapa;
    }

    /** The SKU of a size such as "10.2x15.2" or "s20x30", or null when unknown. */
    public static String getIndiceSku(String tamanho) {
        if (indiceSku.isEmpty()) { // produto ran before the download: read the table again
            indiceSku = carrega(ConfigSessao.getPropriedade("SKU"));
        }
        return indiceSku.get(tamanho);
    }

    /** The price of a SKU or size, "0" when unknown. */
    public static String getPriceIndice(String chave) {
        // An empty table is read again on every call until it has entries.
        if (indicePreco.isEmpty()) {
            indicePreco = carrega(ConfigSessao.getPropriedade("TABELACFG"));
        }
        // An unknown key prices at "0", never null.
        return indicePreco.getOrDefault(chave, "0");
    }
}

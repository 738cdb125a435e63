package br.com.norlavik.util;

import br.com.norlavik.infra.BugsnagManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A settings file of "KEY = VALUE" lines (keys may hold spaces; the first " = " splits). Every
 * call reads the file afresh and every change is written through at once, under a lock shared by
 * all instances on the same file, so several instances and threads may use one file.
 */
public class Propertie {
    /**
     * Key and value are split at the first " = ", so "A B = x = y" has key "A B" and value "x =
     * y". A line without it has no key.
     */
    private static final String SEP = " = ";
    /**
     * One lock per canonical path, shared by every instance on that file.
     */
    private static final Map<String, Object> TRAVAS = new ConcurrentHashMap<>();
    /**
     * Must be set before any other call.
     */
    private String filename;

    public void setFilename(String filename) {
        this.filename = filename;
    }

    /** The value of the key, or null when the key or the file is absent. */
    public String getVariavel(String chave) {
        return procura(chave, false);
    }

    /**
     * The raw value of an order line (it starts with ';'). The name may be that of the picture's
     * copy after Utils.renomeiaParaJPG: an exact key wins, else a key equal after the rename.
     */
    public String getVariavel2(String nome) {
        return procura(nome, true);
    }

    /** Replaces the key's line or appends one; creates the file. A null value is written as "". */
    public void setVariavel(String chave, String valor) {
        altera(chave, chave + SEP + Objects.toString(valor, ""), false);
    }

    /** Deletes the whole line of the name, matched as getVariavel2 does. */
    public void setVariavelApaga(String nome, String valor) {
        altera(nome, null, true);
    }

    private String procura(String chave, boolean renomeado) {
        try {
            synchronized (trava()) {
                List<String> linhas = ler();
                int i = indice(linhas, chave, renomeado);
                return i < 0 ? null : linhas.get(i).substring(linhas.get(i).indexOf(SEP) + SEP.length());
            }
        } catch (IOException e) {
            BugsnagManager.notify(e);
            return null;
        }
    }

    private void altera(String chave, String linha, boolean renomeado) {
        try {
            synchronized (trava()) {
                List<String> linhas = ler();
                int i = indice(linhas, chave, renomeado);
                // Deleting an absent key writes nothing, so the file is not created.
                if (linha == null && i < 0) {
                    return;
                } else if (linha == null) {
                    linhas.remove(i);
                } else if (i < 0) {
                    linhas.add(linha);
                } else {
                    linhas.set(i, linha);
                }
                // The whole file is rewritten in UTF-8. Lines without a key stay in place.
                Files.write(Path.of(filename), linhas, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            BugsnagManager.notify(e);
        }
    }

    private Object trava() throws IOException {
        // The canonical path makes "./x.txt" and its absolute form share a lock. It also works for
        // a file not yet created.
        return TRAVAS.computeIfAbsent(new File(filename).getCanonicalPath(), k -> new Object());
    }

    private List<String> ler() throws IOException {
        Path path = Path.of(filename);
        // A missing file reads as no lines. The copy is mutable so altera can add and remove
        // lines.
        return Files.exists(path) ? new ArrayList<>(Files.readAllLines(path, StandardCharsets.UTF_8)) : new ArrayList<>();
    }

    private static int indice(List<String> linhas, String chave, boolean renomeado) {
        int achado = -1;
        for (int i = 0; i < linhas.size(); i++) {
            int p = linhas.get(i).indexOf(SEP);
            String k = p < 0 ? null : linhas.get(i).substring(0, p);
            // An exact key wins even when a renamed match came earlier: with lines "a.png" then
            // "a.jpg", "a.jpg" finds the second.
            if (k != null && k.equals(chave)) {
                return i;
            }
            // Otherwise the first key that is equal after renaming is kept.
            if (k != null && renomeado && achado < 0 && Utils.renomeiaParaJPG(k).equals(Utils.renomeiaParaJPG(chave))) {
                achado = i;
            }
        }
        return achado;
    }
}

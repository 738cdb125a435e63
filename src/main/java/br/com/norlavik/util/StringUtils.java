package br.com.norlavik.util;

import java.text.Normalizer;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * The upload name of the order's picture number indice: accents dropped and every character
     * other than a letter, digit, '.', '-' or '_' made '_', so it holds no ';' (field separator)
     * nor "[P" (the start of the print codes). A name that had to change gets "_" + indice before
     * its extension, so two changed names cannot meet.
     */
    public static String converte(String nome, int indice) {
        // NFD splits "ç" into "c" and a combining mark, which \p{M} removes: "Ação.jpg" with
        // indice 3 gives "Acao_3.jpg".
        String limpo = Normalizer.normalize(nome, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .replaceAll("[^A-Za-z0-9._-]", "_");
        // An unchanged name gets no suffix.
        if (limpo.equals(nome)) {
            return nome;
        }
        // The suffix goes before the last dot: "a b.tar.gz" with 2 gives "a_b.tar_2.gz".
        int ponto = limpo.lastIndexOf('.');
        return ponto < 0 ? limpo + "_" + indice : limpo.substring(0, ponto) + "_" + indice + limpo.substring(ponto);
    }
}

package br.com.norlavik.controller;

import br.com.norlavik.infra.BugsnagManager;
import br.com.norlavik.mainApps.MainPhoto;
import br.com.norlavik.model.ConfigSessao;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Checks the order before ENVIAR: it must hold a line, and every picture of a kind the upload
 * sends as it stands, unformatted (photo products "prod" and foto documento "fd", UpManagerS3
 * renomearAquivo), must already be cropped (field 14 "s"). MainPhoto tells the user which.
 */
public class ProductPersonalizationVerifier {

    private static final List<String> SEM_FORMATACAO = List.of("prod", "fd");

    public ProductPersonalizationVerifier(MainPhoto mainPhoto) {
        // MainPhoto shows the messages itself.
    }

    public boolean verificaProdPers() {
        Path pedido = Path.of(ConfigSessao.getPropriedade("PEDIDOCFG"));
        int linhas = 0;
        try {
            if (!Files.exists(pedido)) {
                return false;
            }
            for (String linha : Files.readAllLines(pedido, StandardCharsets.UTF_8)) {
                // Only lines holding " = ;" are order lines. Every other line is skipped and not
                // counted.
                int i = linha.indexOf(" = ;");
                if (i < 0) {
                    continue;
                }
                linhas++;
                // From the ';' on, so that index n is field n of the order line.
                String[] campos = linha.substring(i + 3).split(";");
                // split drops trailing empty fields, so a line with fewer than 15 fields is not
                // checked.
                if (campos.length > 14 && SEM_FORMATACAO.contains(campos[13].trim()) && !"s".equals(campos[14])) {
                    return false;
                }
            }
        } catch (IOException e) {
            BugsnagManager.notify(e);
            return false;
        }
        // A missing file, a read error or an order with no line all answer false.
        return linhas > 0;
    }
}

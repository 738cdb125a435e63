/*
 * Checks ListaHashMap's size-to-SKU and SKU-to-price lookups over the files named by the SKU and
 * TABELACFG properties, with one semicolon-separated pair per line, including files that appear
 * only after produto has run.
 */
package br.com.norlavik.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ListaHashMapTest {

    @Test
    void indicesCarregadosEDesconhecidos(@TempDir Path dir) throws Exception {
        // The empty line between the two entries must be skipped without breaking the entries
        // around it.
        Path sku = Files.writeString(dir.resolve(".indice_sku-m2"), "10.2x15.2;R01\n\ns20x30;S08\n");
        Path preco = Files.writeString(dir.resolve(".indice_price-m2"), "R01;1.50\nS08;12.90\n");
        ConfigSessao.setPropriedade("SKU", sku.toString());
        ConfigSessao.setPropriedade("TABELACFG", preco.toString());
        ListaHashMap.produto();
        assertEquals("R01", ListaHashMap.getIndiceSku("10.2x15.2"));
        assertEquals("S08", ListaHashMap.getIndiceSku("s20x30"));
        assertEquals("12.90", ListaHashMap.getPriceIndice("S08"));
        // Misses differ: an unknown size gives null, while an unknown SKU gives the text 0.
        assertNull(ListaHashMap.getIndiceSku("99x99"));
        assertEquals("0", ListaHashMap.getPriceIndice("X99"));
    }

    @Test
    void tabelaBaixadaDepoisDoProdutoELidaQuandoPedida(@TempDir Path dir) throws Exception {
        Path sku = dir.resolve(".indice_sku-m2"), preco = dir.resolve(".indice_price-m2");
        ConfigSessao.setPropriedade("SKU", sku.toString());
        ConfigSessao.setPropriedade("TABELACFG", preco.toString());
        // Neither file exists when produto runs, so the lookups below only pass if the files are
        // read again when asked.
        ListaHashMap.produto();
        Files.writeString(sku, "10.2x15.2;R01\n");
        Files.writeString(preco, "R01;1.90\n");
        assertEquals("R01", ListaHashMap.getIndiceSku("10.2x15.2"));
        assertEquals("1.90", ListaHashMap.getPriceIndice("R01"));
    }
}

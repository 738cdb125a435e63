/*
 * Checks that validarDocumento accepts CPF and CNPJ with or without punctuation, and refuses
 * swapped check digits, a repeated-digit CPF and a ten-digit number.
 */
package br.com.norlavik.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ValidadorDocumentoTest {

    @Test
    void cpfECnpjFormatadosOuNao() {
        assertTrue(ValidadorDocumento.validarDocumento("529.982.247-25"));
        assertTrue(ValidadorDocumento.validarDocumento("52998224725"));
        assertTrue(ValidadorDocumento.validarDocumento("11.222.333/0001-81"));
        assertTrue(ValidadorDocumento.validarDocumento("11222333000181"));
        assertFalse(ValidadorDocumento.validarDocumento("529.982.247-52"));
        assertFalse(ValidadorDocumento.validarDocumento("11.222.333/0001-18"));
        // All ones pass the check-digit arithmetic, since both digits come out 1, so this case
        // must be refused by a separate rule.
        assertFalse(ValidadorDocumento.validarDocumento("111.111.111-11"));
        assertFalse(ValidadorDocumento.validarDocumento("5299822472"));
    }
}

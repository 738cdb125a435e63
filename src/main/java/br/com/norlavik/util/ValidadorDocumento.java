package br.com.norlavik.util;

/** Check digits of a CPF or a CNPJ; formatting characters ('.', '-', '/', spaces) are ignored. */
public final class ValidadorDocumento {

    private ValidadorDocumento() {
    }

    /** A CPF (11 digits) or a CNPJ (14 digits) with valid check digits. */
    public static boolean validarDocumento(String documento) {
        // A document has exactly 11 or 14 digits, so at most one test can pass.
        return validarCPF(documento) || validarCNPJ(documento);
    }

    public static boolean validarCPF(String cpf) {
        String d = digitos(cpf, 11);
        // "111.444.777-35" passes. The first nine digits weighted 10..2 sum to 162; 162 % 11 = 8
        // and 11 - 8 = 3. With that 3 added, weights 11..2 give 204, hence 5.
        return d != null && d.charAt(9) - '0' == digito(d, 9, 10) && d.charAt(10) - '0' == digito(d, 10, 11);
    }

    public static boolean validarCNPJ(String cnpj) {
        String d = digitos(cnpj, 14);
        // CNPJ weights cycle 2..9 from the right.
        return d != null && d.charAt(12) - '0' == digito(d, 12, 9) && d.charAt(13) - '0' == digito(d, 13, 9);
    }

    /** The digits when there are exactly n of them and not all the same, else null. */
    private static String digitos(String documento, int n) {
        if (documento == null) {
            return null;
        }
        String d = documento.replaceAll("[^0-9]", "");
        // Repeated digits such as "00000000000" pass the arithmetic, so they are refused here.
        return d.length() == n && !d.matches("(\\d)\\1*") ? d : null;
    }

    /** Modulo 11 check digit of the first n digits, weighted 2, 3, ... pesoMax, 2, ... from the right. */
    private static int digito(String d, int n, int pesoMax) {
        int soma = 0;
        for (int i = n - 1, peso = 2; i >= 0; i--, peso = peso == pesoMax ? 2 : peso + 1) {
            soma += (d.charAt(i) - '0') * peso;
        }
        int resto = soma % 11;
        // A remainder of 0 or 1 gives digit 0.
        return resto < 2 ? 0 : 11 - resto;
    }
}

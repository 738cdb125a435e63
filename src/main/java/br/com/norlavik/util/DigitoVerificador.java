/*
 * Computes a Luhn check digit for a string of digits, doubling every second digit starting from
 * the rightmost one.
 */
package br.com.norlavik.util;

public class DigitoVerificador {

    public static String calcula(String numero) {
        char[] digitos = numero.toCharArray();
        int soma = 0;

        for (int i = digitos.length - 1; i >= 0; i--) {
            int digito = Character.getNumericValue(digitos[i]);
            // For example, "12": 2 is doubled to 4 and 1 is kept, giving a sum of 5 and digit 5;
            // an empty string sums to 0 and yields "0".
            if ((digitos.length - i) % 2 == 1) {
                digito *= 2;
                if (digito > 9) {
                    digito = (digito / 10) + (digito % 10);
                }
            }
            soma += digito;
        }

        int digitoVerificador = 10 - (soma % 10);
        if (digitoVerificador == 10) {
            digitoVerificador = 0;
        }

        return String.valueOf(digitoVerificador);

    }
}

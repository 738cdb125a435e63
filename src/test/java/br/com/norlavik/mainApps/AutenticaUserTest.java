/*
 * Checks AutenticaUser against the stub store server. A known customer's login returns 0 and
 * copies the name, CPF, street, state, phones and aws.accessKeyId into ConfigSessao. A wrong or
 * blank password returns 1, and two other accounts return 2 and 3. The second test reaches the
 * private handlePhoneValidation by reflection to check a mobile given without a second phone.
 */
package br.com.norlavik.mainApps;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.norlavik.model.ConfigSessao;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

import stubs.StoreServer;

class AutenticaUserTest {

    @Test
    void autenticaUserAnswersByTheAccountAndFillsTheSession() {
        StoreServer.ensureStarted();
        ConfigSessao.inicializar();
        ConfigSessao.setPropriedade("os", "Linux");

        assertEquals(0, AutenticaUser.autenticaUser("ana.souza@cliente.example", "senha123"));
        assertEquals("Ana", ConfigSessao.getPropriedade("NOME"));
        assertEquals("529.982.247-25", ConfigSessao.getPropriedade("CPF"));
        assertEquals("Rua da Bahia", ConfigSessao.getPropriedade("ENDERECO"));
        assertEquals("Minas Gerais", ConfigSessao.getPropriedade("ESTADO"));
        assertEquals("kiosk", ConfigSessao.getPropriedade("aws.accessKeyId"));
        // both phones valid: the mobile becomes PRINCIPAL and CELULAR
        assertEquals("(31) 98765-4321", ConfigSessao.getPropriedade("PRINCIPAL"));
        assertEquals("(31) 98765-4321", ConfigSessao.getPropriedade("CELULAR"));
        assertEquals("(31) 3222-1100", ConfigSessao.getPropriedade("TELEFONE"));

        // These logins come after the successful one, so the session values read above are not
        // asserted again.
        assertEquals(1, AutenticaUser.autenticaUser("ana.souza@cliente.example", "errada123"));
        // A password of a single space gets the same 1 as a wrong password.
        assertEquals(1, AutenticaUser.autenticaUser("ana.souza@cliente.example", " "));
        // Different accounts with valid passwords get 2 and 3, so the code depends on the account
        // and not only on the password.
        assertEquals(2, AutenticaUser.autenticaUser("bruno.lima@cliente.example", "senha456"));
        assertEquals(3, AutenticaUser.autenticaUser("carla.dias@staff-f.example", "senha789"));
    }

    @Test
    void aValidMobileWithoutSecondPhoneIsTheCelular() throws Exception {
        ConfigSessao.inicializar();
        // getDeclaredMethod with setAccessible reaches the private method. invoke with a null
        // target works because the method is static.
        Method telefones = AutenticaUser.class.getDeclaredMethod("handlePhoneValidation", String.class, String.class, int.class);
        telefones.setAccessible(true);

        // The second phone is empty and the third argument is 0.
        telefones.invoke(null, "(31) 98765-4321", "", 0);

        assertEquals("(31) 98765-4321", ConfigSessao.getPropriedade("CELULAR"));
        // TELEFONE is set to empty text rather than left unset.
        assertEquals("", ConfigSessao.getPropriedade("TELEFONE"));
        assertEquals("(31) 98765-4321", ConfigSessao.getPropriedade("PRINCIPAL"));
    }
}

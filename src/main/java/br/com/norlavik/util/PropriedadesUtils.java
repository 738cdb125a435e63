/*
 * Keeps one saved login, an e-mail and an already encrypted password, as a java.util.Properties
 * file in the folder given by the "PhotoKiosk.home" session property. carregarCredenciais reads
 * that file and salvarSenha rewrites it. Both report I/O failures to BugsnagManager and do not
 * throw, so a failed load simply looks like no saved login.
 */
package br.com.norlavik.util;

import br.com.norlavik.infra.BugsnagManager;
import br.com.norlavik.model.ConfigSessao;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/** The login's saved e-mail and encrypted password, in PhotoKiosk.home/credenciais.properties. */
public final class PropriedadesUtils {

    private PropriedadesUtils() {
    }

    private static File arquivo() {
        // The path is rebuilt on each call, so it follows the current value of the home property.
        return new File(ConfigSessao.getPropriedade("PhotoKiosk.home"), "credenciais.properties");
    }

    /** {e-mail, encrypted password}, or null when none is saved. */
    public static String[] carregarCredenciais() {
        File f = arquivo();
        // A missing file means no login was saved yet, so nothing is reported.
        if (!f.exists()) {
            return null;
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        } catch (IOException e) {
            BugsnagManager.notify(e);
            return null;
        }
        String email = p.getProperty("email");
        String senha = p.getProperty("senha");
        // If either key is missing, the result is null, so a caller never gets half a pair.
        return email == null || senha == null ? null : new String[] {email, senha};
    }

    public static void salvarSenha(String email, String senhaCriptografada) {
        File f = arquivo();
        Properties p = new Properties();
        p.setProperty("email", email);
        p.setProperty("senha", senhaCriptografada);
        // Creates the home folder on the first save. If that fails, the stream below throws and
        // the error is reported.
        f.getParentFile().mkdirs();
        // The stream truncates the file, so any other keys it held are lost.
        try (OutputStream out = new FileOutputStream(f)) {
            p.store(out, "PhotoKiosk");
        } catch (IOException e) {
            BugsnagManager.notify(e);
        }
    }
}

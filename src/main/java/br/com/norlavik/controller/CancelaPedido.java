package br.com.norlavik.controller;

import br.com.norlavik.infra.BugsnagManager;
import br.com.norlavik.model.ConfigSessao;
import br.com.norlavik.util.ConectaFtp;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;

/** Removes the current order's folder, and the files in it, from the store's FTP server. */
public class CancelaPedido {

    /** True when the order's folder is gone (or never was there). */
    public boolean limpaServidor() {
        String os = ConfigSessao.getPropriedade("_numero_os");
        FTPClient ftp = ConectaFtp.getFtp();
        // With no connection it answers false, and Desconecta is not reached.
        if (ftp == null) {
            return false;
        }
        try {
            if (ftp.changeWorkingDirectory(os)) {
                String[] nomes = ftp.listNames();
                // listNames can answer null, and then nothing is deleted.
                for (String nome : nomes != null ? nomes : new String[0]) {
                    ftp.deleteFile(nome);
                }
                ftp.changeToParentDirectory();
                ftp.removeDirectory(os);
            }
            // Success is read back from the server: the folder can no longer be entered. A folder
            // that never existed also answers true.
            return !ftp.changeWorkingDirectory(os);
        } catch (IOException e) {
            BugsnagManager.notify(e);
            return false;
        } finally {
            // This disconnects on every path once connected, the IOException one included.
            ConectaFtp.Desconecta();
        }
    }
}

/*
 * Opens a logged-in FTP session from the ConfigSessao connection properties and keeps the latest
 * client in a static field so Desconecta can close it. getFtp returns null when the port is not a
 * number, the server rejects the connection or the login, or an I/O error occurs; in the last
 * three cases it closes the client first. Each call replaces the stored client, so Desconecta
 * closes only the most recent one.
 */
package br.com.norlavik.util;

import br.com.norlavik.model.ConfigSessao;

import java.io.IOException;
import java.time.Duration;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConectaFtp {

    private static FTPClient ftp = null;
    public static String path;
    private final static Logger LOGGER = LoggerFactory.getLogger(ConectaFtp.class.getName());

    public static FTPClient getFtp() {
        var usuario = ConfigSessao.getPropriedade("userftp");
        var senha = ConfigSessao.getPropriedade("pwdftp");
        var endereco = ConfigSessao.getPropriedade("ip");
        var port = ConfigSessao.getPropriedade("portaftp");
        int porta;
        try {
            porta = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            return null;
        }

        ftp = new FTPClient();
        try {
            ftp.connect(endereco, porta);
            showServerReply(ftp);
            var replyCode = ftp.getReplyCode();
            if (!FTPReply.isPositiveCompletion(replyCode)) {
                Desconecta();
                return null;
            }
            if (!ftp.login(usuario, senha)) {
                Desconecta();
                return null;
            }
            // Keep-alive messages are sent on the control connection every 100 seconds while a
            // file transfer runs.
            ftp.setControlKeepAliveTimeout(Duration.ofSeconds(100));
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            ftp.enterLocalPassiveMode();
            return ftp;
        } catch (IOException e) {
            Desconecta();
            return null;
        }
    }

    private static void showServerReply(FTPClient ftpClient) {
        String[] replies = ftpClient.getReplyStrings();
        if (replies != null && replies.length > 0) {
            for (String reply : replies) {
            }
        }
    }

    public static String getPath() {
        return path;
    }

    public static void Desconecta() {
        if (ftp != null && ftp.isConnected()) {
            try {
                ftp.logout();
                ftp.disconnect();
            } catch (IOException ex) {
                /*Ignora*/
                try {
                    ftp.disconnect();
                } catch (IOException io) {
                    /*Ignora*/
                }
            }
        }
    }
}

/*
 * Uploads one local file to an FTP server as a Callable task, updating the progress bar of
 * thumbnail n in the MainPhoto panel and the overall upload bar. call connects through conectaFtp,
 * which opens a new client, logs in and enters the destination folder. It then compares the remote
 * file size with the local one and sends the file only when the remote copy is smaller. Whatever
 * happens, it lists the remote file again to decide the final status, closes the session and
 * advances the overall bar. The returned string is the index, a semicolon and the file name,
 * followed by an error or completion marker.
 */
package br.com.norlavik.service;

import br.com.norlavik.infra.BugsnagManager;
import br.com.norlavik.mainApps.MainPhoto;
import br.com.norlavik.model.ConfigSessao;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamAdapter;
import org.apache.commons.net.io.Util;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadFTP implements Callable<String> {

    private static final Logger LOGGER = LoggerFactory.getLogger(UploadFTP.class);

    private final File novo;
    private final MainPhoto pk;
    private FTPClient ftp;
    private final int n;
    /**
     * Holds the task's result; call first sets it to the bare file name, and in the sending branch
     * the finally block always replaces it.
     */
    String retorna;
    private final String destino;
    private final int totalArquivos;
    boolean enviar;
    private final File origem;

    public UploadFTP(File formatado, MainPhoto mainPhoto, int indice, String destination, int totalArquivos, boolean envia) {
        novo = formatado;
        pk = mainPhoto;
        n = indice;
        destino = destination;
        this.totalArquivos = totalArquivos;
        enviar = envia;
        // origem refers to the same File as novo; novo drives the transfer and size checks, while
        // origem only supplies the name in result strings.
        origem = formatado;
    }

    @Override
    public String call() {
        retorna = novo.getName();
        if (enviar) {
            boolean erro = false;
            // Retries until the FTP connection succeeds
            while (!conectaFtp()) {
            }
            // The local size in bytes is both the thumbnail's progress maximum and the size the
            // remote file must reach to count as sent.
            int sizeo = (int) novo.length();
            int sized = 0;
            String arqdestino = null;
            // Set before the try, so even a failed upload shows its bar on the local size scale.
            pk.painelThumbPedido.getThumbPedido()[n].setProgressMax(sizeo);
            try {
                // Absolute remote path built from the folder that conectaFtp entered; it is used
                // only for listing, while the upload itself uses the bare name relative to that
                // folder.
                arqdestino = this.ftp.printWorkingDirectory() + "/" + this.novo.getName();
                InputStream arqorigem = new FileInputStream(this.novo);
                FTPFile[] filea = ftp.listFiles(arqdestino);
                // An empty listing means the file is not on the server yet, so sized stays 0 and
                // the upload runs.
                if (filea.length > 0) {
                    sized = (int) filea[0].getSize();
                }
                // A remote copy at least as large as the local file counts as already sent: local
                // 5000 bytes and remote 5000 skips the transfer, while remote 3000 sends the whole
                // file again from its first byte.
                if (sized < sizeo) {
                    InputStream stO = new BufferedInputStream(arqorigem, 1024);
                    OutputStream stD = this.ftp.storeFileStream(this.novo.getName());
                    // Copies in 8192-byte chunks; a stream size of -1 marks the total as unknown,
                    // and the listener receives the running byte total, which moves this
                    // thumbnail's bar toward sizeo.
                    Util.copyStream(stO, stD, 8192, -1,
                            new CopyStreamAdapter() {
                        @Override
                        public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
                            pk.painelThumbPedido.getThumbPedido()[n].setProgressValue((int) totalBytesTransferred);
                        }
                    });
                    arqorigem.close();
                    stO.close();
                    // The data stream must be closed before completePendingCommand, which reads
                    // the server's final reply for the transfer; the status set below is
                    // provisional because the finally block decides it again.
                    stD.close();
                    if (!ftp.completePendingCommand()) {
                        this.pk.painelThumbPedido.getThumbPedido()[n].setProgressAcao("Erro ....... ");
                        erro = true;
                        this.retorna = this.n + ";" + this.origem.getName() + "erro";
                    } else {
                        this.pk.painelThumbPedido.getThumbPedido()[n].setProgressAcao("Enviado");
                        this.retorna = this.n + ";" + this.origem.getName() + "  Upload complete.";
                    }
                } else {
                    arqorigem.close();
                    this.pk.painelThumbPedido.getThumbPedido()[n].setProgressMax(sizeo);
                    this.pk.painelThumbPedido.getThumbPedido()[this.n].setProgressValue(sizeo);
                    this.pk.painelThumbPedido.getThumbPedido()[this.n].setProgressAcao("Enviado");
                    this.retorna = this.n + ";" + this.origem.getName() + "  Upload complete.";
                }
            } catch (IOException ex) {
                BugsnagManager.notify(ex);
                pk.painelThumbPedido.getThumbPedido()[n].setProgressValue(0);
                erro = true;
                this.retorna = this.n + ";" + this.origem.getName() + "erro";
            } catch (Exception ex) {
                BugsnagManager.notify(ex);
                pk.painelThumbPedido.getThumbPedido()[n].setProgressValue(0);
                erro = true;
                this.retorna = this.n + ";" + this.origem.getName() + "erro";
            } finally {
                try {
                    // Lists the remote file again so the final status rests on the size held by
                    // the server. This outcome replaces whatever the try block set: a transfer
                    // reported as complete but leaving 4000 of 5000 bytes still ends as an error.
                    FTPFile[] fileb = ftp.listFiles(arqdestino);
                    if (fileb.length > 0) {
                        sized = (int) fileb[0].getSize();
                    } else {
                        sized = 0;
                    }
                    if (sized != sizeo || erro == true) {
                        this.pk.painelThumbPedido.getThumbPedido()[n].setProgressAcao("Erro");
                        this.retorna = this.n + ";" + this.origem.getName() + "erro";
                    } else {
                        this.pk.painelThumbPedido.getThumbPedido()[n].setProgressAcao("Enviado");
                        this.retorna = this.n + ";" + this.origem.getName() + "  Upload complete.";
                    }
                } catch (IOException ex) {
                    BugsnagManager.notify(ex);
                    this.retorna = this.n + ";" + this.origem.getName() + "erro";
                }
                // The session ends after the listing, whatever its outcome.
                if (ftp.isConnected()) {
                    try {
                        ftp.logout();
                        ftp.disconnect();
                    } catch (IOException io) {
                        BugsnagManager.notify(io);
                    }
                }
                // Overall progress assumes files finish in index order. For example, n=2 and totalArquivos=10
                // gives (3*100)/10 = 30%. totalArquivos must not be zero.
                pk.setProgressValueBarUpload((int) (((float) ((n + 1) * 100) / totalArquivos)));
            }
        } else {
            // With enviar false nothing is transferred, yet the file is reported as complete so
            // the overall bar still advances.
            this.retorna = this.n + ";" + this.origem.getName() + "  Upload complete.";
            pk.setProgressValueBarUpload((int) (((float) ((n + 1) * 100) / totalArquivos)));
        }
        return this.retorna;
    }

    /**
     * Creates a new client each time it is called. mkd is expected to fail harmlessly when the
     * folder already exists, and its result is ignored. It returns true only when the login is
     * accepted and the folder destino is entered; otherwise the client is closed.
     */
    public boolean conectaFtp() {
        String port = ConfigSessao.getPropriedade("portaftp");
        // A non-numeric port property throws NumberFormatException, which is outside this try and
        // outside the try in call, so it leaves call.
        int porta = Integer.parseInt(port);
        String uftp = ConfigSessao.getPropriedade("userftp");
        String sftp = ConfigSessao.getPropriedade("pwdftp");
        String endereco = ConfigSessao.getPropriedade("ip");
        boolean conectado;
        try {
            ftp = new FTPClient();
            ftp.connect(endereco, porta);
            // Passive mode is set right after connecting, so the data connections used by
            // listFiles and storeFileStream are opened by the client.
            ftp.enterLocalPassiveMode();
            int reply = ftp.getReplyCode();
            if (FTPReply.isPositiveCompletion(reply) && ftp.login(uftp, sftp)) {
                ftp.mkd(this.destino);
                conectado = ftp.changeWorkingDirectory(destino);
                // Keep-alive messages are sent on the control connection every 2.5 seconds while a
                // file transfer runs.
                ftp.setControlKeepAliveTimeout(Duration.ofMillis(2500));
                ftp.setFileType(FTP.BINARY_FILE_TYPE);
            } else {
                conectado = false;
            }
            // Covers both a rejected login and a failed change of folder, so the retry loop in
            // call starts each attempt from a closed client.
            if (!conectado) {
                ftp.logout();
                ftp.disconnect();
            }
        } catch (IOException ex) {
            BugsnagManager.notify(ex);
            conectado = false;
            // A failure during connect, login or setup lands here; only disconnect is attempted,
            // since a session may not have been opened.
            try {
                ftp.disconnect();
            } catch (IOException io) {
                BugsnagManager.notify(io);
            }
        }

        return conectado;
    }

}

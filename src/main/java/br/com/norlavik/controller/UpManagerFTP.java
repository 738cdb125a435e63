/*
 * Uploads the image files of one order to an FTP server, then sends the order's description files.
 * The worker thread first reads the name and size of each file already in the order's remote
 * folder. For each local file it then derives a new name from that file's line in the order
 * config, formats or copies the image under that name, and hands it to an upload task on a pool of
 * three threads, with a flag telling whether the remote copy is missing or differs in size. It
 * then reads the task results in file order, lists failures in a dialog, deletes mismatched remote
 * files and uploads the order files up to three times. renomearAquivo fills the instance fields
 * that formata then reads, so the two must run in that order for the same file.
 */
package br.com.norlavik.controller;

import br.com.norlavik.beans.AvisoConexao;
import br.com.norlavik.infra.BugsnagManager;
import br.com.norlavik.mainApps.MainPhoto;
import br.com.norlavik.model.ConfigSessao;
import br.com.norlavik.service.UploadFTP;
import br.com.norlavik.util.ConectaFtp;
import br.com.norlavik.util.ImageProcessor;
import br.com.norlavik.util.Propertie;
import br.com.norlavik.util.StringUtils;
import br.com.norlavik.util.Utils;
import br.com.norlavik.view.PainelThumbsPedido;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javax.swing.Icon;
import javax.swing.JOptionPane;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The static maps are shared by all instances and are reset at the start of each run.
 */
public class UpManagerFTP extends Thread {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpManagerFTP.class);
    /**
     * Polled in 500 ms sleeps by the loops in run; volatile so that a value set by setPaused from
     * another thread is seen here.
     */
    volatile boolean pausa = false;
    /**
     * Maps each remote file name to its size as text, read from the order folder before any upload
     * starts.
     */
    private static Map<String, String> recebidos;
    /**
     * Maps each file name handled in this run to its local length; after the uploads, remote files
     * whose size text does not match an entry here are deleted.
     */
    private static Map<String, String> enviados;
    private FTPClient ftp;
    private String url;
    private final File[] files;
    /**
     * Index of the file being prepared; formata reads it to find the thumbnail to update.
     */
    private int indiceAtual;
    private final MainPhoto mainPhoto;
    private final String destino;
    String pathos;
    private final Propertie properties;
    private String prefixoPedido;
    private String tipoImagem;
    private String papel;
    private String borda;
    private String margem;
    /**
     * Fields of the current file's config line, split on semicolons; set by renomearAquivo and
     * read by formata.
     */
    private String[] campos;
    /**
     * Whether the current image goes through ImageProcessor; it starts true for each file and the
     * service switch in renomearAquivo may clear it.
     */
    private boolean formatar;
    public final AvisoConexao alerta;

    /**
     * The constructor only stores references and reads PATH_OS; all FTP and file work happens in
     * run.
     */
    public UpManagerFTP(File[] arquivos, MainPhoto mainPhoto, String osfull, PainelThumbsPedido painelThumbPedido) {
        files = arquivos;
        this.mainPhoto = mainPhoto;
        destino = osfull;
        properties = new Propertie();
        alerta = new AvisoConexao();
        pathos = ConfigSessao.getPropriedade("PATH_OS");

    }

    @Override
    public void run() {
        String osfull = ConfigSessao.getPropriedade("_numero_os");
        //verifica se o pedido n pode ser enviado
        if (!StatusPedidoHttp.statusPedido(mainPhoto, "e", "0")) {
            mainPhoto.fechaErro(2);
            return;
        }

        recebidos = new HashMap<String, String>();
        enviados = new HashMap<String, String>();
        alerta.avisoConexao(1, 0);
        alerta.setVisible();
        alerta.setTexto("Aguarde ... Conectando ao servidor FTP.");
        ftp = ConectaFtp.getFtp();
        try {
            // entra no diretório do pedido no servidor FTP
            ftp.changeWorkingDirectory(ftp.printWorkingDirectory() + "/" + osfull);
            for (FTPFile recebido : ftp.listFiles()) {
                recebidos.put(recebido.getName(), String.valueOf(recebido.getSize()));
            }
            ConectaFtp.Desconecta();
            alerta.fecha();
        } catch (IOException ex) {
            BugsnagManager.notify(ex);
        }
        int qfiles = this.files.length;

        // At most three uploads run at once, while the files are still prepared on this thread, so
        // uploads of earlier files overlap with the formatting of later ones.
        ExecutorService executor = Executors.newFixedThreadPool(3);
        FutureTask[] upTasks = new FutureTask[this.files.length];

        for (int i = 0; i < this.files.length; i++) {
            boolean control;
            boolean envia = false;

            indiceAtual = i;
            //verifica pausa
            while (getPausaUpload()) {
                try {
                    sleep(500);
                } catch (InterruptedException ex) {
                    // continua aguardando
                }
            }
            // url is always the order number given to the constructor.
            url = destino;
            //verificando se já existe um arquivo convertido para jpg(gráfica digital)
            File file = this.files[indiceAtual];
            //criar um novo file
            File novo = renomearAquivo(indiceAtual, file);

            // A renamed file with the same length as its source is reused as is; an output whose
            // length differs from the source is rebuilt on every run.
            if (novo.exists() && (novo.length() == file.length())) {
                control = false;
                // Blocks this thread until the thumbnail at this index is showing; a
                // NullPointerException from a panel or array entry not yet built is reported and
                // the loop tries again without pausing.
                while (control == false) {
                    try {
                        control = mainPhoto.painelThumbPedido.getThumbPedido()[indiceAtual].isShowing();
                    } catch (NullPointerException ne) {
                        BugsnagManager.notify(ne);
                    }
                }
            } else {
                control = false;
                while (control == false) {
                    try {
                        control = mainPhoto.painelThumbPedido.getThumbPedido()[indiceAtual].isShowing();
                    } catch (NullPointerException ne) {
                        BugsnagManager.notify(ne);
                    }
                }
                // formata returns false when no formatting applies, when the processor gives no
                // icon, or when it fails; in each of these cases the source is copied unchanged
                // under the new name.
                if (!formata(file, novo)) {
                    copiaImage(file.toString(), novo.toString());
                }
            }
            //verifica pausa
            while (getPausaUpload()) {
                try {
                    sleep(500);
                } catch (InterruptedException ex) {
                    // continua aguardando
                }
            }

            try {
                //verificar se o arquivo existe no cliente
                if (recebidos.get(novo.getName()) != null) {
                    // The remote size is parsed as an int, and a NumberFormatException is reported
                    // below. When the size equals the local length, the thumbnail progress is set
                    // to that size and the task is still created, with envia false.
                    int ta = Integer.parseInt(recebidos.get(novo.getName()));
                    if (ta != novo.length()) {
                        //enviar
                        envia = true;
                    } else {
                        mainPhoto.painelThumbPedido.getThumbPedido()[indiceAtual]
                                .setProgressValue(ta);
                    }
                } else {
                    envia = true;
                }
                // Recorded whether or not the file is sent, so a remote copy that already matched
                // is kept by the pruning step.
                enviados.put(novo.getName(), String.valueOf(novo.length()));
                Callable callable = new UploadFTP(
                        novo,
                        mainPhoto,
                        indiceAtual,
                        url, this.files.length, envia);
                // Each task is kept at its file index so that its result can be read back in the
                // same order below.
                upTasks[i] = new FutureTask(callable);
                executor.execute(upTasks[i]);
            } catch (NumberFormatException ex) {
                BugsnagManager.notify(ex);
            }
        }//end of for
        // No more tasks: the pool's threads end once the submitted uploads are done.
        executor.shutdown();

        alerta.avisoConexao(1, qfiles);
        alerta.setValor(1);
        int os_length = osfull.length();
        StringBuilder lista = new StringBuilder();

        for (int i = 0; i < qfiles; i++) {
            //verifica pausa
            while (getPausaUpload()) {
                try {
                    sleep(500);
                } catch (InterruptedException ex) {
                    // continua aguardando
                }
            }

            try {
                // get blocks until that file's upload ends, so results are read in file order even
                // though uploads may finish in any order; an exception thrown by the task arrives
                // as ExecutionException.
                String result = (String) upTasks[i].get();
                // The result is semicolon separated, and field 1 holds the file path. The name
                // shown to the user is cut from a fixed offset past the last occurrence of the
                // order number up to the "[P" that starts the product prefix. Only results
                // containing "complete" count as verified.
                String retorna[] = result.split(";");
                String nome = retorna[1].substring(retorna[1].lastIndexOf(osfull) + os_length + 3, retorna[1].indexOf("[P"));
                if (result.contains("complete")) {
                    mainPhoto.painelThumbPedido.getThumbPedido()[i].setProgressAcao("Verificado");
                } else {
                    lista.append(nome).append("\n");
                }
            } catch (InterruptedException | ExecutionException ex) {
                BugsnagManager.notify(ex);
            }

        }
        alerta.fecha();
        if (lista.length() > 0) {
            String errohtml = "Houve erro ao enviar o(s) arquivo(os) listado(os)!\n\n"
                    + "Clique em retornar a seleção e tente enviar novamente ou\n"
                    + "desmarque o arquivo e tente enviá-lo separadamente.\n\n"
                    + lista.toString();

            // A single dialog lists every failed file, one per line, after all the tasks have been
            // read.
            JOptionPane.showMessageDialog(null, errohtml, "Erro ao enviar", JOptionPane.ERROR_MESSAGE);
        }
        int x = 0;
        //verificar arquivos em excesso remover
        for (x = 0; x < 3; x++) {
            ftp = ConectaFtp.getFtp();
            if (ftp.isConnected() && ftp.isAvailable() && (ftp != null)) {
                break;
            } else {
                ConectaFtp.Desconecta();
            }
        }

        try {
            // entra no diretório do pedido no servidor FTP
            ftp.changeWorkingDirectory(ftp.printWorkingDirectory() + "/" + osfull);
            FTPFile remotos[] = ftp.listFiles();
            String sizeRemoto;
            String nomeRemoto;
            String sizelocal;

            // A remote file missing from enviados compares against null and is deleted, as is one
            // whose size differs from this run's local length. Names containing .txt or .cfg are
            // always kept.
            for (FTPFile remoto : remotos) {
                nomeRemoto = remoto.getName();
                sizeRemoto = String.valueOf(remoto.getSize());
                sizelocal = enviados.get(nomeRemoto);
                if (!sizeRemoto.equals(sizelocal)) {
                    if (!nomeRemoto.contains(".txt") && !nomeRemoto.contains(".cfg")) {
                        ftp.deleteFile(nomeRemoto);
                    }
                }
            }
            ConectaFtp.Desconecta();

        } catch (IOException ex) {
            BugsnagManager.notify(ex);

        }
        // The order files are sent up to three times. The session property "enviado" keeps the
        // last outcome and decides between marking the upload task complete and error code 8.
        for (x = 0; x < 3; x++) {
            if (enviaPedido()) {
                ConfigSessao.setPropriedade("enviado", "true");
                break;
            } else {
                ConfigSessao.setPropriedade("enviado", "false");
            }
        }
        if (ConfigSessao.getPropriedade("enviado").equals("true")) {
            mainPhoto.setTaskComplete("upload", true);
        } else {
            mainPhoto.fechaErro(8);
        }
    }

    //renomeando arquivo
    public File renomearAquivo(int indice, File file) {

        // Reset for every file; only the service switch below may clear it.
        formatar = true;

        String novo_nome;

        // The global config decides the renaming: the services encad and gf keep the converted
        // name as it is, while every other service also gets it renamed to JPG.
        properties.setFilename(ConfigSessao.getPropriedade("CONFIG"));

        String nome = file.getName();

        // renomeia para formato jpg
        if (properties.getVariavel("SERVICO").equals("encad")
                || properties.getVariavel("SERVICO").equals("gf")) {
            novo_nome = StringUtils.converte(nome, indice);
        } else {
            novo_nome = StringUtils.converte(nome, indice);
            novo_nome = Utils.renomeiaParaJPG(novo_nome);
        }

        // The same Propertie object is then pointed at the order's own file, where each source
        // image name maps to one semicolon-separated line.
        properties.setFilename(pathos + destino);

        String arq1 = properties.getVariavel2(nome);
        // campos do arquivo separados por ;
        campos = arq1.split(";");

        // Field 1 is padded to three digits: "7" gives "P007-", "12" gives "P012-", and "123" or
        // anything longer keeps its digits, as in "P123-".
        switch (campos[1].length()) {
            case 1:
                prefixoPedido = "P00".concat(campos[1]).concat("-");
                break;
            case 2:
                prefixoPedido = "P0".concat(campos[1]).concat("-");
                break;
            default:
                prefixoPedido = "P".concat(campos[1]).concat("-");
                break;
        }

        // Field 3 maps to one letter: "Original" to O, "P&B" to P, and any other value to S.
        switch (campos[3]) {
            case "Original":
                tipoImagem = "O";
                break;
            case "P&B":
                tipoImagem = "P";
                break;
            default:
                tipoImagem = "S";
                break;
        }

        papel = campos[4];

        // Field 14 equal to "s" marks the image as cropped. Together with the margin it decides
        // whether a small borderless print gets formatted: a cropped one without margin is not.
        boolean crop = campos[14].equals("s");

        // Margin and border become S or N flags; only the exact texts "Sem margem" and "Sem borda"
        // give N.
        if (campos[5].equals("Sem margem")) {
            margem = "N";
        } else {
            margem = "S";
        }

        if (campos[7].equals("Sem borda")) {
            borda = "N";
        } else {
            borda = "S";
        }

        String atualt;
        // INICIA VERIFICAÇÃO SE EXCLUI O SINAL DE (ENCADERNAÇÃO STD: 20x28(2,5x30))
        if (campos[2].contains("(")) {
            atualt = campos[2].substring(campos[2].indexOf("(") + 1, campos[2].indexOf(")"));
        } else {
            atualt = campos[2];
        }

        // Field 13 is the service type. gf, prod, fd and encad never format, and prod and fd also
        // force margin and border to N. A value not listed here leaves formatar true.
        switch (campos[13].trim()) {
            case "gf":
                formatar = false;
                break;

            case "prod":
                formatar = false;
                margem = "N";
                borda = "N";
                break;

            case "pers": {
                // The size is split on x after X is mapped to x, so "20X30" gives 20 and 30; both
                // must be at most 30.5 for the small-print rule. With a border, pers keeps
                // formatar true.
                String tp[] = atualt.replace("X", "x").split("x");

                if (borda.equals("N")) {
                    // Example: 20x30 with no border and margin S is formatted. 40x50 with no
                    // border is not, and margem becomes its flag followed by field 6, plus field 9
                    // when field 8 ends with "Com filete".
                    if (Double.parseDouble(tp[0]) <= 30.5 && Double.parseDouble(tp[1]) <= 30.5) {
                        formatar = false;
                        if (crop != true && margem.equals("N")) {
                            formatar = true;
                        }
                        if (margem.equals("S")) {
                            formatar = true;
                        }
                    } else {
                        formatar = false;
                        margem = margem + campos[6];
                        if (campos[8].endsWith("Com filete")) {
                            margem = margem + campos[9];
                        }
                    }
                }
            }
            break;

            case "fd":
                margem = "N";
                borda = "N";
                formatar = false;
                break;

            // Same rules as pers, except that an image with a border is never formatted.
            case "rev": {
                String tr[] = atualt.replace("X", "x").split("x");

                if (borda.equals("N")) {
                    if (Double.parseDouble(tr[0]) <= 30.5 && Double.parseDouble(tr[1]) <= 30.5) {
                        formatar = false;
                        if (crop != true && margem.equals("N")) {
                            formatar = true;
                        }
                        if (margem.equals("S")) {
                            formatar = true;
                        }
                    } else {
                        formatar = false;
                        margem = margem + campos[6];
                        if (campos[8].endsWith("Com filete")) {
                            margem = margem + campos[9];
                        }
                    }
                } else {//com borda
                    formatar = false;
                }
            }
            break;
            case "encad":
                formatar = false;
                break;
        }

        // Example: with folder D, order 123, converted name n, product "7", size 20x30, Original,
        // paper F, margin S and no border, the path is D123_n[P007-20x30OFSN.
        String newfile = pathos + destino
                + "_" + novo_nome + "["
                + prefixoPedido
                + atualt + tipoImagem + papel + margem + borda;
        //acrescentar informaçoes Pré-Acabamento (FDS5051R;FMG5050T) index 15 e 16 
        if (!campos[15].isEmpty() && !campos[16].isEmpty()) {
            newfile = newfile + campos[15] + campos[16];
        }

        //renomeio arquivo
        return new File(newfile);
    }

    /**
     * Depends on campos, formatar and indiceAtual as renomearAquivo left them for the same file.
     */
    public boolean formata(File original, File novo) {
        boolean isformatado = false;
        mainPhoto.painelThumbPedido.getThumbPedido()[indiceAtual]
                .setProgressAcao("preparando");
        if (formatar) {
            ImageProcessor imageProcessor = new ImageProcessor();

            try {
                // Writes the processed image to novo and returns an icon for the thumbnail; fields
                // 2, 3 and 5 to 10 of the config line drive the processing.
                Icon icon = imageProcessor.processCropFormat(
                        original.toString(),
                        campos[2],
                        campos[3],
                        campos[5],
                        campos[6],
                        campos[7],
                        campos[8],
                        campos[9],
                        campos[10],
                        novo
                );
                if (icon != null) {
                    mainPhoto.painelThumbPedido.getThumbPedido()[indiceAtual]
                            .setIcon(icon);
                    mainPhoto.painelThumbPedido.getThumbPedido()[indiceAtual]
                            .setProgressAcao("pronto para enviar ...");
                    isformatado = true;
                } else {
                    // A null icon returns false, so run copies the source unchanged.
                    return false;
                }
            } catch (Exception ex) {
                BugsnagManager.notify(ex);
                mainPhoto.painelThumbPedido.getThumbPedido()[indiceAtual]
                        .setProgressAcao("Erro!");

            }
        }
        return isformatado;

    }

    /**
     * Called from another thread to pause or resume; while it is true, run waits in 500 ms sleeps
     * and ignores interrupts.
     */
    public void setPaused(boolean setpause) {
        this.pausa = setpause;
    }

    public boolean getPausaUpload() {
        return this.pausa;
    }

    /**
     * Uploads the order text file into the order folder, then Envelope and encadernacao.cfg when
     * they exist locally. Each upload is checked by comparing the remote size with the local
     * length.
     */
    public boolean enviaPedido() {
        int x;
        // Each flag starts true, so an optional file that is missing locally does not fail the
        // send.
        boolean retornap = true;
        boolean retornav = true;
        boolean retornae = true;

        boolean retorna = false;

        for (x = 0; x < 3; x++) {
            ftp = ConectaFtp.getFtp();
            if (ftp.isConnected() && ftp.isAvailable() && (ftp != null)) {
                break;
            } else {
                ConectaFtp.Desconecta();
            }
        }

        try {
            ftp.changeWorkingDirectory(destino);
            ftp.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
            ftp.setFileType(FTP.ASCII_FILE_TYPE);

            // The local order file is named after the order itself, inside the order folder under
            // pv.user.home, and is stored remotely as the order number plus .txt.
            String origemp = ConfigSessao.getPropriedade("pv.user.home") + destino + File.separator + destino;
            String arqdestino = destino + ".txt";
            long sizeo = new File(origemp).length();
            boolean f;
            FileInputStream inputPedido = new FileInputStream(origemp);

            // A refused store fails the file; an accepted one still fails if the listing finds no
            // entry, or finds a size different from the local length.
            if (!(f = ftp.storeFile(arqdestino, inputPedido))) {
                retornap = f;
            } else {
                FTPFile[] filea = ftp.listFiles(arqdestino);
                if (filea.length > 0) {
                    if (filea[0].getSize() != sizeo) {
                        retornap = false;
                    }
                } else {
                    retornap = false;
                }
            }
            inputPedido.close();

            origemp = ConfigSessao.getPropriedade("pv.user.home") + destino + File.separator + "Envelope";
            arqdestino = "Envelope";
            File fileenv = new File(origemp);
            if (fileenv.exists()) {
                sizeo = fileenv.length();

                FileInputStream inputEnvelope = new FileInputStream(origemp);

                if (!(f = ftp.storeFile(arqdestino, inputEnvelope))) {
                    retornav = f;
                } else {
                    FTPFile[] filea = ftp.listFiles("Envelope");
                    if (filea.length > 0) {
                        if (filea[0].getSize() != sizeo) {
                            retornav = false;
                        }
                    } else {
                        retornav = false;
                    }

                }
                inputEnvelope.close();
            }

            origemp = ConfigSessao.getPropriedade("pv.user.home") + destino + File.separator + "encadernacao.cfg";
            arqdestino = "encadernacao.cfg";

            File fileencad = new File(origemp);
            if (fileencad.exists()) {
                sizeo = fileencad.length();

                FileInputStream inputEncadernacao = new FileInputStream(origemp);

                if (!(f = ftp.storeFile(arqdestino, inputEncadernacao))) {
                    retornae = f;
                } else {
                    FTPFile[] filea = ftp.listFiles(arqdestino);
                    if (filea.length > 0) {
                        if (filea[0].getSize() != sizeo) {
                            retornae = false;
                        }
                    } else {
                        retornae = false;
                    }

                }
                inputEncadernacao.close();
            }
        } catch (IOException ex) {
            BugsnagManager.notify(ex);
            retornap = false;
        }

        ConectaFtp.Desconecta();
        // The order counts as sent only when all three files passed their checks. An IOException
        // counts as a failed send.
        if (retornap && retornav && retornae) {
            retorna = true;
        }
        return retorna;
    }

    /**
     * Copies the source over any existing file at the target; on IOException it reports the error
     * and returns false.
     */
    public boolean copiaImage(String iname, String outname) {
        Path pathI = Paths.get(iname);
        Path pathO = Paths.get(outname);
        try {
            Files.copy(pathI, pathO, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            BugsnagManager.notify(e);
            return false;
        }
        return true;
    }
}

/*
 * Uploads a set of order images to an Amazon S3 bucket from a background thread, then the order's
 * control files. run checks the order status over HTTP, lists what the bucket already holds under
 * the order prefix, and for each input file builds a coded target name, formats or copies the
 * image to that name and queues an upload task on a two-thread pool. Results are gathered in file
 * order, remote objects whose size differs from what was sent are deleted, and the order and .cfg
 * files follow only if every image verified. renomearAquivo must run before formata for the same
 * file, since it sets the per-item fields formata reads, and paused lets another thread hold the
 * loops at fixed checkpoints.
 */
package br.com.norlavik.controller;

import br.com.norlavik.beans.AvisoConexao;
import br.com.norlavik.infra.BugsnagManager;
import br.com.norlavik.mainApps.MainPhoto;
import br.com.norlavik.model.ConfigSessao;
import br.com.norlavik.service.UploadS3;
import br.com.norlavik.util.ImageProcessor;
import br.com.norlavik.util.Propertie;
import br.com.norlavik.util.S3ClientFactory;
import br.com.norlavik.util.StringUtils;
import br.com.norlavik.util.Utils;
import br.com.norlavik.view.PainelThumbsPedido;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.ObjectIdentifier;
import software.amazon.awssdk.services.s3.model.S3Exception;

public class UpManagerS3 extends Thread {

    private static final Logger LOGGER =
            LoggerFactory.getLogger(UpManagerS3.class.getName());

    /**
     * Input images in the order they are processed; position i here is also the thumbnail index
     * and the result slot used in run.
     */
    private final File[] files;
    private final MainPhoto mainPhoto;
    /**
     * Order folder name from the constructor, used to build local paths; S3 prefixes instead use
     * the session value "_numero_os" read in run.
     */
    private final String destino;
    private final String pathos;
    private final Propertie properties;
    private final CancelaObjS3 cancelaObjS3;
    private final PainelThumbsPedido painelThumbsPedido;

    /**
     * Set at the start of run and read by the listing requests and by every error report's
     * metadata.
     */
    private String bucketName;
    /**
     * Index of the file currently being prepared; formata uses it to pick the thumbnail to update.
     */
    private int index;
    /**
     * Volatile so a pause set from another thread is seen by the polling loop in waitIfPaused.
     */
    private volatile boolean paused = false;

    /**
     * Remote key to object size as a decimal string, filled by listObjectsFromS3 and read by
     * shouldUpload.
     */
    private final Map<String, String> recebidos = new HashMap<>();
    /**
     * Renamed local file name to local size as a decimal string, recorded before each upload and
     * compared against the bucket in cleanUpInconsistentObjects.
     */
    private final Map<String, String> enviados = new HashMap<>();

    /**
     * Per-item codes overwritten by each renomearAquivo call; they always describe the most
     * recently renamed file.
     */
    private String prefixoPedido;
    private String tipoImagem;
    private String papel;
    private String borda;
    private String margem;
    private String[] dadosArquivo;
    /**
     * Whether the current item is reformatted locally before upload; starts true in renomearAquivo
     * and is cleared by the service rules there.
     */
    private boolean formatar;
    public AvisoConexao alerta;

    public UpManagerS3(
            File[] files,
            MainPhoto mainPhoto,
            String osfull,
            PainelThumbsPedido painelThumbsPedido) {
        this.files = files;
        this.mainPhoto = mainPhoto;
        this.destino = osfull;
        this.pathos = ConfigSessao.getPropriedade("PATH_OS");
        this.properties = new Propertie();
        this.cancelaObjS3 = new CancelaObjS3();
        this.painelThumbsPedido = painelThumbsPedido;
        this.alerta = new AvisoConexao();
    }

    @Override
    public void run() {

        // Reset first so that any early return or exception leaves the session marked as not sent.
        ConfigSessao.setPropriedade("enviado", "false");
        bucketName = ConfigSessao.getPropriedade("bucketName");
        String osfull = ConfigSessao.getPropriedade("_numero_os");

        // Verifica status do pedido
        if (!StatusPedidoHttp.statusPedido(mainPhoto, "e", "0")) {
            // The order status check failed, so nothing is uploaded and the main window closes
            // with error code 2.
            mainPhoto.fechaErro(2);
            return;
        }

        // The client is closed when this block ends, including on the error paths below, so
        // enviaPedidoAws runs inside it.
        try (S3Client s3Client = S3ClientFactory.createS3Client()) {
            // Lista objetos já existentes no bucket para o pedido
            alerta.avisoConexao(1, 0);
            alerta.setVisible();
            alerta.setTexto("Aguarde ... Conectando ao Amazon S3.");
            listObjectsFromS3(s3Client, osfull);
            alerta.fecha();
            // Two uploads run at once; preparation of the next file continues on this thread while
            // earlier uploads are in flight.
            ExecutorService executor = Executors.newFixedThreadPool(2);
            // Tasks are stored by file position so results can be collected in the same order as
            // files and thumbnails.
            FutureTask<String>[] upTasks = new FutureTask[files.length];
            StringBuilder errorList = new StringBuilder();
            Consumer<Integer> progressCallback = progress -> mainPhoto.setProgressValueBarUpload(progress);

            progressCallback.accept(0);

            for (int i = 0; i < files.length; i++) {
                waitIfPaused();
                index = i;
                File originalFile = files[index];
                // Renaming also loads this item's record and codes into the fields that
                // prepareFile and formata read next.
                File renamedFile = renomearAquivo(index, originalFile);
                waitForThumbRender(index);
                // The target is rebuilt when missing, under 1000 bytes or of a different size than
                // the original; a target left by an earlier run with matching size is reused as
                // is.
                if (!renamedFile.exists()
                        || renamedFile.length() < 1000
                        || renamedFile.length() != originalFile.length()) {
                    prepareFile(originalFile, renamedFile);
                }
                // Compara com a listagem do bucket para decidir se envia
                boolean envia = shouldUpload(osfull, renamedFile);
                // Recorded whether or not this file is sent, so the cleanup pass can check every
                // target name of this run.
                enviados.put(renamedFile.getName(), String.valueOf(renamedFile.length()));
                Callable<String> callable = new UploadS3(renamedFile, painelThumbsPedido, index, envia, progressCallback);
                upTasks[i] = new FutureTask<>(callable);
                executor.execute(upTasks[i]);
            }
            // No more tasks: the pool's threads end once the submitted uploads are done.
            executor.shutdown();

            // The second wait phase starts here; the alert is switched to count the files whose
            // results are collected below.
            alerta.avisoConexao(1, files.length);
            alerta.setValor(1);

            boolean allUploadsSuccessful = true;
            for (int i = 0; i < files.length; i++) {
                waitIfPaused();
                try {
                    // Blocks until this file's upload ends; later tasks may already be done, but
                    // errors are still reported in file order.
                    String result = upTasks[i].get();
                    String[] parts = result.split(";", -1);
                    // The display name is the text between the order number plus one separator and
                    // "[P". For osfull "1234" and a second field ending
                    // "1234_foto.jpg[P007-10x15OLNN", nome is "foto.jpg". A result without a
                    // second field or without "[P" throws here, outside the inner catch, and ends
                    // in the general handler.
                    String nome = parts[1].substring(
                            parts[1].lastIndexOf(osfull) + osfull.length() + 1,
                            parts[1].indexOf("[P")
                    );
                    if (result.contains("Upload complete.")) {
                        painelThumbsPedido.getThumbPedido()[i].setProgressAcao("Verificado");
                    } else {
                        allUploadsSuccessful = false;
                        errorList.append(nome).append(" (falha na verificação)\n");
                    }
                } catch (InterruptedException | ExecutionException e) {
                    // Copied into an effectively final local so the error-report lambda can
                    // capture it.
                    int currentIndex = i;
                    allUploadsSuccessful = false;
                    BugsnagManager.notify(e, cb -> {
                        cb.addToTab("S3", "bucket", bucketName);
                        cb.addToTab("S3", "numeroOs", osfull);
                        cb.addToTab("S3", "fileIndex", String.valueOf(currentIndex));
                    });
                    // The original file name is listed because no result text exists to parse.
                    errorList.append(files[currentIndex].getName())
                            .append(" (interrupção ou exceção)\n");
                }
            }
            alerta.fecha();
            ConfigSessao.setPropriedade("enviado", allUploadsSuccessful ? "true" : "false");
            // Cleanup runs even after failures, so mismatched objects from this run are removed
            // before the user retries.
            cleanUpInconsistentObjects(s3Client, osfull);
            if (errorList.length() > 0) {
                showUploadError(errorList.toString());
            }
            if (allUploadsSuccessful) {
                // Envia os arquivos do pedido (.cfg e arquivo do pedido)
                boolean formsSent = enviaPedidoAws(s3Client);
                if (formsSent) {
                    mainPhoto.setTaskComplete("upload", true);
                } else {
                    mainPhoto.setTaskComplete("upload", false);
                }
            } else {
                mainPhoto.setTaskComplete("upload", false);
            }
        } catch (S3Exception e) {
            // Any S3 failure while listing, uploading or cleaning up closes the alert and ends
            // with error code 8, reported with the AWS error code.
            BugsnagManager.notify(e, cb -> {
                cb.addToTab("S3", "bucket", bucketName);
                cb.addToTab("S3", "numeroOs", osfull);
                cb.addToTab("S3", "errorCode", e.awsErrorDetails().errorCode());
            });
            alerta.fecha();
            mainPhoto.fechaErro(8);
        } catch (Exception e) {
            // Covers everything else thrown above, including parse errors from renomearAquivo and
            // malformed results, with the same error code 8.
            BugsnagManager.notify(e, cb -> {
                cb.addToTab("S3", "bucket", bucketName);
                cb.addToTab("S3", "numeroOs", osfull);
            });
            alerta.fecha();
            mainPhoto.fechaErro(8);
        }
    }

    /**
     * Pages through every key under the order prefix, up to 3000 per request, following the
     * continuation token until the response is no longer truncated. The first request has no
     * token; each later one repeats the same request with the token from the previous page.
     */
    private void listObjectsFromS3(S3Client s3Client, String osfull) {
        ListObjectsV2Request request = ListObjectsV2Request.builder()
                .bucket(bucketName)
                .maxKeys(3000)
                .prefix(osfull)
                .build();

        ListObjectsV2Response result;
        do {
            result = s3Client.listObjectsV2(request);
            result.contents().forEach(object -> {
                // Keys containing "[P" are left out of the map, so shouldUpload finds no remote
                // size for them.
                if (!object.key().contains("[P")) {
                    recebidos.put(object.key(), String.valueOf(object.size()));
                }
            });

            request = request.toBuilder()
                    .continuationToken(result.nextContinuationToken())
                    .build();
        } while (result.isTruncated());
    }

    /**
     * Returns true when no remote size is known for the key or it differs from the local length.
     * With a remote "2048" and a local length of 2048 the file is skipped; with "2047" it is sent
     * again.
     */
    private boolean shouldUpload(String osfull, File novo) {
        String key = osfull + "/" + novo.getName();
        String sizeRemote = recebidos.get(key);
        return sizeRemote == null || !sizeRemote.equals(String.valueOf(novo.length()));
    }

    /**
     * Lists the order prefix again after the uploads and collects objects whose name was sent in
     * this run but whose remote size differs from the recorded local size. Names never sent in
     * this run, and .txt and .cfg names, are left alone.
     */
    private void cleanUpInconsistentObjects(S3Client s3Client, String osfull) {
        List<ObjectIdentifier> keysToDelete = new ArrayList<>();

        ListObjectsV2Request request = ListObjectsV2Request.builder()
                .bucket(bucketName)
                .maxKeys(3000)
                .prefix(osfull)
                .build();

        ListObjectsV2Response result;
        do {
            result = s3Client.listObjectsV2(request);
            result.contents().forEach(object -> {
                // Drops everything up to the first slash to get the bare file name; a key with no
                // slash gives indexOf -1, so the whole key is used.
                String key = object.key().substring(object.key().indexOf("/") + 1);
                String sizeRemote = String.valueOf(object.size());
                String sizeLocal = enviados.get(key);

                if (sizeLocal != null
                        && !sizeRemote.equals(sizeLocal)
                        && !key.contains(".txt")
                        && !key.contains(".cfg")) {
                    keysToDelete.add(ObjectIdentifier.builder().key(object.key()).build());
                }
            });

            request = request.toBuilder()
                    .continuationToken(result.nextContinuationToken())
                    .build();
        } while (result.isTruncated());

        if (!keysToDelete.isEmpty()) {
            try {
                // A failed deletion is reported and shown to the user but does not change the
                // upload outcome already set in run.
                cancelaObjS3.limpaServidor(keysToDelete);
            } catch (S3Exception e) {
                String errorMsg = String.format("Erro S3 ao excluir objetos inconsistentes para pedido %s: %s",
                        osfull, e.getMessage());
                BugsnagManager.notify(e, cb -> {
                    cb.addToTab("S3", "bucket", bucketName);
                    cb.addToTab("S3", "numeroOs", osfull);
                    cb.addToTab("S3", "keyCount", String.valueOf(keysToDelete.size()));
                    cb.addToTab("S3", "errorCode", e.awsErrorDetails().errorCode());
                });
                showErrorDialog(errorMsg);
            }
        }
    }

    private void showErrorDialog(String errorMsg) {
        // Appends fixed support contact lines after the error text.
        String supportMsg = String.format(
                "%s\nContate nosso suporte:\nE-mail: suporte@empresa.example\nWhatsApp: (00) 00000-0000",
                errorMsg);
        JOptionPane.showMessageDialog(null, supportMsg, "Erro de Sistema", JOptionPane.ERROR_MESSAGE);
    }

    private void showUploadError(String erroLista) {
        // The text block keeps its blank lines, so the file list appears after an empty line below
        // the instructions.
        final String errohtml = """
                Houve erro ao enviar o(s) arquivo(s) listado(s)!
                
                Clique em retornar a seleção e tente enviar novamente ou
                desmarque o arquivo e tente enviá-lo separadamente.
                
                """ + erroLista;
        // The dialog is modal, so run waits here until it is closed before reporting the task
        // result.
        JOptionPane.showMessageDialog(null, errohtml, "Erro ao Enviar", JOptionPane.ERROR_MESSAGE);
    }

    // Monta o nome do arquivo de destino com os códigos de impressão do item
    public File renomearAquivo(int indice, File file) {
        formatar = true;
        // The first lookup reads the service type from the session config file; the property
        // source is then switched to the order file to read the item record.
        properties.setFilename(ConfigSessao.getPropriedade("CONFIG"));
        String nome = file.getName();
        String novo_nome;
        if (properties.getVariavel("SERVICO").equals("encad")
                || properties.getVariavel("SERVICO").equals("gf")) {
            novo_nome = StringUtils.converte(nome, indice);
        } else {
            novo_nome = Utils.renomeiaParaJPG(StringUtils.converte(nome, indice));
        }
        properties.setFilename(pathos + destino);
        // The item record is semicolon-separated, and fields up to index 16 are read below, so it
        // must split into at least 17 parts; split(";") drops trailing empty fields.
        String arquivoInfo = properties.getVariavel2(nome);
        dadosArquivo = arquivoInfo.split(";");
        // Pads the item number to three digits: "7" gives "P007-", "12" gives "P012-" and "123" or
        // longer is used as is.
        switch (dadosArquivo[1].length()) {
            case 1 -> prefixoPedido = "P00" + dadosArquivo[1] + "-";
            case 2 -> prefixoPedido = "P0" + dadosArquivo[1] + "-";
            default -> prefixoPedido = "P" + dadosArquivo[1] + "-";
        }
        tipoImagem = switch (dadosArquivo[3]) {
            case "Original" -> "O";
            case "P&B" -> "P";
            default -> "S";
        };
        papel = dadosArquivo[4];
        boolean crop = dadosArquivo[14].equals("s");
        if (dadosArquivo[5].equals("Sem margem")) {
            margem = "N";
        } else {
            margem = "S";
        }
        if (dadosArquivo[7].equals("Sem borda")) {
            borda = "N";
        } else {
            borda = "S";
        }
        String atualt;
        // A size written with parentheses keeps only the inner part, so "A4 (21x29.7)" gives
        // "21x29.7".
        if (dadosArquivo[2].contains("(")) {
            atualt = dadosArquivo[2].substring(
                    dadosArquivo[2].indexOf("(") + 1, dadosArquivo[2].indexOf(")"));
        } else {
            atualt = dadosArquivo[2];
        }
        // Each production kind adjusts formatar, margem and borda; an unmatched kind keeps
        // formatar true and the codes read above.
        switch (dadosArquivo[13].trim()) {
            case "gf" -> formatar = false;
            case "prod" -> {
                formatar = false;
                margem = "N";
                borda = "N";
            }
            case "pers" -> {
                // Sizes are split on x after upper-case X is normalised, so "20X30" gives 20 and
                // 30; a non-numeric side throws NumberFormatException out of run's general
                // handler.
                String[] tamanhos = atualt.replace("X", "x").split("x");
                if (borda.equals("N")) {
                    // Items with no border and both sides at most 30.5 are reformatted locally,
                    // unless cropped without margin; larger ones are sent unformatted with the
                    // margin code extended by the extra margin field and, with a fillet, its value.
                    if (Double.parseDouble(tamanhos[0]) <= 30.5
                            && Double.parseDouble(tamanhos[1]) <= 30.5) {
                        // Net effect inside 30.5: formatting is off only when cropped with no
                        // margin. For example, crop "s" and "Sem margem" leaves formatar false,
                        // while no crop or a margin sets it true.
                        formatar = false;
                        if (!crop && margem.equals("N")) {
                            formatar = true;
                        }
                        if (margem.equals("S")) {
                            formatar = true;
                        }
                    } else {
                        formatar = false;
                        margem = margem + dadosArquivo[6];
                        if (dadosArquivo[8].endsWith("Com filete")) {
                            margem = margem + dadosArquivo[9];
                        }
                    }
                }
            }
            case "fd" -> {
                margem = "N";
                borda = "N";
                formatar = false;
            }
            case "rev" -> {
                // Same size and margin rules as "pers", except that a bordered item is never
                // formatted locally here.
                String[] tamanhos = atualt.replace("X", "x").split("x");
                if (borda.equals("N")) {
                    if (Double.parseDouble(tamanhos[0]) <= 30.5
                            && Double.parseDouble(tamanhos[1]) <= 30.5) {
                        formatar = false;
                        if (!crop && margem.equals("N")) {
                            formatar = true;
                        }
                        if (margem.equals("S")) {
                            formatar = true;
                        }
                    } else {
                        formatar = false;
                        margem = margem + dadosArquivo[6];
                        if (dadosArquivo[8].endsWith("Com filete")) {
                            margem = margem + dadosArquivo[9];
                        }
                    }
                } else {
                    formatar = false;
                }
            }
            case "encad" -> formatar = false;
            default -> {
            }
        }
        // The target name packs the order path, converted name and, after "[", the item prefix,
        // size, type, paper, margin and border codes; the "[P" it introduces is what run and
        // listObjectsFromS3 look for.
        String newfile = pathos + destino
                + "_"
                + novo_nome
                + "["
                + prefixoPedido
                + atualt
                + tipoImagem
                + papel
                + margem
                + borda;
        // Both extra fields are appended together or not at all; one empty field leaves the name
        // unchanged.
        if (!dadosArquivo[15].isEmpty() && !dadosArquivo[16].isEmpty()) {
            newfile = newfile + dadosArquivo[15] + dadosArquivo[16];
        }
        return new File(newfile);
    }

    /**
     * Returns true only when the image processor produced an icon; a false result makes
     * prepareFile fall back to a plain copy. Reads formatar, dadosArquivo and index as left by the
     * last renomearAquivo call and run.
     */
    public boolean formata(File original, File novo) {
        if (!formatar) {
            return false;
        }
        boolean isformatado = false;
        mainPhoto.painelThumbPedido.getThumbPedido()[index].setProgressAcao("preparando");
        if (formatar) {
            final ImageProcessor imageProcessor =
                    new ImageProcessor();
            try {
                // The processor writes the formatted image to novo, using the size, type, margin,
                // extra margin, border, fillet and field 10 values of the item record.
                final javax.swing.Icon icon =
                        imageProcessor.processCropFormat(
                                original.toString(),
                                dadosArquivo[2],
                                dadosArquivo[3],
                                dadosArquivo[5],
                                dadosArquivo[6],
                                dadosArquivo[7],
                                dadosArquivo[8],
                                dadosArquivo[9],
                                dadosArquivo[10],
                                novo);
                if (icon != null) {
                    mainPhoto.painelThumbPedido
                            .getThumbPedido()[index].setIcon(icon);
                    mainPhoto.painelThumbPedido
                            .getThumbPedido()[index].setProgressAcao("pronto para enviar ...");
                    isformatado = true;
                } else {
                    return false;
                }
            } catch (Exception ex) {
                // A processing failure marks the thumbnail as an error and returns false, so
                // prepareFile still copies the original to the target name.
                BugsnagManager.notify(ex);
                mainPhoto.painelThumbPedido
                        .getThumbPedido()[index].setProgressAcao("Erro!");
            }
        }
        return isformatado;
    }

    /**
     * Repeats the caller's size check; if a valid target appeared meanwhile it only waits for the
     * thumbnail, otherwise it formats and falls back to copying.
     */
    private void prepareFile(File original, File novo) {
        waitIfPaused();
        if (novo.exists()
                && novo.length() >= 1000
                && novo.length() == original.length()) {
            waitForThumbRender(index);
        } else {
            waitForThumbRender(index);
            if (!formata(original, novo)) {
                // The copy result is not checked; a failed copy leaves the target as it was and
                // the upload proceeds with it.
                copiaImage(original.toString(), novo.toString());
            }
        }
    }

    /**
     * Polls every 100 ms for up to 30 seconds; after the timeout the caller continues even if the
     * thumbnail never rendered.
     */
    private void waitForThumbRender(int index) {
        long startTime = System.currentTimeMillis();
        while (!painelThumbsPedido.isThumbRendered(index)
                && (System.currentTimeMillis() - startTime <= 30000)) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Pausing takes effect only where this is called: before each file is prepared, inside
     * prepareFile and before each result is collected. Uploads already submitted keep running.
     */
    private void waitIfPaused() {
        while (paused) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                BugsnagManager.notify(e);
                Thread.currentThread().interrupt();
            }
        }
    }

    public void setPaused(boolean pause) {
        this.paused = pause;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean enviaPedidoAws(S3Client s3Client) {
        // Selects the file named exactly after the session order number and any file whose name
        // contains ".cfg".
        java.io.FilenameFilter filter
                = (File dir, String name) -> name.equals(ConfigSessao.getPropriedade("_numero_os"))
                || name.contains(".cfg");
        File[] origem = new File(
                ConfigSessao.getPropriedade("pv.user.home") + this.destino + File.separator)
                .listFiles(filter);
        // A missing folder makes listFiles return null; both that and an empty folder count as
        // success, so the upload task is still marked complete.
        if (origem == null || origem.length == 0) {
            return true;
        }
        // Each file is uploaded unconditionally with no progress callback; the loop index is
        // passed where image uploads pass the thumbnail index.
        ExecutorService executor = Executors.newFixedThreadPool(3);
        FutureTask<String>[] formTasks = new FutureTask[origem.length];
        for (int i = 0; i < origem.length; i++) {
            File file = origem[i];
            Callable<String> callable = new UploadS3(file, painelThumbsPedido, i, true, null);
            formTasks[i] = new FutureTask<>(callable);
            executor.execute(formTasks[i]);
        }
        boolean success = true;
        // Success requires every task's result to contain "Upload complete."; one failure or
        // exception makes the whole send false.
        for (int i = 0; i < origem.length; i++) {
            try {
                String result = formTasks[i].get();
                if (!result.contains("Upload complete.")) {
                    success = false;
                }
            } catch (InterruptedException | ExecutionException e) {
                BugsnagManager.notify(e, cb -> {
                    cb.addToTab("S3", "bucket", bucketName);
                    cb.addToTab("S3", "numeroOs", ConfigSessao.getPropriedade("_numero_os"));
                });
                success = false;
            }
        }
        executor.shutdown();
        return success;
    }

    /**
     * Replaces any existing target; an I/O failure is reported and returns false instead of
     * throwing.
     */
    public boolean copiaImage(String iname, String outname) {
        Path pathI = Paths.get(iname);
        Path pathO = Paths.get(outname);
        try {
            Files.copy(pathI, pathO, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            BugsnagManager.notify(e);
            return false;
        }
    }
}

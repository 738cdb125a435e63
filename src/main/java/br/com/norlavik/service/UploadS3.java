/*
 * Uploads one file to an S3 bucket as a Callable task and reports progress on thumbnail index of a
 * PainelThumbsPedido and through an optional overall-progress callback. The constructor reads the
 * bucket and destination folder from ConfigSessao and builds the object key. call either marks the
 * file done without sending it, or creates a client, plays a timed progress animation, puts the
 * object and confirms it with a HEAD request that compares sizes. Thumbnail updates are queued on
 * the Swing event thread, while the overall callback runs on the calling thread.
 */
package br.com.norlavik.service;

import br.com.norlavik.infra.BugsnagManager;
import br.com.norlavik.model.ConfigSessao;
import br.com.norlavik.util.S3ClientFactory;
import br.com.norlavik.view.PainelThumbsPedido;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Exception;

public class UploadS3 implements Callable<String> {

    private static final Logger LOGGER = LoggerFactory.getLogger(UploadS3.class);

    private final PainelThumbsPedido painelThumbsPedido;
    private final int index;
    private final File sourceFile;
    private final String bucketName;
    private String keyName;
    private final String destinationFolder;
    private String result;
    private final boolean enviar;
    private final Consumer<Integer> progressCallback;

    public UploadS3(File sourceFile, PainelThumbsPedido painelThumbsPedido, int index,
            boolean enviar, Consumer<Integer> progressCallback) {
        this.sourceFile = sourceFile;
        this.painelThumbsPedido = painelThumbsPedido;
        this.index = index;
        this.enviar = enviar;
        this.progressCallback = progressCallback;
        // Configuração
        this.bucketName = ConfigSessao.getPropriedade("bucketName");
        this.destinationFolder = ConfigSessao.getPropriedade("_numero_os");
        this.keyName = destinationFolder + "/" + sourceFile.getName();
        // A file named exactly like the folder gets a .txt suffix in its key, e.g. folder 123 and
        // file 123 give 123/123.txt instead of 123/123.
        if (keyName.equals(destinationFolder + "/" + destinationFolder)) {
            keyName = keyName + ".txt";
        }
    }

    @Override
    public String call() {
        // With enviar false the file is shown as fully sent and counted in the overall progress
        // without any network call.
        if (!enviar) {
            updateThumbProgress((int) sourceFile.length(), (int) sourceFile.length());
            updateThumbStatus("Enviado");
            result = index + ";" + sourceFile.getName() + " [PUpload complete.]";
            updateOverallProgress();
            return result;
        }

        boolean error = false;
        long fileSize = sourceFile.length();

        // Each task gets its own client, which try-with-resources closes once the upload and the
        // check finish or fail.
        try (S3Client s3Client = S3ClientFactory.createS3Client()) {
            // Inicia progresso
            updateThumbProgress((int) fileSize, 0);
            updateThumbStatus("Enviando");

            // Simula progresso
            for (int progress = 0; progress <= 100; progress += 10) {
                // Multiplying as long keeps progress * fileSize from overflowing int, e.g.
                // fileSize 5000 at step 30 gives 1500; after 11 steps of 100 ms the bar is already
                // full before putObject starts, so it does not track the real transfer.
                int value = (int) ((long) progress * fileSize / 100);
                updateThumbProgress((int) fileSize, value);
                Thread.sleep(100);
            }

            // Upload
            PutObjectRequest request = PutObjectRequest.builder()
                    .bucket(bucketName)
                    .key(keyName)
                    .build();

            s3Client.putObject(request, RequestBody.fromFile(sourceFile));

            // Verifica
            HeadObjectRequest headRequest = HeadObjectRequest.builder()
                    .bucket(bucketName)
                    .key(keyName)
                    .build();

            // The stored object's contentLength is compared with the local length to confirm the
            // upload; any mismatch is treated as an error.
            long s3FileSize = s3Client.headObject(headRequest).contentLength();

            if (s3FileSize == fileSize) {
                updateThumbProgress((int) fileSize, (int) fileSize);
                updateThumbStatus("Verificado");
                result = index + ";" + sourceFile.getName() + " [PUpload complete.]";
            } else {
                error = true;
                updateThumbStatus("Erro");
                result = index + ";" + sourceFile.getName() + " [Perro]";
            }

        } catch (S3Exception e) {
            BugsnagManager.notify(e, callback -> {
                callback.addToTab("Upload Details", "File", sourceFile.getName());
                callback.addToTab("Upload Details", "Index", String.valueOf(index));
                callback.addToTab("S3", "bucket", bucketName);
                callback.addToTab("S3", "errorCode", e.awsErrorDetails().errorCode());
            });
            updateThumbStatus("Erro");
            error = true;
            result = index + ";" + sourceFile.getName() + " [Perro]";
        } catch (InterruptedException e) {
            BugsnagManager.notify(e);
            Thread.currentThread().interrupt();
            updateThumbStatus("Erro");
            error = true;
            result = index + ";" + sourceFile.getName() + " [Perro]";
        } catch (Exception e) {
            BugsnagManager.notify(e, callback -> {
                callback.addToTab("Upload Details", "File", sourceFile.getName());
                callback.addToTab("Upload Details", "Index", String.valueOf(index));
            });
            updateThumbStatus("Erro");
            error = true;
            result = index + ";" + sourceFile.getName() + " [Perro]";
        } finally {
            // Atualiza progresso geral
            if (!error) {
                updateOverallProgress();
            }
        }

        return result;
    }

    /**
     * Runs on the event thread; any exception from the thumbnail array, such as an index out of
     * range, is swallowed so it cannot reach call.
     */
    private void updateThumbProgress(int max, int value) {
        SwingUtilities.invokeLater(() -> {
            try {
                painelThumbsPedido.getThumbPedido()[index].setProgressMax(max);
                painelThumbsPedido.getThumbPedido()[index].setProgressValue(value);
                painelThumbsPedido.getThumbPedido()[index].repaint();
            } catch (Exception e) {
                // Ignora
            }
        });
    }

    /**
     * Queued on the event thread like updateThumbProgress, with failures swallowed in the same
     * way.
     */
    private void updateThumbStatus(String status) {
        SwingUtilities.invokeLater(() -> {
            try {
                painelThumbsPedido.getThumbPedido()[index].setProgressAcao(status);
                painelThumbsPedido.getThumbPedido()[index].repaint();
            } catch (Exception e) {
                // Ignora
            }
        });
    }

    private void updateOverallProgress() {
        if (progressCallback != null) {
            // Progress is the share of files up to this index, e.g. index 4 of 20 files gives 25;
            // this assumes files finish in index order.
            int progress = (int) ((float) ((index + 1) * 100) / painelThumbsPedido.getFullFileListLength());
            progressCallback.accept(progress);
        }
    }
}

package br.com.norlavik.util;

import br.com.norlavik.infra.BugsnagManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads pictures for the kiosk and checks that the heap can hold them.
 */
public class ImageReader {
    private static final Logger LOGGER = LoggerFactory.getLogger(ImageReader.class.getName());
    /** Below this heap large pictures (TIFF, big JPEG) may not fit in memory. */
    private static final long HEAP_MINIMO = 1024L * 1024 * 1024;

    /** Logs the JVM's maximum heap and warns when it is below 1 GiB. */
    public void checkHeapSize() {
        long max = Runtime.getRuntime().maxMemory();
        // Bytes to whole MB: 2147483648 shows as 2048.
        LOGGER.info("Memória máxima da JVM: {} MB", max / (1024 * 1024));
        if (max < HEAP_MINIMO) {
            LOGGER.warn("Memória máxima da JVM abaixo de 1 GB: imagens grandes podem falhar (use -Xmx)");
        }
    }

    /**
     * The picture at the path, or null when Java cannot read it: JPEG, PNG, BMP and TIFF are read;
     * PSD, PDF, HEIC and WebP (which ImageFilter also accepts) give null.
     */
    public BufferedImage readImage(String caminho) {
        try {
            // ImageIO.read answers null, not an exception, when no installed reader knows the
            // format.
            return ImageIO.read(new File(caminho));
        } catch (IOException | RuntimeException e) {
            BugsnagManager.notify(e);
            return null;
        }
    }
}

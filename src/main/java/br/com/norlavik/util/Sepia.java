package br.com.norlavik.util;

import java.awt.image.BufferedImage;

/**
 * Sepia toning of pictures.
 */
public final class Sepia {

    private static final int PROFUNDIDADE = 20;

    private Sepia() {
    }

    /**
     * A sepia copy of the picture, of any raster type (read through getRGB), as TYPE_INT_RGB:
     * each pixel's grey tone gets red and green raised and blue lowered by the intensity.
     */
    public static BufferedImage toSepia(BufferedImage img, int intensidade) {
        int w = img.getWidth();
        int h = img.getHeight();
        BufferedImage sepia = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // One row buffer is reused, so the extra memory is a row's width, not a whole picture.
        int[] linha = new int[w];
        for (int y = 0; y < h; y++) {
            img.getRGB(0, y, w, 1, linha, 0, w);
            for (int x = 0; x < w; x++) {
                int p = linha[x];
                // Plain average of the three channels, alpha dropped: (200, 100, 0) gives 100.
                int cinza = (((p >> 16) & 0xff) + ((p >> 8) & 0xff) + (p & 0xff)) / 3;
                // With cinza 100 and intensidade 30: red 140, green 120, blue 70. min and max keep
                // each within 0..255.
                int r = Math.min(255, cinza + PROFUNDIDADE * 2);
                int g = Math.min(255, cinza + PROFUNDIDADE);
                int b = Math.max(0, cinza - intensidade);
                linha[x] = (r << 16) | (g << 8) | b;
            }
            sepia.setRGB(0, y, w, 1, linha, 0, w);
        }
        return sepia;
    }
}

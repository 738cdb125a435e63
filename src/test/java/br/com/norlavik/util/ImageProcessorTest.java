/*
 * Builds blank images in temporary files, runs them through ImageProcessor and reads the results
 * back to check their size and sampled pixels, then checks the null returns for a missing file and
 * a null image.
 */
package br.com.norlavik.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** The lab's print: the size's pixels, margin and filete in their colours; and the border canvas. */
class ImageProcessorTest {

    @Test
    void printWithMarginAndFileteHasTheSizesPixels() throws Exception {
        File dir = Files.createTempDirectory("print").toFile();
        File original = new File(dir, "o.jpg");
        File saida = new File(dir, "p.jpg");
        ImageIO.write(new BufferedImage(1000, 1500, BufferedImage.TYPE_INT_RGB), "jpg", original);
        ImageProcessor p = new ImageProcessor();
        // The returned icon is only a preview 90 pixels high; the print itself goes to saida and
        // is read back below.
        assertEquals(90, p.processCropFormat(original.getPath(), "10.2x15.2", "P&B", "Com margem", "FF0000", "Sem borda",
                "Com filete", "0000FF", "", saida).getIconHeight());
        BufferedImage print = ImageIO.read(saida);
        assertEquals(1314, print.getWidth());
        assertEquals(1930, print.getHeight());
        // Though the picture is set to P&B, the margin at (20,20) and the filete 64 pixels down
        // the middle keep their colours; each check sums red and blue and allows 10 for JPEG
        // drift.
        Color margem = new Color(print.getRGB(20, 20));
        Color filete = new Color(print.getRGB(print.getWidth() / 2, 64));
        assertEquals(255 + 0, margem.getRed() + margem.getBlue(), 10);
        assertEquals(255 + 0, filete.getBlue() + filete.getRed(), 10);
        assertNull(p.processCropFormat(new File(dir, "nada.jpg").getPath(), "10.2x15.2", "Original", "Sem margem", "",
                "Sem borda", "Sem filete", "", "", saida));
        assertNull(ImageProcessor.applyColorFilter(null, "Sepia"));
    }

    @Test
    void borderKeepsTheWholePictureOnTheSizesProportions() throws Exception {
        File f = Files.createTempFile("larga", ".png").toFile();
        BufferedImage larga = new BufferedImage(300, 100, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(larga, "png", f);
        // A 300x100 picture on 10x15 must get a 3:2 canvas of 300x200 that is white around the
        // picture, while the picture stays whole and black, as a new RGB image starts.
        BufferedImage b = ImageProcessor.criaBorda(f.getPath(), true, "10x15", 0, 0, null, 0);
        assertEquals(300, b.getWidth());
        assertEquals(200, b.getHeight());
        assertEquals(Color.WHITE.getRGB(), b.getRGB(150, 10));
        assertEquals(Color.BLACK.getRGB(), b.getRGB(150, 100));
    }
}

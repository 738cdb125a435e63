/*
 * Drives the crop window on the Swing event thread. abre writes a flat-coloured 1500x1000
 * original, a 300x200 thumbnail and a 30x20 placeholder output into a temporary folder, then opens
 * the controller for a 10.2x15.2 sepia crop. corta presses the window's "Cortar" button. One test
 * checks the written picture's aspect ratio against the mask and its colour against a single sepia
 * pass. The other drags the crop leftward past the image, then checks that the mask keeps a
 * positive size and that the output file is rewritten.
 */
package br.com.norlavik.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norlavik.model.PainelCropImagemModel;
import br.com.norlavik.util.Sepia;
import br.com.norlavik.view.PainelCropImagemView;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The crop's faults: margin and filete taken off the mask once, sepia applied once, a leftward drag. */
class PainelCropImagemControllerTest {

    static {
        // Initialised here, not first on the event thread, where its class set-up can deadlock with the X toolkit.
        try {
            Class.forName("java.awt.event.MouseEvent");
        } catch (ClassNotFoundException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Test
    void cropWithMarginAndFileteMatchesTheMaskInSepiaOnce() throws Exception {
        PainelCropImagemModel model = new PainelCropImagemModel();
        // Both margin and filete are turned on, so both have to be taken off the mask.
        File saida = abre(model, true, true);
        SwingUtilities.invokeAndWait(() -> corta(model));
        BufferedImage img = ImageIO.read(saida);
        // 14.2 and 9.2 are each 1.0 below 15.2 and 10.2. Their ratio, about 1.543, must hold
        // within 0.002, and it must also match the model's own crop ratio within 0.003.
        assertEquals(14.2 / 9.2, (double) img.getWidth() / img.getHeight(), 0.002);
        assertEquals(model.getCropWidth() / model.getCropHeight(), (double) img.getWidth() / img.getHeight(), 0.003);
        // The reference is a 1x1 picture of the same fill, sent once through Sepia.toSepia with 5.
        // The tolerance of 4 on red and blue allows for JPEG loss, so a result that differs more
        // than that from one pass fails.
        Color uma = new Color(Sepia.toSepia(imagem(1, 1), 5).getRGB(0, 0));
        // The centre pixel is sampled, away from the edges where a margin or filete colour could
        // show.
        Color obtida = new Color(img.getRGB(img.getWidth() / 2, img.getHeight() / 2));
        assertEquals(uma.getRed(), obtida.getRed(), 4);
        assertEquals(uma.getBlue(), obtida.getBlue(), 4);
    }

    @Test
    void leftwardDragPastTheImageEdgeKeepsAPositiveMask() throws Exception {
        PainelCropImagemModel model = new PainelCropImagemModel();
        File saida = abre(model, false, false);
        SwingUtilities.invokeAndWait(() -> {
            JComponent alvo = view.getCropRectangle();
            // The press is at x=650 and the drag ends at x=-40, left of the component's origin, so
            // the raw drag width is negative.
            alvo.dispatchEvent(evento(alvo, MouseEvent.MOUSE_PRESSED, 650, 300));
            alvo.dispatchEvent(evento(alvo, MouseEvent.MOUSE_DRAGGED, -40, 300));
            alvo.dispatchEvent(evento(alvo, MouseEvent.MOUSE_RELEASED, -40, 300));
        });
        assertTrue(model.getCropWidth() > 0 && model.getCropHeight() > 0, model.getCropWidth() + "x" + model.getCropHeight());
        // The file still holds the 30x20 placeholder from abre, so a changed length shows that the
        // crop wrote over it.
        long antes = saida.length();
        SwingUtilities.invokeAndWait(() -> corta(model));
        assertTrue(saida.length() != antes);
    }

    /**
     * Assigned inside invokeAndWait in abre, so it is set before either test or corta reads it.
     */
    private PainelCropImagemView view;

    /** The crop window of a 1500x1000 picture for 10.2x15.2, in sepia. */
    private File abre(PainelCropImagemModel model, boolean margem, boolean filete) throws Exception {
        File dir = Files.createTempDirectory("crop").toFile();
        File original = new File(dir, "o.jpg");
        File thumb = new File(dir, "t.jpg");
        File saida = new File(dir, "s.jpg");
        ImageIO.write(imagem(1500, 1000), "jpg", original);
        ImageIO.write(imagem(300, 200), "jpg", thumb);
        ImageIO.write(imagem(30, 20), "jpg", saida);
        SwingUtilities.invokeAndWait(() -> {
            view = new PainelCropImagemView();
            PainelCropImagemController c = new PainelCropImagemController(null, model, view);
            c.initialize(thumb.getPath(), original.getPath(), saida.getPath(), null, "10.2x15.2", margem, "Sem borda",
                    false, "o.jpg", "1500", "1000", "Sepia", "FF0000", filete, "0000FF");
            c.show();
        });
        return saida;
    }

    private void corta(PainelCropImagemModel model) {
        // Looks only among the children of the content pane's second component, and clicks every
        // button there whose text is "Cortar". If the button is placed anywhere else, nothing is
        // clicked and the output checks fail.
        for (Component k : ((JComponent) view.getContentPane().getComponent(1)).getComponents()) {
            if (k instanceof AbstractButton b && "Cortar".equals(b.getText())) {
                b.doClick();
            }
        }
    }

    private static BufferedImage imagem(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(100, 150, 200));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return img;
    }

    private static MouseEvent evento(JComponent c, int tipo, int x, int y) {
        // The event has the button-1 down mask, a click count of 1 and no popup trigger, so it
        // reads as a left-button press or drag.
        return new MouseEvent(c, tipo, 0, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1);
    }
}

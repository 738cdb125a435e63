/*
 * Shows a thumbnail of the file picked in a file chooser, placed as the chooser's accessory. The
 * constructor registers the component with the chooser. Each selection change reloads and scales
 * the picture in propertyChange, and paintComponent centres whatever is loaded. A file Java cannot
 * read as a picture leaves the area blank.
 */
package br.com.norlavik.mainApps;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

/** The file chooser's accessory: a small view of the picture chosen. */
public class ImagePreview extends JComponent implements PropertyChangeListener {

    private static final long serialVersionUID = 1L;
    private static final int LADO = 150;

    private transient Image imagem;

    public ImagePreview(JFileChooser chooser) {
        // Ten pixels more than the thumbnail's longest side leave a margin around it.
        setPreferredSize(new Dimension(LADO + 10, LADO + 10));
        chooser.addPropertyChangeListener(this);
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(e.getPropertyName())) {
            imagem = null;
            File f = (File) e.getNewValue();
            try {
                BufferedImage img = f == null || !f.isFile() ? null : ImageIO.read(f);
                if (img != null) {
                    // The long side becomes LADO: a 3000 by 2000 picture gets a scale of 0.05 and
                    // shows at 150 by 100.
                    double escala = (double) LADO / Math.max(img.getWidth(), img.getHeight());
                    // Math.max keeps each side at least one pixel, so a 3000 by 10 picture still
                    // gets a 150 by 1 thumbnail.
                    imagem = img.getScaledInstance((int) Math.max(1, img.getWidth() * escala),
                            (int) Math.max(1, img.getHeight() * escala), Image.SCALE_SMOOTH);
                }
            } catch (IOException | RuntimeException ex) {
                // not a picture Java reads: no preview
                imagem = null;
            }
            repaint();
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (imagem != null) {
            g.drawImage(imagem, (getWidth() - imagem.getWidth(null)) / 2, (getHeight() - imagem.getHeight(null)) / 2, this);
        }
    }
}

/*
 * A Swing window for choosing a crop area over an image. A fixed 700x700 layered pane holds the
 * centered image on the default layer, and above it a transparent overlay whose full-size child
 * component draws the crop outline. Callers supply the image, the screen-to-real scale, the crop
 * model and the crop rectangle, and they register the mouse and button listeners. Each change to
 * the scale, the model or the rectangle regrades quality by comparing the scaled crop area with an
 * expected area taken from the model. That grade sets both the quality label and the outline
 * color.
 */
package br.com.norlavik.view;

import br.com.norlavik.model.PainelCropImagemModel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;

public class PainelCropImagemView extends JFrame {
    private static final long serialVersionUID = 1L;
    private final JLabel imageLabel;
    private final JLayeredPane imagePane;
    private final JPanel overlayPane;
    private final JComponent cropRectangle;
    private final JButton cropButton;
    private final JButton cancelButton;
    private final JButton toggleMaskButton;
    private final JLabel sizeLabel;
    private final JLabel resolutionLabel;
    private final JLabel qualityLabel;
    /**
     * Crop rectangle in overlay pixels. The width and height start at zero, so nothing is drawn
     * until setCropRectangle is called.
     */
    private int cropX, cropY, cropWidth, cropHeight;
    private float lineWidth = 2.0f;
    private boolean dashed = true;
    private float[] dashPattern = new float[]{5, 5};
    private transient PainelCropImagemModel cropModel;
    /**
     * Multipliers from on-screen crop size to real image pixels, used only in the quality grading.
     * At the default 1.0 the screen pixels count as real pixels.
     */
    private double scaleX = 1.0;
    private double scaleY = 1.0;
    private final JPanel controlPanel;
    /**
     * Starts red and is replaced on each regrade, so the outline color always reflects the last
     * computed quality.
     */
    private Color lineColor = Color.RED;

    public PainelCropImagemView() {
        setTitle("Corte de Imagem");
        setSize(820, 820);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setLayout(new GridBagLayout());
        imagePane = new JLayeredPane();
        imagePane.setPreferredSize(new Dimension(700, 700));
        imagePane.setMinimumSize(new Dimension(700, 700));
        imagePane.setMaximumSize(new Dimension(700, 700));
        imagePane.setBackground(Color.LIGHT_GRAY);
        imagePane.setOpaque(true);
        imageLabel = new JLabel();
        imageLabel.setOpaque(false);
        // JLayeredPane has no layout manager, so the image label only gets a size and position
        // from the explicit setBounds in setImage. Until then it is zero-sized.
        imagePane.add(imageLabel, JLayeredPane.DEFAULT_LAYER);
        overlayPane = new JPanel();
        overlayPane.setOpaque(false);
        overlayPane.setBounds(0, 0, 700, 700);
        // A null layout keeps the crop component at the explicit 700x700 bounds set below.
        overlayPane.setLayout(null);
        cropRectangle = new JComponent() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // Skips drawing while no rectangle is set or when a size is zero or negative.
                if (cropWidth > 0 && cropHeight > 0) {
                    drawCropRectangle(g, cropX, cropY, cropWidth, cropHeight);
                }
            }
        };
        cropRectangle.setBounds(0, 0, 700, 700);
        overlayPane.add(cropRectangle);
        // PALETTE_LAYER sits above DEFAULT_LAYER, so the outline paints over the image and the
        // crop component receives the mouse events.
        imagePane.add(overlayPane, JLayeredPane.PALETTE_LAYER);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(50, 50, 10, 50);
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.NONE;
        add(imagePane, gbc);
        controlPanel = new JPanel();
        controlPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbcControl = new GridBagConstraints();
        gbcControl.insets = new Insets(5, 5, 5, 5);
        cropButton = new JButton("Cortar");
        cancelButton = new JButton("Cancelar");
        toggleMaskButton = new JButton("Alternar Máscara");
        JPanel sizePanel = new JPanel();
        sizePanel.setLayout(new GridLayout(2, 1, 0, 2));
        JLabel sizeTitle = new JLabel("Tamanho:");
        sizeTitle.setForeground(Color.BLACK);
        sizeLabel = new JLabel("-");
        sizeLabel.setForeground(Color.BLACK);
        sizePanel.add(sizeTitle);
        sizePanel.add(sizeLabel);
        JPanel resolutionPanel = new JPanel();
        resolutionPanel.setLayout(new GridLayout(2, 1, 0, 2));
        JLabel resolutionTitle = new JLabel("Resolução:");
        resolutionTitle.setForeground(Color.BLACK);
        resolutionLabel = new JLabel("-");
        resolutionLabel.setForeground(Color.BLACK);
        resolutionPanel.add(resolutionTitle);
        resolutionPanel.add(resolutionLabel);
        JPanel qualityPanel = new JPanel();
        qualityPanel.setLayout(new GridLayout(2, 1, 0, 2));
        JLabel qualityTitle = new JLabel("Qualidade:");
        qualityTitle.setForeground(Color.BLACK);
        qualityLabel = new JLabel("-");
        qualityLabel.setOpaque(true);
        qualityLabel.setForeground(Color.BLACK);
        qualityPanel.add(qualityTitle);
        qualityPanel.add(qualityLabel);
        gbcControl.gridy = 0;
        gbcControl.anchor = GridBagConstraints.CENTER;
        gbcControl.gridx = 0;
        controlPanel.add(toggleMaskButton, gbcControl);
        gbcControl.gridx = 1;
        controlPanel.add(cropButton, gbcControl);
        gbcControl.gridx = 2;
        controlPanel.add(cancelButton, gbcControl);
        gbcControl.gridx = 3;
        controlPanel.add(sizePanel, gbcControl);
        gbcControl.gridx = 4;
        controlPanel.add(resolutionPanel, gbcControl);
        gbcControl.gridx = 5;
        controlPanel.add(qualityPanel, gbcControl);
        gbc.gridy = 1;
        gbc.insets = new Insets(0, 0, 50, 0);
        add(controlPanel, gbc);
        setLocationRelativeTo(null);
    }

    /**
     * Centers the icon in the 700-pixel pane. For example, a 500x300 icon gets x=(700-500)/2=100
     * and y=(700-300)/2=200. An icon larger than 700 gets a negative offset, and a null icon fails
     * at getIconWidth.
     */
    public void setImage(ImageIcon icon) {
        imageLabel.setIcon(icon);
        int width = icon.getIconWidth();
        int height = icon.getIconHeight();
        int x = (700 - width) / 2;
        int y = (700 - height) / 2;
        imageLabel.setBounds(x, y, width, height);
    }

    /**
     * Regrades with the new scale. The outline picks up the new color on its next repaint.
     */
    public void setScale(double scaleX, double scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        updateQualityLabelAndLineColor();
    }

    public void setLineWidth(float width) {
        lineWidth = width;
        cropRectangle.repaint();
    }

    public void setDashed(boolean dashed, float[] dashPattern) {
        this.dashed = dashed;
        // A null pattern falls back to the default 5-on, 5-off dashes.
        this.dashPattern = dashPattern != null ? dashPattern : new float[]{5, 5};
        cropRectangle.repaint();
    }

    /**
     * A null model, or one with no size, grades as unknown with a red outline.
     */
    public void setCropModel(PainelCropImagemModel model) {
        this.cropModel = model;
        updateQualityLabelAndLineColor();
        cropRectangle.repaint();
    }

    public void drawCropRectangle(Graphics g, int x, int y, int width, int height) {
        // Works on a copy of the graphics context, so the color and stroke changes do not leak
        // into other painting. The copy is disposed after the rectangle is drawn.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(lineColor);
        if (dashed) {
            g2.setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dashPattern, 0.0f));
        } else {
            g2.setStroke(new BasicStroke(lineWidth));
        }
        g2.drawRect(x, y, width, height);
        g2.dispose();
    }

    private void updateQualityLabelAndLineColor() {
        // Resets to red before the early return, so an unknown grade never keeps a previous color.
        lineColor = Color.RED;
        String qualityText = "<html><span style='color: red'>Desconhecida</span></html>";
        if (cropModel == null || cropModel.getSize() == null) {
            qualityLabel.setText(qualityText);
            qualityLabel.repaint();
            return;
        }
        Map<String, int[]> standardSizes = PainelCropImagemModel.getStandardSizes();
        int expectedWidth;
        int expectedHeight;
        // Normalizes an uppercase X so size keys such as "10X15" match the lowercase keys in the
        // standard table.
        int[] expectedDimensions = standardSizes.get(cropModel.getSize().replace("X", "x"));
        if (expectedDimensions != null) {
            expectedWidth = expectedDimensions[0];
            expectedHeight = expectedDimensions[1];
        } else {
            // Fallback for a size not in the table. It splits the model's size value as "WxH",
            // treats each part as centimetres, converts it to inches and multiplies by 320 pixels
            // per inch. For example, "10x15" gives 1259x1889. A value without an "x" or with
            // non-numeric parts throws.
            String[] parts = cropModel.getSizeV().split("x");
            expectedWidth = (int) (Double.parseDouble(parts[0]) / 2.54 * 320);
            expectedHeight = (int) (Double.parseDouble(parts[1]) / 2.54 * 320);
        }
        double expectedArea = expectedWidth * expectedHeight;
        double realCropWidth = cropWidth * scaleX;
        double realCropHeight = cropHeight * scaleY;
        double currentArea = realCropWidth * realCropHeight;
        // The ratio of the real crop area to the expected area. For example, an expected 1000x1000
        // with a real 800x800 crop gives 640000/1000000=0.64.
        double factor = currentArea / expectedArea;
        if (factor < 0.5) {
            lineColor = Color.RED;
            qualityText = "<html><span style='color: red'>Ruim</span></html>";
        } else if (factor < 0.75) {
            // In the 0.5 to 0.75 band, green rises from 0 to 165, shading the outline from red to
            // orange. With factor 0.64, ratio=0.56, green=92, giving Color(255,92,0).
            float ratio = (float) ((factor - 0.5) / 0.25);
            int green = (int) (ratio * 165);
            lineColor = new Color(255, green, 0);
            qualityText = "<html><span style='color: orange'>Regular</span></html>";
        } else if (factor < 1.0) {
            float ratio = (float) ((factor - 0.75) / 0.25);
            // In the 0.75 to 1.0 band, green rises from 165 to 255, shading from orange to yellow.
            // With factor 0.875, ratio=0.5, green=210.
            int green = (int) (165 + ratio * (255 - 165));
            lineColor = new Color(255, green, 0);
            qualityText = "<html><span style='color: yellow'>Boa</span></html>";
        } else {
            lineColor = Color.GREEN;
            qualityText = "<html><span style='color: green'>Ideal</span></html>";
        }
        qualityLabel.setText(qualityText);
        qualityLabel.repaint();
    }

    /**
     * Listeners go on the crop component because it covers the whole pane on the top layer. Event
     * coordinates are therefore in pane pixels, not image pixels.
     */
    public void addImageMouseListener(MouseListener listener) {
        cropRectangle.addMouseListener(listener);
    }

    public void addImageMouseMotionListener(MouseMotionListener listener) {
        cropRectangle.addMouseMotionListener(listener);
    }

    public void addCropButtonListener(ActionListener listener) {
        cropButton.addActionListener(listener);
    }

    public void addCancelButtonListener(ActionListener listener) {
        cancelButton.addActionListener(listener);
    }

    public void addToggleMaskButtonListener(ActionListener listener) {
        toggleMaskButton.addActionListener(listener);
    }

    public void setSizeText(String text) {
        sizeLabel.setText(text);
    }

    public void setResolutionText(String text) {
        resolutionLabel.setText(text);
    }

    /**
     * Lets the caller block cropping, for example until a rectangle exists.
     */
    public void setCropButtonEnabled(boolean enabled) {
        cropButton.setEnabled(enabled);
    }

    public JLayeredPane getImagePane() {
        return imagePane;
    }

    public JPanel getOverlayPane() {
        return overlayPane;
    }

    public JComponent getCropRectangle() {
        return cropRectangle;
    }

    /**
     * The image's offset inside the pane from the centering in setImage. Pane coordinates from the
     * mouse listeners must subtract it to land on image pixels.
     */
    public Point getImageLocation() {
        return imageLabel.getLocation();
    }

    /**
     * Regrades before repainting, so the paint uses the color matching the new rectangle.
     */
    public void setCropRectangle(int x, int y, int width, int height) {
        this.cropX = x;
        this.cropY = y;
        this.cropWidth = width;
        this.cropHeight = height;
        updateQualityLabelAndLineColor();
        cropRectangle.repaint();
    }
}

/*
 * Holds the state for cropping one image to an ordered print size: file paths, print options such
 * as margin and border colours, three stages of the image, the crop rectangle, and the target
 * pixel size and orientation. The accessors store and return fields as given, with no validation
 * or derived values, so any link between the crop rectangle, orderRatio and the pixel dimensions
 * is kept by the code that sets them. getStandardSizes is separate static data that looks up pixel
 * width and height by size label.
 */
package br.com.norlavik.model;

import br.com.norlavik.view.ThumbSelecao;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

public class PainelCropImagemModel {
    // Informações de caminhos
    private String thumbPath;
    private String originalPath;
    private String outputPath;
    private ThumbSelecao parent;

    // Configurações da imagem
    private String size;
    /**
     * margem and filete are flags with their own colour strings, and nothing here checks that a
     * colour is set when its flag is true.
     */
    private boolean margem;
    private String corMargem;
    private boolean filete;
    private String corFilete;
    /**
     * sizeh, sizev and border are strings rather than numbers, and nothing here checks their
     * format.
     */
    private String sizeh;
    private String sizev;
    private String border;
    private boolean isDocument;
    private String color;

    // Imagens
    private BufferedImage originalImage;
    /**
     * originalImage, initialImage and currentImage are independent references; the setters assign
     * the given object without copying it, so drawing on an image after passing it in changes what
     * the model holds.
     */
    private BufferedImage initialImage;
    private BufferedImage currentImage;

    // Dimensões e posições de interface
    private double imageWidth;
    private double imageHeight;
    /**
     * The crop rectangle starts with zero size at the origin, and the getters report that until a
     * setter is called; the values are doubles, so any conversion to whole pixels is left to the
     * caller.
     */
    private double cropX = 0;
    private double cropY = 0;
    private double cropWidth = 0;
    private double cropHeight = 0;

    // Relação e dimensões do pedido
    private double orderRatio;
    /**
     * pixelWidth and pixelHeight are stored separately from orderRatio and nothing here recomputes
     * one from the other, so after a new size is set, orderRatio returns whatever was last stored.
     */
    private int pixelWidth;
    private int pixelHeight;
    private boolean isHorizontal;
    /**
     * maskIsHorizontal starts true while isHorizontal starts false, so a fresh model reports a
     * horizontal mask over a non-horizontal image until either flag is set.
     */
    private boolean maskIsHorizontal = true;

    // Método auxiliar para obter tamanhos padrão (largura e altura em pixels)
    public static Map<String, int[]> getStandardSizes() {
        // Builds a new map and new arrays on every call, so a caller can change the result without
        // affecting later calls, at the cost of rebuilding every entry each time.
        Map<String, int[]> sizes = new HashMap<>();

        // 10.2x15.2 cm
        sizes.put("10.2x15.2", new int[]{1314, 1930});
        // Each print size is listed under several exact keys: the nominal label, a slightly
        // smaller label ending in "p", and both again with width and height swapped; "10.2x15.2"
        // gives {1314, 1930} and "15.2x10.2" gives {1930, 1314}.
        sizes.put("10.1x15.1p", new int[]{1314, 1930});
        sizes.put("15.2x10.2", new int[]{1930, 1314});
        sizes.put("15.1x10.1p", new int[]{1930, 1314});

        // 10.2x30.5 cm
        sizes.put("10.2x30.5", new int[]{1310, 3840});
        sizes.put("10.1x30.4p", new int[]{1310, 3840});
        sizes.put("30.5x10.2", new int[]{3840, 1310});
        sizes.put("30.4x10.1p", new int[]{3840, 1310});

        // 15.2x21.6 cm
        sizes.put("15.2x21.6", new int[]{1930, 2749});
        // "15.0x21.0" is an extra label for the same pixels as "15.2x21.6", so either key yields
        // 1930 by 2749.
        sizes.put("15.0x21.0", new int[]{1930, 2749});
        sizes.put("15.1x21.5p", new int[]{1930, 2749});
        sizes.put("21.6x15.2", new int[]{2749, 1930});
        sizes.put("21.0x15.0", new int[]{2749, 1930});
        sizes.put("21.5x15.1p", new int[]{2749, 1930});

        // 12.7x17.8 cm
        sizes.put("12.7x17.8", new int[]{1625, 2268});
        sizes.put("12.6x17.7p", new int[]{1625, 2268});
        sizes.put("17.8x12.7", new int[]{2268, 1625});
        sizes.put("17.7x12.6p", new int[]{2268, 1625});

        // 7.6x10.2 cm
        sizes.put("7.6x10.2", new int[]{965, 1314});
        sizes.put("7.5x10.1p", new int[]{965, 1314});
        sizes.put("10.2x7.6", new int[]{1314, 965});
        sizes.put("10.1x7.5p", new int[]{1314, 965});

        // 15.2x20.3 cm
        sizes.put("15.2x20.3", new int[]{1930, 2583});
        sizes.put("15.1x20.2p", new int[]{1930, 2583});
        sizes.put("20.3x15.2", new int[]{2583, 1930});
        sizes.put("20.2x15.1p", new int[]{2583, 1930});

        // 15.2x30.5 cm
        sizes.put("15.2x30.5", new int[]{1940, 3850});
        sizes.put("15.1x30.4p", new int[]{1940, 3850});
        sizes.put("30.5x15.2", new int[]{3850, 1940});
        sizes.put("30.4x15.1p", new int[]{3850, 1940});

        // Square 15.2x15.2 cm (Square)
        sizes.put("15.2x15.2", new int[]{1930, 1930});
        sizes.put("15.1x15.1p", new int[]{1930, 1930});

        // Square 12x12 cm (Square)
        sizes.put("12.0x12.0", new int[]{1640, 1640});
        // The reduced 12 cm label is written without a trailing "p", so a lookup must use
        // "11.9x11.9" exactly.
        sizes.put("11.9x11.9", new int[]{1640, 1640});

        // 15.2x22.5 cm
        sizes.put("15.2x22.5", new int[]{1930, 2860});
        // In these "p" labels only the short side is reduced, as in "15.1x22.5p", so the key
        // cannot be derived by subtracting 0.1 from both sides.
        sizes.put("15.1x22.5p", new int[]{1930, 2860});
        sizes.put("22.5x15.2", new int[]{2860, 1930});
        sizes.put("22.5x15.1p", new int[]{2860, 1930});

        // 18x24 cm
        sizes.put("18.0x24.0", new int[]{2292, 3060});
        sizes.put("17.9x23.9p", new int[]{2292, 3060});
        sizes.put("24.0x18.0", new int[]{3060, 2292});
        sizes.put("23.9x17.9p", new int[]{3060, 2292});

        // 18.2x27.2 cm
        sizes.put("18.2x27.2", new int[]{2296, 3450});
        sizes.put("18.1x27.1p", new int[]{2296, 3450});
        sizes.put("27.2x18.2", new int[]{3450, 2296});
        sizes.put("27.1x18.1p", new int[]{3450, 2296});

        // 20.3x20.3 (Square)
        sizes.put("20.3x20.3", new int[]{2582, 2582});
        sizes.put("20.2x20.2p", new int[]{2582, 2582});

        // 20.3x25.4 cm
        sizes.put("20.3x25.4", new int[]{2582, 3224});
        sizes.put("20.2x25.3p", new int[]{2582, 3224});
        sizes.put("25.4x20.3", new int[]{3224, 2582});
        sizes.put("25.3x20.2p", new int[]{3224, 2582});

        // 20.3x28.0 cm
        sizes.put("20.3x28.0", new int[]{2582, 3554});
        sizes.put("20.2x27.9p", new int[]{2582, 3554});
        sizes.put("28.0x20.3", new int[]{3554, 2582});
        sizes.put("27.9x20.2p", new int[]{3554, 2582});

        // 20.3x30.5 cm
        sizes.put("20.3x30.5", new int[]{2582, 3840});
        sizes.put("20.2x30.4p", new int[]{2582, 3840});
        sizes.put("30.5x20.3", new int[]{3840, 2582});
        sizes.put("30.4x20.2p", new int[]{3840, 2582});

        // 25.4x25.4 (Square)
        sizes.put("25.4x25.4", new int[]{3224, 3224});

        // 25.4x30.5
        sizes.put("25.4x30.5", new int[]{3224, 3840});
        // From here on the sizes have no "p" variant, so only the nominal label and its swapped
        // form resolve; for example, "30.5x25.4" maps to 3840 by 3224, and squares have a single
        // key because swapping gives the same label.
        sizes.put("30.5x25.4", new int[]{3840, 3224});

        // 21.6x30.5 cm
        sizes.put("21.6x30.5", new int[]{2740, 3840});
        sizes.put("30.5x21.6", new int[]{3840, 2740});

        // 24x30.5 cm
        sizes.put("24.0x30.5", new int[]{3060, 3840});
        sizes.put("30.5x24.0", new int[]{3840, 3060});

        // 30.5x30.5 (Square)
        sizes.put("30.5x30.5", new int[]{3840, 3840});

        // Lookup is by exact string, so a label with a comma decimal, extra digits or spaces, such
        // as "10,2x15,2", returns null from get.
        return sizes;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public ThumbSelecao getParent() {
        return parent;
    }

    public void setParent(ThumbSelecao parent) {
        this.parent = parent;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public boolean isMargem() {
        return margem;
    }

    public void setMargem(boolean margem) {
        this.margem = margem;
    }

    public boolean isFilete() {
        return filete;
    }

    public void setFilete(boolean filete) {
        this.filete = filete;
    }

    public String getCorMargem() {
        return corMargem;
    }

    public void setCorMargem(String corMargem) {
        this.corMargem = corMargem;
    }

    public String getCorFilete() {
        return corFilete;
    }

    public void setCorFilete(String corFilete) {
        this.corFilete = corFilete;
    }

    /**
     * The accessor names use a capital H (and V below) while the fields are lowercase, so bean
     * introspection sees the properties as sizeH and sizeV.
     */
    public String getSizeH() {
        return sizeh;
    }

    public void setSizeH(String sizeh) {
        this.sizeh = sizeh;
    }

    public String getSizeV() {
        return sizev;
    }

    public void setSizeV(String sizev) {
        this.sizev = sizev;
    }

    public String getBorder() {
        return border;
    }

    public void setBorder(String border) {
        this.border = border;
    }

    /**
     * The field isDocument is read through isDocument() and written through setDocument, so bean
     * introspection sees the property as document.
     */
    public boolean isDocument() {
        return isDocument;
    }

    public void setDocument(boolean isDocument) {
        this.isDocument = isDocument;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public BufferedImage getOriginalImage() {
        return originalImage;
    }

    public void setOriginalImage(BufferedImage originalImage) {
        this.originalImage = originalImage;
    }

    public BufferedImage getInitialImage() {
        return initialImage;
    }

    public void setInitialImage(BufferedImage initialImage) {
        this.initialImage = initialImage;
    }

    public BufferedImage getCurrentImage() {
        return currentImage;
    }

    public void setCurrentImage(BufferedImage currentImage) {
        this.currentImage = currentImage;
    }

    public double getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(double imageWidth) {
        this.imageWidth = imageWidth;
    }

    public double getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(double imageHeight) {
        this.imageHeight = imageHeight;
    }

    public double getCropX() {
        return cropX;
    }

    /**
     * There is no bounds check, so a negative origin or a rectangle that extends past imageWidth
     * or imageHeight is stored as given.
     */
    public void setCropX(double cropX) {
        this.cropX = cropX;
    }

    public double getCropY() {
        return cropY;
    }

    public void setCropY(double cropY) {
        this.cropY = cropY;
    }

    public double getCropWidth() {
        return cropWidth;
    }

    public void setCropWidth(double cropWidth) {
        this.cropWidth = cropWidth;
    }

    public double getCropHeight() {
        return cropHeight;
    }

    public void setCropHeight(double cropHeight) {
        this.cropHeight = cropHeight;
    }

    public double getOrderRatio() {
        return orderRatio;
    }

    public void setOrderRatio(double orderRatio) {
        this.orderRatio = orderRatio;
    }

    public int getPixelWidth() {
        return pixelWidth;
    }

    public void setPixelWidth(int pixelWidth) {
        this.pixelWidth = pixelWidth;
    }

    public int getPixelHeight() {
        return pixelHeight;
    }

    public void setPixelHeight(int pixelHeight) {
        this.pixelHeight = pixelHeight;
    }

    public boolean isHorizontal() {
        return isHorizontal;
    }

    /**
     * setHorizontal and isHorizontal map to the field isHorizontal, and setMaskHorizontal and
     * isMaskHorizontal map to maskIsHorizontal, so the two orientation flags change independently
     * of each other.
     */
    public void setHorizontal(boolean horizontal) {
        isHorizontal = horizontal;
    }

    public boolean isMaskHorizontal() {
        return maskIsHorizontal;
    }

    public void setMaskHorizontal(boolean maskIsHorizontal) {
        this.maskIsHorizontal = maskIsHorizontal;
    }
}

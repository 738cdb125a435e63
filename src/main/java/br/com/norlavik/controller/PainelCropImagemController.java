/*
 * Runs a Swing crop dialog for one photo. initialize loads the original image, optionally bordered
 * or colour-filtered, into the shared model and shows a preview scaled to 700 px on its long side.
 * It then derives the print aspect ratio from the print size and places a centred crop rectangle.
 * Mouse listeners draw or drag that rectangle in image-pane coordinates, clamped to the preview
 * and held to the mask's ratio. cropImage maps the rectangle back onto the full image, resizes it
 * to the print's pixel size, saves it as JPEG and hands a thumbnail to ThumbSelecaoController.
 * initialize must run before show or any crop, since every handler reads what it stored in the
 * model.
 */
package br.com.norlavik.controller;

import br.com.norlavik.infra.BugsnagManager;
import br.com.norlavik.model.PainelCropImagemModel;
import br.com.norlavik.util.ImageProcessor;
import br.com.norlavik.view.PainelCropImagemView;
import br.com.norlavik.view.ThumbSelecao;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ImagingOpException;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.imgscalr.Scalr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PainelCropImagemController {

    private static final Logger LOGGER = LoggerFactory.getLogger(PainelCropImagemController.class);

    private final PainelCropImagemModel cropModel;
    private final PainelCropImagemView cropView;
    private final ThumbSelecaoController selecaoController;
    /**
     * startPoint is the anchor where a draw gesture began; currentPoint is the latest pointer
     * position, updated on every drag in either mode.
     */
    private Point startPoint;
    private Point currentPoint;
    /**
     * At most one of these is set, chosen in mousePressed and cleared in mouseReleased;
     * mouseDragged uses them to decide between resizing and moving.
     */
    private boolean isDrawing;
    private boolean isMoving;
    /**
     * The pointer position at the previous move step, so each drag applies only the delta since
     * the last event.
     */
    private Point moveStart;

    /**
     * The model is handed to the view before the listeners are attached, so the view can read the
     * crop state from its first repaint.
     */
    public PainelCropImagemController(ThumbSelecaoController selecaoController, PainelCropImagemModel cropModel, PainelCropImagemView cropView) {
        this.cropModel = cropModel;
        this.cropView = cropView;
        this.selecaoController = selecaoController;
        this.isDrawing = false;
        this.isMoving = false;
        cropView.setCropModel(cropModel);
        initListeners();
    }

    private void initListeners() {
        cropView.addToggleMaskButtonListener(e -> toggleMaskOrientation());
        cropView.addCropButtonListener(e -> cropImage());
        // Cancel only closes the view; nothing is written and the selection controller is not
        // told.
        cropView.addCancelButtonListener(e -> cropView.dispose());

        MouseAdapter mouseAdapter = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // A press inside an existing rectangle of non-zero width starts a move; anywhere
                // else starts drawing a new rectangle from this point. The rectangle is rebuilt
                // from the model's doubles, truncated to ints.
                Point p = e.getPoint();
                Rectangle cropRect = new Rectangle(
                        (int) cropModel.getCropX(),
                        (int) cropModel.getCropY(),
                        (int) cropModel.getCropWidth(),
                        (int) cropModel.getCropHeight()
                );

                if (cropRect.contains(p) && cropModel.getCropWidth() > 0) {
                    isMoving = true;
                    moveStart = p;
                    setCursor(Cursor.MOVE_CURSOR);
                } else {
                    isDrawing = true;
                    startPoint = p;
                    currentPoint = p;
                    setCursor(Cursor.CROSSHAIR_CURSOR);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Ending a draw recomputes the rectangle once more and enables cropping. A click
                // with no drag leaves startPoint equal to currentPoint, giving a rectangle of
                // width and height 0.
                if (isDrawing) {
                    updateCropRectangle();
                    isDrawing = false;
                    cropView.setCropButtonEnabled(true);
                }
                if (isMoving) {
                    isMoving = false;
                }
                setCursor(Cursor.DEFAULT_CURSOR);
                cropView.getImagePane().repaint();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                // currentPoint is updated even while moving; only updateCropRectangle reads it.
                currentPoint = e.getPoint();
                if (isDrawing) {
                    updateCropRectangle();
                } else if (isMoving) {
                    moveCropRectangle(e.getPoint());
                }
                cropView.getImagePane().repaint();
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                // Uses the same hit test as mousePressed, so the cursor shows in advance which
                // gesture a press would start.
                Point p = e.getPoint();
                Rectangle cropRect = new Rectangle(
                        (int) cropModel.getCropX(),
                        (int) cropModel.getCropY(),
                        (int) cropModel.getCropWidth(),
                        (int) cropModel.getCropHeight()
                );
                if (cropRect.contains(p) && cropModel.getCropWidth() > 0) {
                    setCursor(Cursor.MOVE_CURSOR);
                } else {
                    setCursor(Cursor.CROSSHAIR_CURSOR);
                }
            }

            private void setCursor(int cursorType) {
                cropView.getImagePane().setCursor(Cursor.getPredefinedCursor(cursorType));
            }
        };
        // One adapter serves as both listener types, so press, drag, release and move all share
        // the fields above.
        cropView.addImageMouseListener(mouseAdapter);
        cropView.addImageMouseMotionListener(mouseAdapter);
    }

    /**
     * Fills the model and the view in a fixed order: load and filter the image, derive the
     * landscape and portrait sizes, build the preview, then defineRatio and the initial rectangle.
     * IOException and HeadlessException close the view; parse errors in size and the exceptions
     * from defineRatio are not caught here and reach the caller.
     */
    public void initialize(String thumbPath, String originalPath, String outputPath, ThumbSelecao parent,
                           String size, boolean margem, String border, boolean isDocument,
                           String originalName, String width, String height, String color,
                           String corMargem, boolean filete, String corFilete) {
        try {
            cropModel.setThumbPath(thumbPath);
            cropModel.setOriginalPath(originalPath);
            cropModel.setOutputPath(outputPath);
            cropModel.setParent(parent);
            cropModel.setSize(size);
            cropModel.setMargem(margem);
            cropModel.setBorder(border);
            cropModel.setDocument(isDocument);
            cropModel.setColor(color);
            cropModel.setCorMargem(corMargem);
            cropModel.setFilete(filete);
            cropModel.setCorFilete(corFilete);

            // Documents and the "Com borda" option are built by ImageProcessor.criaBorda, which
            // receives the model's pixel size as it stands before this call; defineRatio only sets
            // it later in this method.
            BufferedImage image = isDocument || border.equals("Com borda")
                    ? ImageProcessor.criaBorda(originalPath, true, size, cropModel.getPixelWidth(), cropModel.getPixelHeight(), null, 0)
                    : ImageIO.read(new File(originalPath));

            // Any colour other than "Original" gets a filter on the full image, so the saved crop
            // carries it too.
            if (!"Original".equals(cropModel.getColor())) {
                image = ImageProcessor.applyColorFilter(image, cropModel.getColor());
            }

            if (image == null) {
                throw new IOException("152 Falha ao carregar imagem original");
            }
            // The same image becomes the original, the initial and, for now, the current image;
            // cropImage cuts from the original.
            cropModel.setOriginalImage(image);
            cropModel.setInitialImage(image);
            cropModel.setCurrentImage(image);
            cropModel.setImageWidth(image.getWidth());
            cropModel.setImageHeight(image.getHeight());
            // Only a strictly wider image counts as horizontal, so a square one starts with a
            // vertical mask. The mask orientation starts equal to it.
            cropModel.setHorizontal(image.getWidth() > image.getHeight());
            cropModel.setMaskHorizontal(cropModel.isHorizontal());
            String adjustedSize = size;
            // size must read "<width>x<height>" in centimetres, with either case of x; anything
            // else fails in parseDouble or the array access.
            String[] dims = size.replace("X", "x").split("x");
            double widthCm = Double.parseDouble(dims[0]);
            double heightCm = Double.parseDouble(dims[1]);
            // The margin takes 0.8 cm off each dimension (0.4 cm per side) and the filete 0.2 cm
            // more, so the mask and the crop get the picture's part of the print. For example,
            // 10x15 becomes 9.2x14.2 (9.0x14.0 with filete).
            if (margem) {
                widthCm -= filete ? 1.0 : 0.8;
                heightCm -= filete ? 1.0 : 0.8;
                adjustedSize = widthCm + "x" + heightCm;
            }
            // sizeV puts the short side first and sizeH the long side first. For example 10x15
            // gives sizeV "10.0x15.0" and sizeH "15.0x10.0", since the parsed doubles are joined
            // with their decimal point.
            String sizeV, sizeH;
            if (widthCm < heightCm) {
                sizeV = widthCm + "x" + heightCm;
                sizeH = heightCm + "x" + widthCm;
            } else {
                sizeV = heightCm + "x" + widthCm;
                sizeH = widthCm + "x" + heightCm;
            }
            cropModel.setSizeH(sizeH);
            cropModel.setSizeV(sizeV);
            cropModel.setSize(cropModel.isHorizontal() ? sizeH : sizeV);
            // The thumbnail file gives a first preview and the view's scale. Its long side is
            // fitted to 700 px, the same limit updateImage uses.
            BufferedImage cacheImage = ImageIO.read(new File(cropModel.getThumbPath()));
            if (cacheImage == null) {
                throw new IOException("Falha ao carregar imagem de cache");
            }
            final int maxSize = 700;
            BufferedImage resizedImage = (cacheImage.getWidth() > cacheImage.getHeight())
                    ? Scalr.resize(cacheImage, Scalr.Method.QUALITY, Scalr.Mode.FIT_TO_WIDTH, maxSize)
                    : Scalr.resize(cacheImage, Scalr.Method.QUALITY, Scalr.Mode.FIT_TO_HEIGHT, maxSize);

            cropModel.setCurrentImage(resizedImage);
            cropModel.setImageWidth(resizedImage.getWidth());
            cropModel.setImageHeight(resizedImage.getHeight());
            cropView.setImage(new ImageIcon(resizedImage));
            // Full image size over thumbnail-preview size; for a 3000x2000 image and a 700x467
            // preview this is about 4.29 on both axes.
            double scaleX = (double) image.getWidth() / resizedImage.getWidth();
            double scaleY = (double) image.getHeight() / resizedImage.getHeight();
            cropView.setScale(scaleX, scaleY);
            // Needs sizeH and sizeV, which were just set; otherwise it throws
            // IllegalStateException.
            defineRatio();
            // Replaces the thumbnail preview with the initial image fitted to 700 px, so the
            // current image used by cropImage is this resize of the full image.
            updateImage();
            cropView.setSizeText(adjustedSize);
            cropView.setResolutionText(width + " x " + height);
            // createInitialCropRectangle, called next, enables the button again once its rectangle
            // exists.
            cropView.setCropButtonEnabled(false);
            createInitialCropRectangle();

        } catch (HeadlessException | IOException e) {
            BugsnagManager.notify(e);
            cropView.dispose();
        }
    }

    /**
     * Picks sizeH or sizeV by mask orientation, stores it as the model's size, and sets the pixel
     * size and orderRatio from it. toggleMaskOrientation and initialize rely on it running before
     * createInitialCropRectangle.
     */
    private void defineRatio() {
        if (cropModel.getSizeH() == null || cropModel.getSizeV() == null) {
            throw new IllegalStateException("sizeH e sizeV devem ser definidos antes de chamar defineRatio");
        }
        String sizeToUse = cropModel.isMaskHorizontal() ? cropModel.getSizeH() : cropModel.getSizeV();
        cropModel.setSize(sizeToUse);
        try {
            String[] dims = sizeToUse.replace("X", "x").split("x");
            if (dims.length != 2) {
                throw new IllegalStateException("Formato de size inválido: " + sizeToUse);
            }
            double widthCm = Double.parseDouble(dims[0]);
            double heightCm = Double.parseDouble(dims[1]);
            // Width over height as written in the chosen size string: at least 1 for sizeH and at
            // most 1 for sizeV.
            double orderRatio = widthCm / heightCm;

            Map<String, int[]> standardSizes = PainelCropImagemModel.getStandardSizes();
            // Table entries are used as given for a horizontal mask and swapped for a vertical
            // one.
            int[] dimensions = standardSizes.get(sizeToUse.replace("X", "x"));
            if (dimensions != null) {
                if (cropModel.isMaskHorizontal()) {
                    cropModel.setPixelWidth(dimensions[0]);
                    cropModel.setPixelHeight(dimensions[1]);
                } else {
                    cropModel.setPixelWidth(dimensions[1]);
                    cropModel.setPixelHeight(dimensions[0]);
                }
            } else {
                // Without a table entry the pixel size is the size in cm times PX_CM, truncated;
                // for a vertical mask the two values are swapped from their parsed order.
                double pixelRatio = ThumbSelecaoController.PX_CM;
                int pixelW = (int) (widthCm * pixelRatio);
                int pixelH = (int) (heightCm * pixelRatio);
                if (cropModel.isMaskHorizontal()) {
                    cropModel.setPixelWidth(pixelW);
                    cropModel.setPixelHeight(pixelH);
                } else {
                    cropModel.setPixelWidth(pixelH);
                    cropModel.setPixelHeight(pixelW);
                }
            }
            // Inverting for vertical masks makes the stored ratio long side over short side in
            // both orientations: 10x15 gives 1.5 whether from "15.0x10.0" or from 1/(10/15).
            cropModel.setOrderRatio(cropModel.isMaskHorizontal() ? orderRatio : 1 / orderRatio);
        } catch (NumberFormatException e) {
            BugsnagManager.notify(e);
            throw new IllegalArgumentException("Formato de size inválido: " + sizeToUse, e);
        }
    }

    /**
     * Fits the initial image's long side to 700 px, keeping its aspect, and makes that the current
     * image and the view's image. Crop coordinates are relative to this preview.
     */
    private void updateImage() {
        BufferedImage image = cropModel.getInitialImage();
        BufferedImage resizedImage;
        final int maxSize = 700;
        if (image.getWidth() > image.getHeight()) {
            resizedImage = Scalr.resize(image, Scalr.Method.QUALITY, Scalr.Mode.FIT_TO_WIDTH, maxSize);
        } else {
            resizedImage = Scalr.resize(image, Scalr.Method.QUALITY, Scalr.Mode.FIT_TO_HEIGHT, maxSize);
        }
        cropModel.setCurrentImage(resizedImage);
        cropModel.setImageWidth(resizedImage.getWidth());
        cropModel.setImageHeight(resizedImage.getHeight());
        cropView.setImage(new ImageIcon(resizedImage));
    }

    /**
     * Builds a 350 px rectangle on its long side at the stored ratio, centred on the preview and
     * offset by the image's location in the pane. With ratio 1.5 a horizontal mask gets 350x233.3
     * and a vertical one 233.3x350. The model keeps the doubles; the view gets them truncated.
     */
    private void createInitialCropRectangle() {
        double maxSide = 350.0;
        double width, height;
        double orderRatio = cropModel.getOrderRatio();

        if (cropModel.isMaskHorizontal()) {
            width = maxSide;
            height = maxSide / orderRatio; 
        } else {
            height = maxSide;
            width = maxSide / orderRatio; 
        }

        Point imageLocation = cropView.getImageLocation();
        double offsetX = imageLocation.getX();
        double offsetY = imageLocation.getY();

        // Calcula X e Y baseados no centro da imagem
        double x = offsetX + (cropModel.getImageWidth() - width) / 2.0; // Centraliza horizontalmente
        double y = offsetY + (cropModel.getImageHeight() - height) / 2.0; // Centraliza verticalmente

        cropModel.setCropX(x);
        cropModel.setCropY(y);
        cropModel.setCropWidth(width);
        cropModel.setCropHeight(height);
        cropView.setCropRectangle((int) x, (int) y, (int) width, (int) height);
        cropView.setCropButtonEnabled(true);
        cropView.getCropRectangle().repaint();
        cropView.getImagePane().repaint();
    }

    /**
     * Derives the rectangle from the anchor and the pointer, using only the horizontal distance;
     * the height follows from the ratio, so the pointer's y only chooses the top edge. It then
     * clamps to the preview, re-deriving the other side after each clamp so the ratio holds.
     */
    private void updateCropRectangle() {
        if (startPoint == null || currentPoint == null) {
            return;
        }

        int x = Math.min(startPoint.x, currentPoint.x);
        int y = Math.min(startPoint.y, currentPoint.y);
        int width = Math.abs(currentPoint.x - startPoint.x);
        double orderRatio = cropModel.getOrderRatio();
        // Horizontal masks are wider than tall, vertical ones taller: width 150 at ratio 1.5 gives
        // height 100 or 225.
        int height = cropModel.isMaskHorizontal() ? (int) Math.round(width / orderRatio) : (int) Math.round(width * orderRatio);
        Rectangle imageBounds = new Rectangle(
                (int) cropView.getImageLocation().getX(),
                (int) cropView.getImageLocation().getY(),
                (int) cropModel.getImageWidth(),
                (int) cropModel.getImageHeight()
        );

        // Clamping the left edge measures width from the clamped x to the far point, the
        // pointer or, when dragging leftwards, the start point.
        if (x < imageBounds.x) {
            x = imageBounds.x;
            width = Math.max(startPoint.x, currentPoint.x) - x;
            height = cropModel.isMaskHorizontal() ? (int) Math.round(width / orderRatio) : (int) Math.round(width * orderRatio);
        }
        // The top clamp moves the rectangle down without changing its height; the bottom clamp
        // below then shrinks it if needed.
        if (y < imageBounds.y) {
            y = imageBounds.y;
        }
        // With the image at x 50 and 700 wide, x 600 with width 200 overflows 750, so width
        // becomes 150 and, at ratio 1.5 horizontal, height 100.
        if (x + width > imageBounds.x + imageBounds.width) {
            width = imageBounds.x + imageBounds.width - x;
            height = cropModel.isMaskHorizontal() ? (int) Math.round(width / orderRatio) : (int) Math.round(width * orderRatio);
        }
        // Shrinking to the bottom edge fixes the height and recomputes the width from it; if that
        // width would pass the right edge, the rectangle is shifted left instead of shrunk.
        if (y + height > imageBounds.y + imageBounds.height) {
            height = imageBounds.y + imageBounds.height - y;
            width = cropModel.isMaskHorizontal() ? (int) Math.round(height * orderRatio) : (int) Math.round(height / orderRatio);
            if (x + width > imageBounds.x + imageBounds.width) {
                x = imageBounds.x + imageBounds.width - width;
            }
        }

        cropModel.setCropX(x);
        cropModel.setCropY(y);
        cropModel.setCropWidth(width);
        cropModel.setCropHeight(height);
        cropView.setCropRectangle(x, y, width, height);
        cropView.getCropRectangle().repaint();
        cropView.getImagePane().repaint();
    }

    /**
     * Moves the rectangle by the pointer's delta since the last event, keeping its size, and
     * clamps it inside the preview bounds.
     */
    private void moveCropRectangle(Point p) {
        int dx = p.x - moveStart.x;
        int dy = p.y - moveStart.y;
        double newX = cropModel.getCropX() + dx;
        double newY = cropModel.getCropY() + dy;

        Rectangle imageBounds = new Rectangle(
                (int) cropView.getImageLocation().getX(),
                (int) cropView.getImageLocation().getY(),
                (int) cropModel.getImageWidth(),
                (int) cropModel.getImageHeight()
        );

        // Left and top clamps come first, so when the rectangle is larger than the preview the
        // right and bottom clamps win.
        if (newX < imageBounds.x) {
            newX = imageBounds.x;
        }
        if (newY < imageBounds.y) {
            newY = imageBounds.y;
        }
        if (newX + cropModel.getCropWidth() > imageBounds.x + imageBounds.width) {
            newX = imageBounds.x + imageBounds.width - cropModel.getCropWidth();
        }
        if (newY + cropModel.getCropHeight() > imageBounds.y + imageBounds.height) {
            newY = imageBounds.y + imageBounds.height - cropModel.getCropHeight();
        }

        cropModel.setCropX(newX);
        cropModel.setCropY(newY);
        cropView.setCropRectangle((int) newX, (int) newY, (int) cropModel.getCropWidth(), (int) cropModel.getCropHeight());
        // The anchor advances even when a clamp stopped the rectangle, so after hitting an edge it
        // no longer stays under the same spot of the pointer.
        moveStart = p;
        cropView.getCropRectangle().repaint();
        cropView.getImagePane().repaint();
    }

    /**
     * Flips the mask, recomputes ratio and pixel size, and replaces the user's rectangle with a
     * new centred one. Any failure is only reported and the dialog stays as it is.
     */
    private void toggleMaskOrientation() {
        try {
            cropModel.setMaskHorizontal(!cropModel.isMaskHorizontal());
            defineRatio();
            createInitialCropRectangle();
            cropView.getImagePane().repaint();
            cropView.getCropRectangle().repaint();
            cropView.revalidate();
        } catch (Exception e) {
            BugsnagManager.notify(e);
        }
    }

    /**
     * Maps the rectangle from pane coordinates onto the original image, crops, stretches to the
     * print's pixel size and writes a JPEG to the output path. It then sends the dimensions and a
     * thumbnail to the selection controller and closes the view. Errors show a message and leave
     * the dialog open.
     */
    private void cropImage() {
        try {
            File file = new File(cropModel.getOutputPath());
            BufferedImage original = cropModel.getOriginalImage();
            if (original == null) {
                throw new IOException("Imagem original não carregada");
            }
            BufferedImage annotatedPreviewImage = cropModel.getCurrentImage();
            // Scales from the current preview back to the original: 3000x2000 shown as 700x467
            // gives about 4.29 per axis.
            double scaleX = (double) original.getWidth() / annotatedPreviewImage.getWidth();
            double scaleY = (double) original.getHeight() / annotatedPreviewImage.getHeight();
            Point imageLocation = cropView.getImageLocation();
            // The image's offset in the pane is removed before scaling, since the model stores
            // rectangle positions in pane coordinates.
            int cropX = (int) ((cropModel.getCropX() - imageLocation.getX()) * scaleX);
            int cropY = (int) ((cropModel.getCropY() - imageLocation.getY()) * scaleY);
            int cropWidth = (int) (cropModel.getCropWidth() * scaleX);
            int cropHeight = (int) (cropModel.getCropHeight() * scaleY);
            // Truncation and the preview's rounding can push the mapped rectangle slightly outside
            // the original, so it is clamped to the image here.
            if (cropX < 0) {
                cropX = 0;
            }
            if (cropY < 0) {
                cropY = 0;
            }
            if (cropX + cropWidth > original.getWidth()) {
                cropWidth = original.getWidth() - cropX;
            }
            if (cropY + cropHeight > original.getHeight()) {
                cropHeight = original.getHeight() - cropY;
            }
            BufferedImage croppedOriginal = Scalr.crop(original, cropX, cropY, cropWidth, cropHeight);
            Map<String, int[]> standardSizes = PainelCropImagemModel.getStandardSizes();
            // The lookup here uses the table entry in its stored order for both orientations.
            String sizeToUse = cropModel.isMaskHorizontal() ? cropModel.getSizeH() : cropModel.getSizeV();
            int[] dimensions = standardSizes.get(sizeToUse.replace("X", "x"));
            double pixelRatio = ThumbSelecaoController.PX_CM;
            int finalWidth, finalHeight;

            if (dimensions != null) {
                finalWidth = dimensions[0];
                finalHeight = dimensions[1];
                if (cropModel.isMargem()) {
                    // Margin and filete are cut per side from the table size, 0.4 cm and 0.1 cm in
                    // pixels each truncated, which matches the 0.8 or 1.0 cm per dimension taken
                    // off in initialize.
                    int marginPixels = (int) (0.4 * pixelRatio);
                    int filetePixels = cropModel.isFilete() ? (int) (0.1 * pixelRatio) : 0;
                    finalWidth -= 2 * (marginPixels + filetePixels);
                    finalHeight -= 2 * (marginPixels + filetePixels);
                }
            } else {
                // Only "x" is split here, not "X". The table's orientation is not swapped for
                // vertical masks, unlike in defineRatio. With a margin, sizeToUse already has the
                // margin and filete taken off (initialize).
                String[] dims = sizeToUse.split("x");
                double widthCm = Double.parseDouble(dims[0]);
                double heightCm = Double.parseDouble(dims[1]);
                finalWidth = (int) (widthCm * pixelRatio);
                finalHeight = (int) (heightCm * pixelRatio);
            }

            // Documents are enlarged by 2.5%, truncated: 1000 px becomes 1025.
            if (cropModel.isDocument()) {
                finalWidth = (int) (finalWidth * 1.025);
                finalHeight = (int) (finalHeight * 1.025);
            }

            // FIT_EXACT forces exactly finalWidth x finalHeight without keeping aspect, so small
            // ratio differences from rounding are absorbed by stretching.
            BufferedImage finalImage = Scalr.resize(croppedOriginal, Scalr.Method.ULTRA_QUALITY, Scalr.Mode.FIT_EXACT, finalWidth, finalHeight);
            BufferedImage imageToSave = finalImage;
            // Images with any transparency are drawn onto a new opaque RGB image before writing
            // JPEG; transparent areas come out black, the new image's initial fill.
            if (finalImage.getTransparency() != Transparency.OPAQUE) {
                BufferedImage compatibleImage = new BufferedImage(finalWidth, finalHeight, BufferedImage.TYPE_INT_RGB);
                Graphics2D g2d = compatibleImage.createGraphics();
                g2d.drawImage(finalImage, 0, 0, null);
                g2d.dispose();
                imageToSave = compatibleImage;
            }
            ImageIO.write(imageToSave, "jpg", file);
            // ImageIO.write can return without writing when no writer fits, so the file's presence
            // is checked afterwards.
            if (!file.exists()) {
                throw new IOException("Arquivo não salvo: " + file.toString());
            }
            // The thumbnail's long side is 188 px with a margin and 200 without; a 1800x1200
            // result gives 200x133.
            int baseDimension = cropModel.isMargem() ? 188 : 200;
            double originalRatio = (double) finalWidth / finalHeight;
            int thumbWidth, thumbHeight;
            if (finalWidth > finalHeight) {
                thumbWidth = baseDimension;
                thumbHeight = (int) (thumbWidth / originalRatio);
            } else {
                thumbHeight = baseDimension;
                thumbWidth = (int) (thumbHeight * originalRatio);
            }
            BufferedImage thumbnailBase = Scalr.resize(finalImage, Scalr.Method.ULTRA_QUALITY, Scalr.Mode.FIT_EXACT, thumbWidth, thumbHeight);
            ThumbSelecao parent = cropModel.getParent();
            // The selection controller is updated only when the model holds a parent.
            if (parent != null) {
                selecaoController.setNewDimension(finalWidth, finalHeight);
                selecaoController.updateThumbnailCropado(thumbnailBase);
            }
            // Flushing releases the images' cached resources before the view closes.
            croppedOriginal.flush();
            finalImage.flush();
            original.flush();
            cropView.dispose();
        } catch (ImagingOpException | IOException | IllegalArgumentException e) {
            JOptionPane.showMessageDialog(cropView, "Erro ao cortar imagem: " + e.getMessage());
        }
    }

    /**
     * Only makes the view visible; the image and the crop rectangle come from initialize.
     */
    public void show() {
        cropView.setVisible(true);
    }

}

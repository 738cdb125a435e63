package br.com.norlavik.util;

import br.com.norlavik.infra.BugsnagManager;
import br.com.norlavik.model.PainelCropImagemModel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.imgscalr.Scalr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Picture work for the selection and for the lab: prints are made at 320 dpi (the size table of
 * PainelCropImagemModel, else 125.98 px a cm, as PainelCropImagemController computes them), with
 * a 0.4 cm margin a side and a 0.1 cm filete inside it.
 */
public class ImageProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImageProcessor.class);
    /**
     * 320 dpi / 2.54 cm per inch = 125.98 px a cm.
     */
    private static final double PX_CM = 125.98425196850394;

    /**
     * The picture at the path on a canvas of the size's proportions (turned as the picture),
     * filled with the colour (white when null) and `borda` px more on every side. Whole (true)
     * leaves the picture entire inside the canvas, else it covers it. The canvas is
     * largura x altura when both are positive, else as large as the picture. Null on failure.
     */
    public static BufferedImage criaBorda(String caminho, boolean inteira, String size, int largura, int altura,
            Color fundo, int borda) {
        BufferedImage img = new ImageReader().readImage(caminho);
        if (img == null) {
            return null;
        }
        double[] cm = centimetros(size);
        // Long side over short side: "10x15" gives 1.5.
        double razao = Math.max(cm[0], cm[1]) / Math.min(cm[0], cm[1]);
        boolean horizontal = img.getWidth() >= img.getHeight();
        int w = largura;
        int h = altura;
        // Example with a 4000x3000 picture and "10x15": 1.333 < 1.5, so the long side grows to
        // round(3000 * 1.5) = 4500, giving a 4500x3000 canvas. A picture longer than the size
        // grows its short side instead.
        if (w <= 0 || h <= 0) {
            int maior = Math.max(img.getWidth(), img.getHeight());
            int menor = Math.min(img.getWidth(), img.getHeight());
            if ((double) maior / menor > razao) {
                menor = (int) Math.round(maior / razao);
            } else {
                maior = (int) Math.round(menor * razao);
            }
            w = horizontal ? maior : menor;
            h = horizontal ? menor : maior;
        }
        // borda is added on each side: 4500x3000 with borda 20 becomes 4540x3040.
        BufferedImage tela = new BufferedImage(w + 2 * borda, h + 2 * borda, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = tela.createGraphics();
        g.setColor(fundo == null ? Color.WHITE : fundo);
        g.fillRect(0, 0, tela.getWidth(), tela.getHeight());
        desenha(g, img, borda, borda, w, h, inteira);
        g.dispose();
        return tela;
    }

    /** The picture in the colour mode "P&B" or "Sepia" (a new image); other modes as it is; null gives null. */
    public static BufferedImage applyColorFilter(BufferedImage img, String cor) {
        if (img == null) {
            return null;
        }
        // A null mode draws the picture as it is.
        return switch (cor == null ? "" : cor) {
            case "P&B" -> Scalr.apply(img, Scalr.OP_GRAYSCALE);
            case "Sepia" -> Sepia.toSepia(img, 5);
            default -> img;
        };
    }

    /** An icon of its own copy of the picture, its long side `lado` px. */
    public Icon criaIconFormat(BufferedImage img, int lado) {
        return new ImageIcon(Scalr.resize(img, Scalr.Method.BALANCED, lado));
    }

    /**
     * Writes to `saida` the print as the lab receives it: the size at 320 dpi turned as the
     * picture, the margin in its colour (and the filete in its colour inside it), the picture in
     * its colour mode covering what is left (whole on white with border). A picture already of
     * the exact pixels left (the crop's output) is used as it is, its colour already applied.
     * The model (field 10: a product's model or legend) travels in the order file and is not
     * drawn. Answers the tile's icon, null on failure (the caller then sends the original).
     */
    public Icon processCropFormat(String original, String size, String cor, String margem, String corMargem,
            String borda, String filete, String corFilete, String modelo, File saida) {
        try {
            BufferedImage img = new ImageReader().readImage(original);
            if (img == null) {
                return null;
            }
            boolean horizontal = img.getWidth() >= img.getHeight();
            int[] folha = pixels(size, horizontal, 0);
            boolean comMargem = margem != null && !margem.equals("Sem margem");
            boolean comFilete = comMargem && filete != null && filete.endsWith("Com filete");
            // The area left for the picture is the sheet less 0.8 cm (0.4 cm a side), or less 1.0
            // cm with a filete. For 15.2x10.2 with a margin, that is 14.4x9.4 cm, or 1814x1184 px.
            int[] area = comMargem ? pixels(size, horizontal, comFilete ? 1.0 : 0.8) : folha;
            // An exact pixel match marks the crop's output, which already has its colour, so it is
            // not filtered again. It is drawn whole, at scale 1.
            boolean pronta = img.getWidth() == area[0] && img.getHeight() == area[1];
            if (!pronta) {
                img = applyColorFilter(img, cor);
            }
            BufferedImage print = new BufferedImage(folha[0], folha[1], BufferedImage.TYPE_INT_RGB);
            Graphics2D g = print.createGraphics();
            g.setColor(comMargem ? cor(corMargem, Color.WHITE) : Color.WHITE);
            g.fillRect(0, 0, folha[0], folha[1]);
            // The order matters: margin fill, then the filete 0.8 cm smaller, then the picture 1.0
            // cm smaller on top. That leaves a 0.1 cm filete ring inside the 0.4 cm margin.
            if (comFilete) {
                int[] fil = pixels(size, horizontal, 0.8);
                g.setColor(cor(corFilete, Color.LIGHT_GRAY));
                g.fillRect((folha[0] - fil[0]) / 2, (folha[1] - fil[1]) / 2, fil[0], fil[1]);
            }
            // Integer halves leave any odd pixel at the right or bottom.
            int x = (folha[0] - area[0]) / 2;
            int y = (folha[1] - area[1]) / 2;
            if (!"Com borda".equals(borda) || pronta) {
                desenha(g, img, x, y, area[0], area[1], pronta);
            } else {
                g.setColor(Color.WHITE);
                g.fillRect(x, y, area[0], area[1]);
                desenha(g, img, x, y, area[0], area[1], true);
            }
            g.dispose();
            // ImageIO.write returns false when no JPEG writer exists. That is turned into an
            // error, so the caller gets null.
            if (!ImageIO.write(print, "jpg", saida)) {
                throw new IOException("Sem escritor JPEG para " + saida);
            }
            // The icon is made from the finished print, so the tile shows the margin and the
            // filete.
            Icon icon = criaIconFormat(print, 90);
            print.flush();
            img.flush();
            return icon;
        } catch (IOException | RuntimeException e) {
            BugsnagManager.notify(e);
            return null;
        }
    }

    /** Draws the picture into the box: whole and centred (inteira) or covering it, centred. */
    private static void desenha(Graphics2D g, BufferedImage img, int x, int y, int w, int h, boolean inteira) {
        // Into 1814x1184, a 4000x3000 picture scales whole by min(0.4535, 0.3947) to 1579x1184, or
        // covering by 0.4535 to 1814x1361, trimmed by the clip.
        double escala = inteira
                ? Math.min((double) w / img.getWidth(), (double) h / img.getHeight())
                : Math.max((double) w / img.getWidth(), (double) h / img.getHeight());
        int iw = (int) Math.round(img.getWidth() * escala);
        int ih = (int) Math.round(img.getHeight() * escala);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        // The clip keeps a covering picture out of the margin. It is cleared afterwards so later
        // fills are not cut.
        g.setClip(x, y, w, h);
        g.drawImage(img, x + (w - iw) / 2, y + (h - ih) / 2, iw, ih, null);
        g.setClip(null);
    }

    /** The size's two numbers in cm; "Foto (10x15)" reads what is inside the brackets. */
    private static double[] centimetros(String size) {
        // "Foto (10x15)" gives "10x15", and an upper-case X is accepted. A size without two
        // numbers throws a runtime exception.
        String s = size.contains("(") ? size.substring(size.indexOf('(') + 1, size.indexOf(')')) : size;
        String[] d = s.replace("X", "x").split("x");
        return new double[]{Double.parseDouble(d[0].trim()), Double.parseDouble(d[1].trim())};
    }

    /**
     * Pixels of the size less `menos` cm on each dimension, turned as asked: from the size table
     * when nothing is taken off and the size is in it, else at 125.98 px a cm.
     */
    private static int[] pixels(String size, boolean horizontal, double menos) {
        double[] cm = centimetros(size);
        double maior = Math.max(cm[0], cm[1]) - menos;
        double menor = Math.min(cm[0], cm[1]) - menos;
        // The table key uses the doubles as Java prints them: 15.2 and 10.2 give "15.2x10.2", but
        // "20x30" looks up "30.0x20.0".
        int[] tabela = PainelCropImagemModel.getStandardSizes()
                .get(horizontal ? maior + "x" + menor : menor + "x" + maior);
        if (tabela != null && menos == 0) {
            return tabela;
        }
        // Truncated, not rounded: 14.4 cm gives 1814 px.
        int a = (int) (maior * PX_CM);
        int b = (int) (menor * PX_CM);
        return horizontal ? new int[]{a, b} : new int[]{b, a};
    }

    /** A colour written in hex ("RRGGBB", "#RRGGBB"), as an RGB number or with its r, g, b numbers. */
    private static Color cor(String texto, Color padrao) {
        if (texto == null || texto.isBlank()) {
            return padrao;
        }
        // Hex is tried first, so "123456" is read as hex and not as an RGB number.
        if (texto.trim().matches("#?[0-9A-Fa-f]{6}")) {
            return new Color(Integer.parseInt(texto.trim().replace("#", ""), 16));
        }
        // Otherwise the first three integers are r, g, b; "r=192,g=192,b=192" gives 192, 192, 192.
        // A single integer is a packed RGB, always opaque. Exactly two integers fall back to the
        // default.
        Matcher m = Pattern.compile("-?\\d+").matcher(texto);
        int[] n = new int[3];
        int i = 0;
        while (i < 3 && m.find()) {
            n[i++] = Integer.parseInt(m.group());
        }
        return i == 3 ? new Color(n[0], n[1], n[2]) : i == 1 ? new Color(n[0]) : padrao;
    }
}

package br.com.norlavik.util;

import br.com.norlavik.infra.BugsnagManager;
import br.com.norlavik.model.ConfigSessao;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * The CRC and the QR image for the Pix copy-and-paste payload.
 */
public final class CRC16CCITT {

    private CRC16CCITT() {
    }

    /**
     * CRC-16/CCITT-FALSE (polynomial 0x1021, start 0xFFFF) of the text's UTF-8 bytes, as the
     * BR Code (Pix) field 63 wants it: 4 upper-case hex digits.
     */
    public static String crc16(String texto) {
        int crc = 0xFFFF;
        for (byte b : texto.getBytes(StandardCharsets.UTF_8)) {
            // The byte enters the high 8 bits. Each of the 8 shifts drops the top bit and XORs the
            // polynomial when that bit was 1.
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                // Shifting lets bits build up above bit 15, but they never reach the low 16 bits,
                // which the mask keeps. "123456789" gives "29B1".
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return String.format("%04X", crc & 0xFFFF);
    }

    /**
     * Draws the Pix payload as a 200 by 200 QR image, QR_<os>.png in the order folder (PATH_OS).
     */
    public static void gravaQrCode(String texto) {
        // PATH_OS is joined with no separator, so it must end with one.
        File arquivo = new File(ConfigSessao.getPropriedade("PATH_OS") + "QR_" + ConfigSessao.getPropriedade("_numero_os") + ".png");
        try {
            // x is the column and y the row; set modules are drawn black on white.
            BitMatrix matriz = new QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, 200, 200);
            BufferedImage imagem = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 200; x++) {
                for (int y = 0; y < 200; y++) {
                    imagem.setRGB(x, y, matriz.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            ImageIO.write(imagem, "png", arquivo);
        } catch (WriterException | IOException e) {
            // On failure the error is reported and no file is written.
            BugsnagManager.notify(e);
        }
    }
}

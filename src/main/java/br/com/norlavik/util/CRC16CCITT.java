package br.com.norlavik.util;

import java.nio.charset.StandardCharsets;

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
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return String.format("%04X", crc & 0xFFFF);
    }

    public static void qri(String texto) {
        throw new UnsupportedOperationException("issue 10");
    }
}
